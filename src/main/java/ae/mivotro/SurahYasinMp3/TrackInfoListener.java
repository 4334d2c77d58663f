/*
 * Callback that a track info task such as TrackLookupTask is built with, through which it hands
 * over its TrackInfo.
 */
package ae.mivotro.SurahYasinMp3;

/**
 * Receives the result of a track info task, from whichever thread delivers it.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
