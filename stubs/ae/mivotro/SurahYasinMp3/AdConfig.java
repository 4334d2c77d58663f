package ae.mivotro.SurahYasinMp3;

/**
 * Stand-in for the ad service's configuration: the ad types the screens ask for. No ad is shown.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdType {
        CONTENT
    }
}
