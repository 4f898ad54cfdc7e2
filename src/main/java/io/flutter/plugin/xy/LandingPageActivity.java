/*
 * Opens the URL given as the launching intent's data in a full-screen WebView, with an optional
 * translucent action bar offering back, forward, refresh and close. Static flags set before launch
 * control click tracking, system UI and the action bar for every instance. http, https and
 * javascript: URLs load in the WebView, while any other scheme is handed to the system as a
 * browsable VIEW intent. With click tracking on, shouldOverrideUrlLoading and onBackPressed mark
 * navigations in NavigationTracker, which onPageStarted and onPageFinished then notify.
 */
package io.flutter.plugin.xy;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class LandingPageActivity extends Activity {
    private static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Static settings shared by every instance: applySystemUi and showActionBar are read only in
     * onCreate, while clickTracking is read on each WebView callback and back press.
     */
    private static boolean clickTracking = false;
    private static boolean applySystemUi = true;
    private static boolean showActionBar = false;

    public static void setClickTracking(boolean track) {
        clickTracking = track;
    }

    public static void setShowActionBar(boolean showAction) {
        showActionBar = showAction;
    }

    public static boolean isClickTracking() {
        return clickTracking;
    }

    public static void setApplySystemUi(boolean applyUi) {
        applySystemUi = applyUi;
    }

    public static boolean isShowActionBar() {
        return showActionBar;
    }

    public static boolean isApplySystemUi() {
        return applySystemUi;
    }

    private final NavigationTracker navigationTracker = new NavigationTracker();
    /**
     * Last URL seen by shouldOverrideUrlLoading; a repeat of it marks the navigation as not new.
     */
    private String lastUrl = null;
    /**
     * Cleared on each page start so onPageFinished's tracking work runs once per page even if
     * finish is reported more than once.
     */
    private AtomicBoolean pageFinished = new AtomicBoolean(false);
    private CustomViewHelper fullscreenHelper;

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs before the once-only check, so the menu's back and forward states are refreshed
            // on every finish.
            invalidateOptionsMenu();
            if (!pageFinished.compareAndSet(false, true))
                return;

            if (clickTracking && webView != null) {
                // The tracker is notified only when click tracking is on, the view still exists
                // and the tracker reports itself enabled.
                if (!navigationTracker.isEnabled())
                    return;

                navigationTracker.onPageFinished(webView, LandingPageActivity.this);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Re-arms the once-only check in onPageFinished for this new page.
            pageFinished.set(false);

            if (clickTracking && webView != null) {
                if (!navigationTracker.isEnabled())
                    return;

                navigationTracker.onPageStarted(webView, LandingPageActivity.this);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (clickTracking) {
                // A URL different from the previous one counts as a navigation, e.g. A then B
                // marks true and B again marks false; the first URL differs from null and counts.
                if (!url.equals(lastUrl)) {
                    navigationTracker.setNavigated(true);
                    lastUrl = url;
                } else
                    navigationTracker.setNavigated(false);
            }

            if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") ||
                    url.toLowerCase().startsWith("javascript:"))
                return super.shouldOverrideUrlLoading(view, url);

            try {
                // Other schemes go to whichever app handles them; startActivity throws if none
                // does, and the exception is logged while the URL is still consumed.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                // The activity closes after the hand-off only when getHitTestResult returns null.
                if (webView.getHitTestResult() == null)
                    finish();
            } catch (Exception e) {
                SdkLog.error("LandingPageActivity.shouldOverrideUrlLoading", e);
            }

            // true keeps WebView from trying to load a scheme it was not given.
            return true;
        }

    };
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            finish();
        }

        @Override
        public void onHideCustomView() {
            fullscreenHelper.hide();
            super.onHideCustomView();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            fullscreenHelper.show(view, callback);
            super.onShowCustomView(view, callback);
        }
    };

    private WebView webView;
    private AdConfig config;
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            DownloadHelper.download(Uri.parse(url), config);
        }
    };

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            // Going back counts as a navigation for the tracker, flagged as a back move.
            if (clickTracking) {
                navigationTracker.setGoingBack(true);
                navigationTracker.setNavigated(true);
            }

            webView.goBack();
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // UNSPECIFIED means no lock; otherwise, when the device turns away from the requested
        // orientation, the request is made again and any exception ignored.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            return;

        try {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(requestedOrientation);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(requestedOrientation);
            }
        } catch (Exception e) {
            // empty.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Requested before the window is set up; any exception from the request is ignored.
            setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            // empty.
        }

        // requestFeature must come before content is added; the overlay lets the action bar float
        // over the WebView instead of pushing it down.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // Only the status bar is hidden by default; with showActionBar the navigation bar is
        // hidden too, in sticky immersive mode.
        if (applySystemUi) {
            int systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (showActionBar) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(systemUiVisibility);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // From Lollipop on, both system bars are made transparent so the page shows through
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        ViewGroup contentView = getWindow().findViewById(android.R.id.content);

        Intent intent = getIntent();
        try {
            // A JSON error is only printed; the page still loads, and config stays null, so
            // downloads pass null to DownloadHelper.
            config = new AdConfig(intent.getStringExtra("data"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The page URL comes from the intent's data, not the JSON, and must be set, since toString
        // is called on it below.
        Uri uri = intent.getData();

        webView = new WebView(this);
        contentView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenHelper = new CustomViewHelper(webView);

        WebViewHelper.setup(webView);
        WebViewHelper.configureSettings(webView.getSettings());

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        webView.resumeTimers();
        webView.loadUrl(uri.toString());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            // Black at alpha 0xc0, about 75% opaque, so the page stays faintly visible behind the
            // bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0000000")));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);

            if (showActionBar)
                actionBar.show();
            else
                actionBar.hide();
        }

        ActivityTracker.track(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (webView != null)
            WebViewHelper.release(webView);

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is consumed by returning true, including ids not matched here.
        if (item.getItemId() == R.id.action_back) {
            if (webView.canGoBack())
                webView.goBack();
        } else if (item.getItemId() == R.id.action_forward) {
            if (webView.canGoForward())
                webView.goForward();
        } else if (item.getItemId() == R.id.action_refresh) {
            webView.reload();
        } else if (item.getItemId() == R.id.action_close) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        WebViewHelper.pause(webView);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called again after invalidateOptionsMenu in onPageFinished, so back and forward are
        // enabled only when the WebView history allows them.
        menu.findItem(R.id.action_back).setEnabled(webView.canGoBack());
        menu.findItem(R.id.action_forward).setEnabled(webView.canGoForward());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewHelper.resume(webView);
    }

}
