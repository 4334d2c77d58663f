/*
 * Groups the marker interfaces that tag the screens following playback.
 */
package ae.mivotro.SurahYasinMp3;

/**
 * Marks the screens that follow playback. The screens learn of playback through AudioService's
 * local broadcasts, so these interfaces declare no methods.
 */
public interface PlaybackObserver {
    interface PlaybackListener {
    }

    interface PlaybackStateListener {
    }
}
