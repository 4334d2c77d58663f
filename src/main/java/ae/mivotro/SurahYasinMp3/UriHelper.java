package ae.mivotro.SurahYasinMp3;

import android.net.Uri;

final class UriHelper {
    private UriHelper() {
    }

    static boolean isAppLink(Uri uri) {
        return false;
    }

    static Uri toPhoneUri(Uri uri) {
        return uri;
    }

    static boolean isInternal(Uri uri) {
        return false;
    }

    static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    static String formatDisplayUrl(String url) {
        return url;
    }
}
