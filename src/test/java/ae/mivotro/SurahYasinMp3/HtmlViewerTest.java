/*
 * Drives the Html95977 web screen under Robolectric by calling its WebViewClient and
 * WebChromeClient callbacks directly, as a WebView would, then checks what it loads, starts or
 * shows. launch makes a fresh Host before each activity so services and broadcasts start clean,
 * and keeps the shadow and client the tests call. The tests cover history and refresh, links
 * routed to other apps or back into the screen, retry after a failed main-page load, and
 * geolocation prompts answered after a permission request.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerTest {
    /**
     * The second bundled page, used both as an in-page link target and as the page an app link
     * must open.
     */
    private static final String PAGE2 = "file:///android_asset/Html95977/page2.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private Html95977 activity;
    private ShadowWebView web;
    private WebViewClient client;

    private void launch(Intent intent) {
        new Host();
        // setup() takes the activity through create, start and resume, so the first page is
        // already loaded when the shadow is read.
        this.activity = Robolectric.buildActivity(Html95977.class, intent).setup().get();
        this.web = shadowOf(this.activity.webView);
        // The client is the one the activity installed; the tests feed it page events by hand, as
        // the shadow WebView raises none itself.
        this.client = this.web.getWebViewClient();
    }

    @Test
    public void showsTheBundledPageStepsBackAndRefreshes() {
        launch(null);
        String index = this.activity.getString(R.string.Html95977_webview_content);
        assertEquals(index, this.web.getLastLoadedUrl());
        // Reporting the start tells the viewer which page is current, which Back, refresh and the
        // error handling rely on.
        this.client.onPageStarted(this.activity.webView, index, null);

        // false leaves a bundled page to the WebView itself, unlike the links checked through
        // follow.
        assertFalse(this.client.shouldOverrideUrlLoading(this.activity.webView, PAGE2));
        // The shadow keeps no history of its own, so both entries are pushed for goBack to have a
        // previous page.
        this.web.pushEntryToHistory(index);
        this.web.pushEntryToHistory(PAGE2);
        this.client.onPageStarted(this.activity.webView, PAGE2, null);
        // true means Back was consumed by stepping back in the WebView rather than by closing the
        // screen.
        assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(index, this.activity.webView.getUrl());
        this.client.onPageStarted(this.activity.webView, index, null);

        // Refresh loads the current page again, even while the WebView shows the blank page.
        this.activity.webView.loadUrl("about:blank");
        assertTrue(this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(index, this.web.getLastLoadedUrl());

        // After the renderer is gone, Back leaves the page as it would with no history.
        assertTrue(this.client.onRenderProcessGone(this.activity.webView, null));
        assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void linksGoToOtherAppsOrTellThatNoneCan() {
        // With checks on, starting an intent no activity resolves fails, which is how the geo and
        // market links reach their toasts.
        shadowOf(this.app).checkActivities(true);
        // The dial handler is registered under UriHelper.toPhoneUri's form of the number, the same
        // form the dial assertion below expects the viewer to send.
        handles(new Intent(Intent.ACTION_DIAL, UriHelper.toPhoneUri(Uri.parse("tel:+1%20(555)%200100"))));
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@example.org")));
        launch(null);

        Intent dial = follow("tel:+1%20(555)%200100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        assertEquals("mailto:info@example.org", follow("mailto:info@example.org").getDataString());
        // Nothing handles geo: here, so no activity starts and a toast says so.
        assertNull(follow("geo:0,0?q=Mecca"));
        assertEquals(this.activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertNull(follow("market://details?id=x"));
        assertEquals(this.activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // An app link opens the screen it names, at the page it names.
        shadowOf(this.app).checkActivities(false);
        Intent appLink = follow("andromo://Html95977/page2.html");
        assertEquals(Html95977.class.getName(), appLink.getComponent().getClassName());
        // A screen name that matches nothing starts no activity and toasts the failed URL.
        assertNull(follow("andromo://Nowhere"));
        assertEquals(this.activity.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());
        // Relaunching with the recorded intent shows the page part of the link becomes the loaded
        // URL.
        launch(appLink);
        assertEquals(PAGE2, this.web.getLastLoadedUrl());
    }

    /**
     * Registers a made-up activity as the handler of exactly this intent, so starting it succeeds
     * while checks are on.
     */
    private void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Taps a link: the viewer keeps it from the WebView and gives the activity it started, if any.
     */
    private Intent follow(String url) {
        assertTrue(this.client.shouldOverrideUrlLoading(this.activity.webView, url));
        // null when the tap started no activity, which the tests expect for links no app can take.
        return shadowOf(this.activity).getNextStartedActivity();
    }

    @Test
    public void aLoadErrorOfTheMainPageOffersRetry() {
        launch(null);
        // Only an address; nothing is fetched, since the errors below are reported by hand.
        String page = "http://127.0.0.1:9/";
        this.client.onPageStarted(this.activity.webView, page, null);
        // An error for a subresource, here a stylesheet, raises no dialog; only an error for the
        // page reported started does.
        this.client.onReceivedError(this.activity.webView, -2, "unreachable", "http://127.0.0.1:9/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        this.client.onReceivedError(this.activity.webView, -2, "unreachable", page);
        // The failed page is swapped for about:blank before the retry dialog shows.
        assertEquals("about:blank", this.web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the retry button posted before the URL is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(page, this.web.getLastLoadedUrl());
    }

    @Test
    public void geolocationPromptsAreAnsweredByThePermissionFlow() {
        launch(null);
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        // As shipped, geolocation is off and every prompt is denied.
        this.web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        // With it on, the prompt waits for the permission request's result.
        ReflectionHelpers.setField(this.activity, "geolocationEnabled", true);
        // With the field set by reflection, this prompt is held until the permission result
        // arrives.
        this.web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", callback);
        // The request's code ties the result delivered below to the waiting prompt.
        assertEquals(1, shadowOf(this.activity).getLastRequestedPermission().requestCode);
        // Both results are 0, PackageManager.PERMISSION_GRANTED, so the waiting callback is
        // answered with allow true.
        this.activity.onRequestPermissionsResult(1, new String[] {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}, new int[] {0, 0});
        // The first prompt is answered false at once and the second true only after the result,
        // giving exactly these two answers in order.
        assertEquals(List.of(false, true), answers);
    }
}
