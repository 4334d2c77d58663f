/*
 * Lists the two ways an episode can be played.
 */
package ae.mivotro.SurahYasinMp3;

/**
 * How an episode plays: streamed from its URL, or downloaded to the audio cache first. The
 * DEFAULT_PLAY_MODE preference holds one of these names.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
