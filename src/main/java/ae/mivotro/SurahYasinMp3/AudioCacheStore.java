package ae.mivotro.SurahYasinMp3;

/**
 * Read access to the audio cache: a track's download progress and cache state.
 */
public interface AudioCacheStore {
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
    }
}
