/*
 * The audio cache's per-track record: volatile fields that one thread writes and another reads,
 * plus a state whose label is read from the app's string resources.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;

/**
 * The audio cache's record of one track: its state, progress, whether its file is downloaded and
 * that file's name.
 */
public class CacheItem {
    /**
     * The states a track can be in, covering both the download and the playback. Each state keeps
     * the string resource of its label.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STOPPED(R.string.cache_state_stopped),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STREAMING(R.string.cache_state_streaming);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Looks up the label in the given context's resources, so it follows the device's current
         * language.
         */
        public String getLabel(Context context) {
            return context.getString(this.labelRes);
        }
    }

    /**
     * Each field is volatile, so a write to it is seen at once by other threads. A change to
     * several fields is not seen as one step, though, so a reader may see a new state together
     * with an old progress.
     */
    public volatile CacheState state = CacheState.NONE;
    public volatile int progress;
    public volatile boolean cached;
    public volatile String fileName;

    /**
     * A new record, not shared with any map.
     */
    public static CacheItem empty() {
        // Each call returns a separate instance.
        return new CacheItem();
    }
}
