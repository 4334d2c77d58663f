package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentHelper {
    private IntentHelper() {
    }

    static void openUrl(Context context, String url) {
    }

    static Intent createIntent(Uri uri, String scheme) {
        return new Intent();
    }

    static boolean openAppLink(Context context, Uri uri) {
        return false;
    }
}
