/*
 * Stateless checks and conversions that the HTML viewer can apply to a link to decide how to route
 * it and what text to show for it.
 */
package ae.mivotro.SurahYasinMp3;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links of the HTML viewer: app links of the app's own "andromo" scheme, bundled pages,
 * and phone numbers, and gives the text a toast shows for a link.
 */
final class UriHelper {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriHelper() {
    }

    /**
     * True for a link of the app's own scheme, such as andromo://Audio338424.
     */
    static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * The tel: URI the dialer takes: the number of a tel link without its spaces, brackets and
     * dashes, so "tel:+1 (555) 0100" dials +15550100.
     */
    static Uri toPhoneUri(Uri uri) {
        // The number of a tel link is its scheme-specific part, so a fragment is not carried over;
        // fromParts builds the new URI from the stripped number.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /**
     * True for a page bundled with the app, under file:///android_asset/.
     */
    static boolean isInternal(Uri uri) {
        // A plain prefix test on the whole string, so the scheme must be lower case and the three
        // slashes must match exactly.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * The link as a person reads it, with its escaped characters decoded.
     */
    static String getDisplayUrl(Uri uri) {
        // Turns escapes such as "%20" into the characters they stand for, for display only.
        return Uri.decode(uri.toString());
    }

    /**
     * A bundled page's display text without the asset prefix, so it reads as the page's path.
     */
    static String formatDisplayUrl(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
