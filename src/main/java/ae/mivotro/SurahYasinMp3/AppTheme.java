/*
 * Static helpers that read the application's manifest entries: its theme resource and its label.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;

/**
 * The app's theme and the name it shows.
 */
final class AppTheme {
    private AppTheme() {
    }

    static int getDefaultTheme(Context context) {
        // The manifest's application theme id, 0 when none is set.
        return context.getApplicationInfo().theme;
    }

    /**
     * The application label. Every theme of this app shows the same name.
     */
    static String getAppName(Context context, int theme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
