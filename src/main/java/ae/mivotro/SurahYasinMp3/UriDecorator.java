/*
 * Two stateless helpers applied to a link before it leaves the HTML viewer: withFlags passes the
 * link through unchanged, and toExternalUri checks the link's scheme and normalises it.
 */
package ae.mivotro.SurahYasinMp3;

import android.net.Uri;

/**
 * Prepares the HTML viewer's links for the apps outside that open them.
 */
final class UriDecorator {
    private UriDecorator() {
    }

    /**
     * Marks a link as one handed to another app, with the bit set of its kind (5432 tel, sms and
     * market, 5418 mailto and geo, 5383 vnd.youtube). The result goes into the intent as its data
     * and, as lastUrl, is parsed and routed again by its scheme, so the link itself must reach the
     * other app unchanged; nothing reads the flags back, so the URI is returned as it is.
     */
    static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /**
     * The form of a link that another app opens: its scheme in lower case, as intent filters
     * match schemes case-sensitively. A link without a scheme names no app, and is refused.
     */
    static Uri toExternalUri(Uri uri) {
        // A relative link such as "page.html" has no scheme and ends here with an exception, which
        // the caller must handle.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
