/*
 * Shows bundled or remote HTML pages in a WebView inside an activity that also has a toolbar, ads
 * and a refresh menu item. onCreate sets up the WebView and installs two clients: a page client
 * that decides where each link goes, and a chrome client that answers storage-quota and
 * geolocation prompts. It then picks what to show: a navigation page from the intent under the
 * asset folder, the saved WebView state, or a default URL from resources. The page client keeps
 * currentUrl and pageLoading in step with page events, and these drive the refresh spinner, the
 * refresh action and the offline dialog. A geolocation prompt that needs runtime permissions is
 * parked in fields until onRequestPermissionsResult answers it, while pause and resume are
 * forwarded to the WebView and to cookie syncing.
 */
package ae.mivotro.SurahYasinMp3;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html95977 extends AndromoActivity {
    /**
     * -1 means not yet set; onCreate fills it from StringLookup only while it still holds -1.
     */
    int navigationIndex = -1;
    WebView webView;
    private int pendingCode = -1;
    /**
     * When true, routeUrl sends links that are not internal to outside apps, and sms links skip
     * their own branch and take that external path.
     */
    private boolean openInExternalApp = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every page prompt; while false,
     * each prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the built-in zoom, zoom support, overview mode and wide viewport settings
     * applied in onCreate.
     */
    private boolean zoomEnabled = true;
    private static AndromoActivity.ThemeLookup parentChecker = new AndromoActivity.ThemeLookup();
    /**
     * Requested together, always with request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Holds a geolocation prompt that is waiting for a permission result, together with
     * locationOrigin; both are cleared once the answer is sent.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Last URL, other than about:blank, that a page started loading; refresh, error handling and
     * Retry all reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean isResumed;

    /**
     * Calls a public no-argument WebView method by name through reflection; if the lookup or the
     * call fails, the error is ignored and nothing happens, and nothing is done at all when
     * webView is null, as it is after renderer loss.
     */
    private void invokeWebViewMethod(final String methodName) { if (this.webView != null) { try { WebView.class.getMethod(methodName).invoke(this.webView); } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {} } }
    
    /**
     * Swaps the refresh item's icon for the progress layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void updateRefreshIcon() { if (this.refreshItem != null) { android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress); } }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html95977_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only when the theme check reports "material" for
        // this activity.
        return Html95977.parentChecker.hasTheme(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.navigationIndex == -1) {
            this.navigationIndex = StringLookup.lookup(this);
        }
        this.setToolbarTitle(R.string.Html95977_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeHandler());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored in the app's private databases folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed http/https content is allowed in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are first offered to any app that can view the URL with its MIME type; if none
        // exists, IntentHelper.openUrl is tried with the URL alone.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95977.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(Html95977.this.webView.getContext(), url);
                }
            }
        });
        String stringExtra = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            stringExtra = intent.getStringExtra("ae.mivotro.SurahYasinMp3.NAVIGATION_PAGE");
        }
        if (stringExtra != null && !stringExtra.equals("")) {
            final String string = "file:///android_asset/Html95977" + stringExtra;
            this.webView.loadUrl(string);
        }
        else if (savedInstanceState != null) {
            // Restores back/forward history saved by onSaveInstanceState, used only when there is
            // no navigation extra.
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Html95977_webview_content));
        }
        // The content ad goes into contentAdLayout here and is loaded again when onDelayedAdLoad
        // fires.
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may run before refreshItem exists, so a load already under way gets its
        // spinner here.
        if (this.pageLoading) {
            this.updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps back through the WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // currentUrl is reloaded instead of calling reload() because after a load error the
            // WebView shows about:blank, and reload() would only reload that blank page.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            }
            else {
                this.webView.reload();
            }
        }
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stopped before isResumed turns false, which
        // stops the offline dialog from showing.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Both location permission requests use request code 1. The result is used here only
        // while a geolocation callback and origin are pending; everything else goes to the
        // superclass.
        if (requestCode != 1 || this.locationCallback == null || this.locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if there are results and every one of them is granted
        boolean invoke = false;
        if (grantResults.length > 0) {
            invoke = true;
            for (final int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    invoke = false;
                    break;
                }
            }
        }
        // The final false tells the WebView not to remember this answer, so the page will prompt
        // again next time.
        this.locationCallback.invoke(this.locationOrigin, invoke, false);
        // Clearing both fields sends any later result with code 1 to the superclass.
        this.locationCallback = null;
        this.locationOrigin = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves the WebView history into the same bundle that onCreate later passes to
            // restoreState.
            this.webView.saveState(outState);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void setContentView() { this.setContentView(R.layout.webview_main); }
    
    /**
     * Decides for each navigation whether the WebView loads it (returns false) or it is handled
     * elsewhere (returns true), records the URL in lastUrl, and updates the activity's load state
     * and refresh spinner.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL that was routed, sent to an outside app or let through to the WebView; an
         * about:blank navigation replays it.
         */
        String lastUrl;
        
        private PageWebViewClient() { this.lastUrl = ""; }
        
        /**
         * Only errors for the main page matter, since a failing subresource URL does not equal
         * currentUrl; the page is replaced by about:blank and, while the activity is visible and
         * not finishing, a dialog offers Retry, which reloads currentUrl. currentUrl still holds
         * the failed page because onPageStarted ignores about:blank.
         */
        private void handleLoadError(final WebView webView, final String failingUrl) {
            if (Html95977.this.currentUrl != null && Html95977.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Html95977.this.isResumed && !Html95977.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95977.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            if (Html95977.this.currentUrl != null) {
                                webView.loadUrl(Html95977.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        /**
         * Records the URI, then starts the intent built by IntentHelper for it; any failure shows
         * a toast and returns false.
         */
        private boolean openExternalUri(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html95977.this.startActivity(IntentHelper.createIntent(uri, scheme));
            }
            catch (Exception ex) {
                Toast.makeText(Html95977.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        
        /**
         * Checks run in a fixed order: app links, tel, sms (only when not in external mode),
         * mailto, geo, market, vnd.youtube, then external-mode handling, the WebView asset URL,
         * about:blank replay, and finally ordinary loading in the WebView. Each branch that
         * returns true keeps the WebView from loading the URL.
         */
        private boolean routeUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // Whether or not opening the app link succeeds, the WebView does not load it; a
            // failure only shows a toast with the display URL.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95977.this, uri)) {
                    Toast.makeText(Html95977.this.getApplicationContext(), Html95977.this.getString(R.string.failed_to_open_url, new Object[] { UriHelper.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, after UriHelper has
                // turned the link into a phone URI.
                this.startIntentActivity(Intent.ACTION_DIAL, UriDecorator.withFlags(UriHelper.toPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Html95977.this.openInExternalApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(UriDecorator.withFlags(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startIntentActivity(Intent.ACTION_VIEW, UriDecorator.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startIntentActivity(Intent.ACTION_VIEW, UriDecorator.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startIntentActivity(Intent.ACTION_VIEW, UriDecorator.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startIntentActivity(Intent.ACTION_VIEW, UriDecorator.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, URIs that UriHelper counts as internal stay in the WebView; all
            // others are converted and passed to IntentHelper.openUrl, and if no app can open them
            // a toast is shown.
            if (Html95977.this.openInExternalApp) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriHelper.isInternal(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriDecorator.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Html95977.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {
                    final Object[] formatArgs;
                    if (UriHelper.isInternal(uri)) {
                        formatArgs = new Object[] { UriHelper.formatDisplayUrl(UriHelper.getDisplayUrl(uri)) };
                    }
                    else {
                        if (externalUri != null) {
                            Toast.makeText(Html95977.this.getApplicationContext(), Html95977.this.getString(R.string.failed_to_open_url, new Object[] { UriHelper.getDisplayUrl(externalUri) }), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        }
                        formatArgs = new Object[] { UriHelper.getDisplayUrl(uri) };
                    }
                    Toast.makeText(Html95977.this.getApplicationContext(), Html95977.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
            }
            // This exact asset URL is left to the WebView without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page replaced the last link: route special schemes again, otherwise reload it
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean isSpecialScheme = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isSpecialScheme = true;
                    }
                }
                if (isSpecialScheme) {
                    this.routeUrl(webView, lastUri);
                }
                else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Ordinary link: remembered, then loaded by the WebView itself.
            this.lastUrl = url;
            return false;
        }
        
        /**
         * Records the URI and starts an activity for the given action; on any failure it shows the
         * toast for messageId, unless that id is 0, and returns false.
         */
        private boolean startIntentActivity(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                Html95977.this.startActivity(new Intent(action, uri));
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Html95977.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }
        
        public final void onLoadResource(final WebView webView, final String url) {}
        
        /**
         * Clears the loading flag, removes the spinner and flushes cookies to storage. After
         * about:blank the history is cleared, so Back in onKeyDown finds nothing to step back to
         * and leaves the activity instead of returning to the failed page.
         */
        public final void onPageFinished(final WebView webView, final String url) {
            Html95977.this.pageLoading = false;
            if (Html95977.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html95977.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }
        
        public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page after an error, for
            // refresh and Retry.
            if (!url.equals("about:blank")) {
                Html95977.this.currentUrl = url;
            }
            Html95977.this.pageLoading = true;
            Html95977.this.updateRefreshIcon();
        }
        
        /**
         * Older form of the callback, which gives the failing URL directly.
         */
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) { this.handleLoadError(webView, failingUrl); }
        
        @TargetApi(24)
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Newer form: the request URL is compared against currentUrl in handleLoadError, so
            // errors on subresources are ignored.
            this.handleLoadError(webView, webResourceRequest.getUrl().toString());
        }
        
        /**
         * Returning true reports the renderer loss as handled. The dead WebView is destroyed and
         * set to null, which is why invokeWebViewMethod, refresh, Back and onSaveInstanceState
         * check webView for null.
         */
        public final boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
            if (Html95977.this.webView != null) {
                Html95977.this.webView.destroy();
                Html95977.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24+ form: the request's Uri goes straight to routeUrl.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) { return this.routeUrl(webView, webResourceRequest.getUrl()); }
        
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is reported as handled, so the WebView loads nothing, and it is
            // stored in lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.routeUrl(webView, Uri.parse(url));
        }
    }
    
    /**
     * Handles the WebView's requests for more storage space and for geolocation access.
     */
    final class WebChromeHandler extends WebChromeClient {
        /**
         * Always grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) { quotaUpdater.updateQuota(2L * estimatedDatabaseSize); }
        
        /**
         * When geolocation is off, the page is denied. When both location permissions are already
         * held, it is allowed at once. Otherwise the callback and origin are parked, and either a
         * rationale dialog is shown first or the permissions are requested directly;
         * onRequestPermissionsResult then delivers the answer.
         */
        public final void onGeolocationPermissionsShowPrompt(final String locationOrigin, final GeolocationPermissions.Callback locationCallback) {
            if (Html95977.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95977.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95977.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    locationCallback.invoke(locationOrigin, true, false);
                    return;
                }
                Html95977.this.locationCallback = locationCallback;
                Html95977.this.locationOrigin = locationOrigin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95977.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html95977.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    final String string = Html95977.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            switch (which) {
                                // The negative button denies the page; the positive button asks
                                // the system for the permissions.
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Html95977.this.locationCallback.invoke(Html95977.this.locationOrigin, false, false);
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Code 1 is the code onRequestPermissionsResult checks for
                                    // before answering the parked callback.
                                    ActivityCompat.requestPermissions(Html95977.this, Html95977.locationPermissions, 1);
                                    break;
                                }
                            }
                        }
                    };
                    // Cancelling the dialog with Back or by tapping outside denies the page, just
                    // as the negative button does.
                    new android.support.v7.app.AlertDialog.Builder(Html95977.this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Html95977.this.locationCallback.invoke(Html95977.this.locationOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale is needed, so the system permission dialog is shown directly.
                ActivityCompat.requestPermissions(Html95977.this, Html95977.locationPermissions, 1);
            }
            else {
                locationCallback.invoke(locationOrigin, false, false);
            }
        }
    }
}
