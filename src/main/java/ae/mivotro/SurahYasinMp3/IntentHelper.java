/*
 * Static helpers that start activities: an outside viewer for a URL, a message composer for an sms
 * link, and the app's own screens named by a custom-scheme link.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that open the HTML viewer's links, and the app's own screens named by app links.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Opens a URL in an app that views it; throws ActivityNotFoundException when there is none.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that writes a message to the number of an sms or smsto link. Messaging apps take
     * both schemes with ACTION_SENDTO, so the link goes in as it is.
     */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the screen an app link names by its class in R.array.activity_000_classes, such as
     * andromo://Audio338424. A path after it, as in andromo://Html95977/page2.html, is passed as the
     * NAVIGATION_PAGE that the HTML viewer shows. False when the list has no such screen.
     */
    static boolean openAppLink(Context context, Uri uri) {
        // The link's host must equal a listed name exactly, case included. The first match wins.
        for (String className : context.getResources().getStringArray(R.array.activity_000_classes)) {
            if (className.equals(uri.getHost())) {
                Intent intent = new Intent();
                // The class is resolved inside the app's package, for example packageName +
                // ".Audio338424".
                intent.setClassName(context, context.getPackageName() + "." + className);
                // Only the path is passed, leading slash included, as in "/page2.html". The link's
                // query and fragment are dropped.
                intent.putExtra("ae.mivotro.SurahYasinMp3.NAVIGATION_PAGE", uri.getPath());
                context.startActivity(intent);
                return true;
            }
        }
        // When nothing is started, callers are left to handle the link some other way.
        return false;
    }
}
