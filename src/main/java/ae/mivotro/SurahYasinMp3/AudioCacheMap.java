package ae.mivotro.SurahYasinMp3;

public class AudioCacheMap {
    public interface ChangeListener {
        void onFileDeleted(String key, String path, boolean isDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheStore.StatusListener statusListener;
    public volatile ChangeListener changeListener;

    public AudioCacheMap(int capacity, ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void mergeFrom(AudioCacheMap other) {
    }

    public boolean contains(String uri) {
        return false;
    }

    public CacheItem getItem(String uri) {
        return CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return CacheItem.CacheState.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
    }

    public int getProgress(String uri) {
        return 0;
    }

    public void setProgress(String uri, int progress) {
    }

    public boolean isDownloaded(String uri) {
        return false;
    }

    public void setDownloaded(String uri, boolean downloaded) {
    }

    public String getCacheDirectory() {
        return "";
    }

    public String generateFileName(String uri) {
        return "";
    }

    public void setFileName(String uri, String fileName) {
    }

    public String getFileName(String uri) {
        return null;
    }

    public String getFilePath(String uri) {
        return null;
    }
}
