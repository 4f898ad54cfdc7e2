/*
 * Shows a full-screen ad in a WebView, built from the JSON in the launching intent's "data" extra,
 * and reports its lifecycle to the AdEventDispatcher registered in UnitRegistry under the intent's
 * "unit_id". onCreate fills the shared fields (pageEvents, config, webView), then loads either the
 * config's content URL or HTML built by HtmlBuilder. The first onPageFinished injects the config,
 * stamps pageStartTime and, one second later, reports an impression with the view's size and
 * visible rectangle. The touch listener records tap coordinates and arms clickReady, and only
 * after that does shouldOverrideUrlLoading treat a navigation as a click, report it and, for most
 * interaction types, close the activity.
 */
package io.flutter.plugin.xy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public final class ControllerActivity extends Activity {
    private WebView webView;
    private AdConfig config;
    private WebReporter reporter;
    private AdEventDispatcher pageEvents;
    private String unitId;
    /**
     * Orientation requested in onCreate and requested again in onConfigurationChanged;
     * SCREEN_ORIENTATION_UNSPECIFIED turns the re-request off.
     */
    private int defaultOrientation;
    private CustomViewHelper customViewHelper;

    /**
     * Script closing the window finishes the activity, and full-screen custom views are shown and
     * hidden through customViewHelper, which onCreate creates before this client is attached.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            finish();
        }

        @Override
        public void onHideCustomView() {
            customViewHelper.hide();
            super.onHideCustomView();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customViewHelper.show(view, callback);
            super.onShowCustomView(view, callback);
        }
    };

    /**
     * pageLoaded lets onPageFinished do its work for the first finished load only; clickReady
     * stays false until a short tap, and until then URL loads are not treated as clicks.
     */
    private AtomicBoolean pageLoaded = new AtomicBoolean(false);
    private AtomicBoolean clickReady = new AtomicBoolean(false);
    /**
     * 0 means no page has finished yet, which shouldOverrideUrlLoading reports as an interval of
     * -1.
     */
    private long pageStartTime = 0;
    private long lastTouchDownTime = 0;
    /**
     * Coordinates of the last tap in view pixels, written on the UI thread by touch events and
     * read when a click is reported.
     */
    private volatile int downX = 0, downY = 0, upX = 0, upY = 0;

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // compareAndSet lets only the first finished load through, so repeated finish
            // callbacks cannot inject the config or report an impression twice.
            if (!pageLoaded.compareAndSet(false, true))
                return;

            if (webView != null) {
                WebViewHelper.injectConfig(webView, config);

                pageStartTime = System.currentTimeMillis();

                pageEvents.onPageLoaded();

                // Waits 1000 ms so the view is laid out and shown before it is measured; the inner
                // null check skips the report if onDetachedFromWindow cleared webView in the
                // meantime.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            Rect globalVisibleRect = new Rect();
                            // getGlobalVisibleRect fills the visible part of the view in window
                            // coordinates, e.g. left 0, top 0, right 1080, bottom 2340 for a view
                            // filling such a screen.
                            webView.getGlobalVisibleRect(globalVisibleRect);
                            boolean isVisible = webView.isShown();

                            // collect the view's size, position and visibility.
                            HashMap<String, String> values = new HashMap<>();
                            values.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
                            values.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
                            values.put("{xy_sdk_left}", Integer.toString(globalVisibleRect.left));
                            values.put("{xy_sdk_right}", Integer.toString(globalVisibleRect.right));
                            values.put("{xy_sdk_top}", Integer.toString(globalVisibleRect.top));
                            values.put("{xy_sdk_bottom}", Integer.toString(globalVisibleRect.bottom));
                            values.put("{xy_sdk_visible}", Boolean.toString(isVisible));

                            // report the impression.
                            config.reportImpression(values);
                            pageEvents.onImpression();
                        }
                    }
                }, 1000);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only failures of the main document count as page errors; failed subresources such as
            // images are not reported.
            if (request.isForMainFrame())
                pageEvents.onError(error.getErrorCode(), error.getDescription().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The newer overload's super call forwards main-frame errors to this one, so on M and
            // later this is skipped to avoid reporting one error twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                pageEvents.onError(errorCode, description);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // HTTP status failures, such as 404 with its reason phrase, are reported for the main
            // document only.
            if (request.isForMainFrame())
                pageEvents.onError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes any page with a certificate error fail to load instead of
            // continuing.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // javascript: URLs are left to WebView and never counted as clicks.
            if (url.toLowerCase().startsWith("javascript:"))
                return super.shouldOverrideUrlLoading(view, url);

            // Before a short tap has armed clickReady, navigation goes ahead normally and nothing
            // is reported, as with a redirect started by the page itself.
            if (config == null || !clickReady.get())
                return super.shouldOverrideUrlLoading(view, url);

            // Milliseconds from the first finished page to this click, e.g. finish at 10000 and
            // click at 13500 gives 3500; -1 if no page has finished.
            long interval = pageStartTime > 0 ? System.currentTimeMillis() - pageStartTime : -1;
            HashMap<String, String> values = new HashMap<>();
            values.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
            values.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
            values.put("{xy_sdk_click_down_x}", Integer.toString(downX));
            values.put("{xy_sdk_click_down_y}", Integer.toString(downY));
            values.put("{xy_sdk_click_up_x}", Integer.toString(upX));
            values.put("{xy_sdk_click_up_y}", Integer.toString(upY));
            values.put("{xy_sdk_reporting_interval}", Long.toString(interval));

            // When WebViewHelper declines the URL, true still stops WebView from loading it, but
            // no click is reported or dispatched.
            if (!handleUrl(url, values))
                return true;

            config.reportClick(values);

            pageEvents.onClick();

            // Interaction types 6 and 9 keep the ad open after a click; every other type closes
            // it.
            if (config.getInteractionType() != 6 && config.getInteractionType() != 9)
                finish();

            return true;
        }

    };

    private JsBridge jsBridge = new JsBridge();
    /**
     * Downloads started by the page go to DownloadHelper together with the ad config instead of
     * being handled by WebView.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            DownloadHelper.download(Uri.parse(url), config);
        }
    };
    /**
     * Returns false in every case except the swallowed repeat down, so WebView still receives the
     * touch events and can scroll and click.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long currentTime = System.currentTimeMillis();
            int action = event.getAction();
            // Read before ACTION_DOWN overwrites it, so both checks below compare against the
            // previous down.
            long lastDownTime = lastTouchDownTime;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchDownTime = currentTime;
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    // swallow a second touch within 300 ms
                    if (currentTime - lastDownTime < 300) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only releases within 200 ms of the down count as taps: a release after 150
                    // ms arms clickReady, a release after 250 ms does not and leaves the previous
                    // up coordinates in place.
                    long pressedTime = currentTime - lastDownTime;
                    if (pressedTime < 200) {
                        upX = (int) event.getX();
                        upY = (int) event.getY();

                        // Nothing in this class sets clickReady back to false, so once armed every
                        // later non-javascript navigation is treated as a click.
                        clickReady.set(true);

                        // perform one click,
                        v.performClick();
                    }
                    break;
            }
            return false;
        }
    };

    private boolean handleUrl(String url, HashMap<String, String> values) {
        // Hands the click URL to WebViewHelper with this activity, the unit's dispatcher and
        // config; the boolean result decides whether the click is reported.
        return WebViewHelper.handleClickUrl(this, pageEvents, unitId, config, url, false, values);
    }

    @Override
    public void onBackPressed() {
        // History navigation comes first; once the first page has loaded inline HTML, back does
        // nothing, while URL content or a page not yet loaded lets the activity close.
        if (webView.canGoBack())
            webView.goBack();
        else if (pageLoaded.get() && !config.isUrlContent()) {
            // back is ignored while loaded inline content is shown.
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // UNSPECIFIED means no lock; otherwise, when the device turns away from the requested
        // orientation, e.g. requested landscape and new configuration portrait, the request is
        // made again and any exception ignored.
        if (defaultOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            return;

        try {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && defaultOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(defaultOrientation);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && defaultOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(defaultOrientation);
            }
        } catch (Exception e) {
            // empty.
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disable the enter animation.
        this.overridePendingTransition(0, 0);

        Window window = getWindow();
        View decorView = window.getDecorView();
        ViewGroup contentView = getWindow().findViewById(android.R.id.content);

        Intent intent = getIntent();
        // All six flags together give a sticky immersive full-screen layout over the navigation
        // and status bars.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (intent.getBooleanExtra("immersive", true)) {
            // From P on, content may also extend into a display cutout on the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        } else {
            // With the "immersive" extra false (it defaults to true), the navigation-related flags
            // are removed so the navigation bar stays visible while the status bar is still
            // hidden.
            systemUiVisibility &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        decorView.setSystemUiVisibility(systemUiVisibility);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        unitId = intent.getStringExtra("unit_id");
        // The dispatcher must be registered in UnitRegistry before launch; without it the activity
        // finishes here, and onDestroy skips its callback because pageEvents is null.
        pageEvents = UnitRegistry.pageEventsByUnit.get(unitId);

        if (pageEvents == null) {
            finish();
            return;
        }
        // Lets the page or other code close the ad by raising a "close" event on the dispatcher.
        pageEvents.setCallback("close", new EventCallback() {
            @Override
            public void onEvent(String data) {
                finish();
            }
        });

        try {
            // Malformed JSON finishes the activity before any WebView exists, so onDestroy's null
            // check skips releasing it.
            config = new AdConfig(intent.getStringExtra("data"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            finish();
            return;
        }

        // Type 1 forces portrait; any other value, including a missing extra read as 0, uses the
        // config's orientation.
        int activityType = intent.getIntExtra("type", 0);
        if (activityType != 1)
            defaultOrientation = config.getOrientation();
        else
            defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        try {
            setRequestedOrientation(defaultOrientation);
        } catch (Exception e) {
            // empty.
        }

        webView = new WebView(this);
        contentView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Created before chromeClient is attached, because the custom-view callbacks use it.
        customViewHelper = new CustomViewHelper(webView);

        WebViewHelper.setup(webView);
        WebViewHelper.configureSettings(webView.getSettings());

        // Exposes JsBridge to page scripts under WebViewHelper.jsInterfaceName, so the page can
        // send events to pageEvents.
        webView.addJavascriptInterface(jsBridge, WebViewHelper.jsInterfaceName);
        webView.setOnTouchListener(touchListener);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);

        reporter = new WebReporter(webView);
        reporter.setConfig(config);

        // Extra reporter arguments are optional and applied only when registered for this unit.
        if (UnitRegistry.reporterArgsByUnit.containsKey(unitId))
            reporter.setArgs(UnitRegistry.reporterArgsByUnit.get(unitId));

        // Reset so no click interval is computed until the new page finishes.
        pageStartTime = 0;
        // WebView timers are shared by every WebView in the process, so they are resumed here in
        // case another one paused them.
        webView.resumeTimers();

        // URL content loads from the network; otherwise the HtmlBuilder markup loads with an
        // about:blank base URL.
        if (config.isUrlContent())
            webView.loadUrl(config.getContentUrl());
        else {
            String html = HtmlBuilder.build(config);
            webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
        }

        pageEvents.onShow();

        ActivityTracker.track(this);
    }

    @Override
    protected void onDestroy() {
        // The dispatcher is told first, before the WebView is released and the activity torn down.
        if (pageEvents != null)
            pageEvents.onDestroy();

        if (webView != null)
            WebViewHelper.release(webView);

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field lets the delayed impression task and onDestroy's null checks skip the
        // destroyed view.
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onPause() {
        WebViewHelper.pause(webView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewHelper.resume(webView);

        // runOnUiThread runs the task at once here, since onResume is already on the main thread.
        if (config.isReportOnResume()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reporter.resume();
                }
            });
        }

        // Registers the close callback again on every resume, as onCreate does.
        pageEvents.setCallback("close", new EventCallback() {
            @Override
            public void onEvent(String data) {
                finish();
            }
        });
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread;
     * dispatch passes the event type and data straight to pageEvents.
     */
    private class JsBridge {
        @JavascriptInterface
        public void dispatch(String type, String data) {
            pageEvents.dispatch(type, data);
        }
    }

}
