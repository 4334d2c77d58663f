/*
 * A mutable result holder: the title is fixed when the object is built, while the status and
 * listener counts are public fields that a task fills in afterwards.
 */
package ae.mivotro.SurahYasinMp3;

/**
 * What a track info task found: a stream's title and, for a live stream, its server status.
 * empty() stands for "nothing found" and is compared by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    public TrackInfo(String streamTitle) {
        // A null title is stored as an empty string, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return this.streamTitle;
    }
}
