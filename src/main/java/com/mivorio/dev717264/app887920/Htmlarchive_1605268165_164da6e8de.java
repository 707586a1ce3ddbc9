/*
 * An Android screen that shows bundled HTML pages in a WebView, sends special link schemes to
 * other apps, and handles downloads, load errors, location requests and a refresh action. onCreate
 * sets up the WebView, attaches the two client classes and picks the first page.
 * ArchiveWebViewClient decides for each link whether the WebView loads it, and it tracks lastUrl
 * and the shared currentUrl field. ArchiveChromeClient answers location prompts, storing a pending
 * callback that onRequestPermissionsResult later completes. The lifecycle methods forward pause
 * and resume to the WebView, toggle cookie syncing and set the resumed flag that decides whether
 * error dialogs may appear.
 */
package com.mivorio.dev717264.app887920;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Htmlarchive_1605268165_164da6e8de extends MivorioActivity {
    /**
     * Both location permissions are requested together with request code 1, and the grant counts
     * only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * A value of -1 means unset, and onCreate fills it from FallbackTitle only in that case.
     */
    int parentId = -1;
    /**
     * The last URL whose load started, excluding about:blank. Refresh and the Retry button reload
     * it, and showConnectionError compares against it to tell main-page failures from failed
     * sub-resources.
     */
    private String currentUrl;
    private int lastId = -1;
    /**
     * When true, handleUrl opens every link not marked by UriUtils.shouldLoadInternally in another
     * app, and sms links skip the openExternal path.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can show
     * the refresh item in its expanded, loading state.
     */
    private boolean loading = false;

    /**
     * While false, the WebView geolocation setting stays off and every location prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so pinch zoom, overview mode
     * and wide viewport switch on or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * True only between onResume and onPause; the connection error dialog is shown only while it
     * is true.
     */
    private boolean resumed;
    private static MivorioActivity.ThemeHelper mivorioHelper = new MivorioActivity.ThemeHelper();

    /**
     * The pending location answer is held here while the permission dialog is open.
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    WebView webView;

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * webView is null, and a missing method or a thrown exception is ignored, so the call simply
     * has no effect.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1605268165_164da6e8de_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        // Reachability is decided by the shared static ThemeHelper with the key "material".
        return mivorioHelper.isReachable(this, "material");
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// An id that is already set is kept; the fallback lookup runs only while parentId is still
		// -1.
		if (parentId == -1) {
			parentId = FallbackTitle.getTitleId(this);
		}

        setToolbarTitle(R.string.Htmlarchive_1605268165_164da6e8de_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance() on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());
        // The location setting is applied only when the flag is on, so with the flag off the
        // WebView never gets location access.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // From API 21 on, mixed http and https content is loaded in compatibility mode and
        // third-party cookies are accepted; older versions skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first tries an ACTION_VIEW intent carrying the reported MIME type. If no
        // activity can handle it, the plain URL is passed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mt, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mt);
                try {
                    startActivity(i);
                    return;
                } catch (ActivityNotFoundException e) {
                    // No application handles the download directly, so open the URL instead.
                }
                IntentUtils.openUrl(webView.getContext(), url);
            }
        });

        // The first page is chosen in this order: the navigation page extra, then saved WebView
        // state, then the URL held in a string resource.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent
                    .getStringExtra("com.mivorio.dev717264.app887920.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Htmlarchive_1605268165_164da6e8de"
                    + navigationPage;
            webView.loadUrl(url);
        } else {
            // Saved state is restored only when no navigation page was passed; a passed page
            // always wins over the restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String htmlFile = getString(R.string.Htmlarchive_1605268165_164da6e8de_webview_content);

                webView.loadUrl(htmlFile);
            }
        }
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
	}

    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The refresh item is kept so that updateRefreshItem and onPageFinished can expand and
        // collapse it as pages load.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * lastUrl holds the most recent link this client handled or dispatched. When an about:blank
     * navigation arrives, handleUrl uses it to replay that link.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * On API 24 and up the WebView calls this overload, which goes through the same handleUrl
         * logic as the string version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and it is still recorded
            // as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Returns true when the link was consumed here, so the WebView must not load it, and false
         * to let the WebView load it. Checks run in order: app URIs, tel, sms, mailto, geo,
         * market, vnd.youtube, external-handler mode, the webkit asset, about:blank, and finally
         * the default case.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            Uri mangledUri = null;
            String mangledUrl = null;

            String url = uri.toString();

            // Catch app url's and use them to navigate out app.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Htmlarchive_1605268165_164da6e8de.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is converted by UriUtils.toDialUri and opened with ACTION_DIAL,
                // which shows the dialer with the number but does not place the call.
                launchIntent(Intent.ACTION_DIAL, UriIntents.withSource(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are caught here only when useExternalHandler is false; otherwise they
            // reach the external-handler block below.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternal(UriIntents.withSource(uri, 5432), scheme);
                return true;
            }
            // mailto, geo, market and vnd.youtube links each go through launchIntent with their
            // own error message. The link is consumed even when no app opens it.
            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.withSource(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.withSource(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.withSource(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntents.withSource(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In external-handler mode a link is loaded in the WebView only if
            // UriUtils.shouldLoadInternally accepts it. Any other link is passed to
            // UriIntents.mangle and opened in another app, and true is returned.
            if (useExternalHandler) {
                try {
                    if (UriUtils.shouldLoadInternally(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    mangledUri = UriIntents.mangle(uri);
                    mangledUrl = mangledUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), mangledUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = mangledUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInternally(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (mangledUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(mangledUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = mangledUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                lastUrl = url;
                return true;
            }

            // The built-in webkit asset folder URL is always loaded by the WebView without any
            // other handling.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // An about:blank navigation replays lastUrl rather than showing a blank page. If
            // lastUrl's scheme is one sent to other apps, such as geo, handleUrl dispatches it
            // again; any other URL is reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean re_src = false;

                Uri last = Uri.parse(lastUrl);

                if (last != null) {
                    String lastUrlScheme = last.getScheme();
                    re_src = "mivorio".equals(lastUrlScheme)
                            || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme)
                            || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme)
                            || "smsto".equals(lastUrlScheme);
                }

                if (re_src) {
                    handleUrl(view, last);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary links are recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }

        /**
         * Records the URI as lastUrl before the launch attempt, so an about:blank replay can
         * repeat it. Any launch exception is caught, a toast appears when errorResId is non-zero,
         * and the method returns whether an activity was started.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds the sms intent with IntentUtils.createSmsIntent. If it fails, a generic no-app
         * toast is shown and false is returned.
         */
        private boolean openExternal(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // When the blank error page finishes loading, the back history is cleared, so
            // onKeyDown then has no entries to step back through.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();

            showConnectionError(view, failingUrl);
        }

        /**
         * The error is handled only when the failing URL equals currentUrl, so failed images or
         * scripts are ignored. The page is replaced with about:blank, and a Retry dialog appears
         * only while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1605268165_164da6e8de.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        // Retry reloads currentUrl, which still holds the failed page because
                        // about:blank is never stored there.
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog c = builder.create();
                    c.show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if ((ContextCompat.checkSelfPermission(Htmlarchive_1605268165_164da6e8de.this, "android.permission.ACCESS_FINE_LOCATION")
                    == 0) &&
                    (ContextCompat.checkSelfPermission(Htmlarchive_1605268165_164da6e8de.this, "android.permission.ACCESS_COARSE_LOCATION")
                            == 0)) {
                callback.invoke(origin, true, false);
                return;
            }

            locationCallback = callback;
            locationOrigin = origin;

            // The system permission dialog is shown straight away when no rationale is needed for
            // either permission.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1605268165_164da6e8de.this, "android.permission.ACCESS_FINE_LOCATION") &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1605268165_164da6e8de.this, "android.permission.ACCESS_COARSE_LOCATION")) {

                ActivityCompat.requestPermissions(Htmlarchive_1605268165_164da6e8de.this, locationPermissions, 1);
                return; // Keeping the callback alive, will invoke it later on a response from the permission granter.
            }

            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Htmlarchive_1605268165_164da6e8de.this, locationPermissions, 1);
                            // Keeping the callback alive, will invoke it later on a response from the permission granter.
                            break;

                        // Choosing Cancel or dismissing the dialog denies the stored request
                        // without ever asking for the permissions.
                        case DialogInterface.BUTTON_NEGATIVE:
                            locationCallback.invoke(locationOrigin, false, false);
                            break;

                        default: break;

                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    locationCallback.invoke(locationOrigin, false, false);
                }
            };

            new AlertDialog.Builder(Htmlarchive_1605268165_164da6e8de.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

        /**
         * For example, an estimated size of 5 MB sets a quota of 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Update to twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Expands the refresh item to show that a page is loading. It does nothing before
     * onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and skipped if onRenderProcessGone has
        // already destroyed it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses reflection to pause the WebView, then stops cookie syncing and clears resumed so no
        // error dialog opens while the screen is in the background.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes, or with no pending location callback, are passed to
        // the superclass.
        if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean permitted = true;
        // The permission counts as granted only if every result is 0. An empty result array, as
        // from an interrupted request, counts as denied. For example, {0, -1} gives false.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != 0) {
                    permitted = false;
                    break;
                }
            }
        } else {
            permitted = false;
        }

        // The answer is not retained, and clearing both fields stops a later result from reusing
        // the old callback.
        locationCallback.invoke(locationOrigin, permitted, false);
        locationCallback = null;
        locationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This mirrors onPause: it resumes the WebView, restarts cookie syncing and allows error
        // dialogs again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView back/forward state is saved so onCreate can restore it when no
            // navigation page is passed.
            webView.saveState(outState);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history, and only leaves the screen when there is no
        // history left or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            // Refresh reloads currentUrl when it is known, so after an error page the failed page
            // is tried again instead of reloading about:blank.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }

		return true;
	}
}
