package ae.mivotro.SurahYasinMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the screens'
 * ad layouts empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdType type) {
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
