package ae.mivotro.SurahYasinMp3;

import android.net.Uri;

final class UriDecorator {
    private UriDecorator() {
    }

    static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
