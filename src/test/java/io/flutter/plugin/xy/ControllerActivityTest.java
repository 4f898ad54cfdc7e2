/*
 * Drives the ad activity through Robolectric against a local HTTP server that records each tracker
 * request, checking what the host sees through its dispatcher and what reaches the trackers. Every
 * test registers a dispatcher under unit id "unit" whose callbacks log "type" or "type data" into
 * events, starts the activity from an intent carrying that id and an ad JSON, then plays web view
 * callbacks, touches and lifecycle steps by hand. tearDown stops the server and clears both static
 * registries, so no test sees another's state.
 */
package io.flutter.plugin.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Filled from the server's threads and read with timed polls, so a test can wait for a tracker
     * request or check that none arrives within 300 ms.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Base URL of the local server, the loopback address with its chosen port, prefixed to tracker
     * paths in the ad JSON.
     */
    private String tracker;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only path and query are recorded, e.g. "/c?x=10&y=21", which is what the
                // assertions compare.
                requests.add(exchange.getRequestURI().toString());
                // A length of -1 sends no body, and closing ends the exchange so the sender's
                // getResponseCode returns.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        tracker = "http://127.0.0.1:" + server.getAddress().getPort();

        AdEventDispatcher dispatcher = new AdEventDispatcher();
        // "custom" is included so the bridge test can see an event type the page makes up.
        for (final String type : new String[] {"show", "loaded", "impression", "click", "error", "destroy", "custom"}) {
            dispatcher.setCallback(type, new EventCallback() {
                @Override
                public void onEvent(String data) {
                    events.add(data == null ? type : type + " " + data);
                }
            });
        }
        UnitRegistry.pageEventsByUnit.put("unit", dispatcher);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The registries are static, so without clearing them one test's dispatcher or args would
        // reach the next.
        UnitRegistry.pageEventsByUnit.clear();
        UnitRegistry.reporterArgsByUnit.clear();
    }

    private Intent intent(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class)
                .putExtra("unit_id", "unit").putExtra("data", json);
    }

    private ActivityController<ControllerActivity> start(Intent intent) {
        // setup runs create, start, resume and visible, so the ad is fully shown when the test
        // gets it.
        return Robolectric.buildActivity(ControllerActivity.class, intent).setup();
    }

    private static WebView webView(ControllerActivity activity) {
        // The web view is expected as the first child of the content root.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(WebView webView) {
        // Down at (10,20) and up at (11,21) differ so a test can tell which event each click macro
        // reads: x=10 comes from the down, y=21 from the up.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 11, 21, 0));
    }

    @Test
    public void showsInlinePageOrContentUrl() {
        // org.json accepts single-quoted strings, which keeps the JSON readable inside Java
        // literals.
        ControllerActivity activity = start(intent("{'title':'A&B','image_url':'http://i/a.png','click_url':'http://c/'}")).get();
        String html = shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
        // The title is escaped into the page, and the image, link and close call appear as built.
        assertTrue(html.contains("<title>A&amp;B</title>"));
        assertTrue(html.contains("<a href=\"http://c/\"><img src=\"http://i/a.png\"></a>"));
        assertTrue(html.contains("onclick=\"xy_sdk.dispatch('close', '')\""));
        // Showing fires only "show"; no load has finished yet.
        assertEquals(Arrays.asList("show"), events);

        // With content_url set the web view loads that URL instead of inline HTML.
        activity = start(intent("{'content_url':'http://ad/page'}")).get();
        assertEquals("http://ad/page", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void finishesWithoutDispatcherOrJson() {
        // An unknown unit id with no dispatcher, or data that is not JSON, makes the activity
        // finish during create.
        assertTrue(Robolectric.buildActivity(ControllerActivity.class, intent("{}").putExtra("unit_id", "none")).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ControllerActivity.class, intent("not json")).create().get().isFinishing());
    }

    @Test
    public void firstLoadInjectsConfigAndReportsImpressionASecondLater() throws Exception {
        // The tracker carries every position macro, to check what each becomes when nothing is
        // laid out.
        ControllerActivity activity = start(intent("{'impression_urls':['" + tracker
                + "/i?w={xy_sdk_width}&h={xy_sdk_height}&l={xy_sdk_left}&r={xy_sdk_right}&t={xy_sdk_top}&b={xy_sdk_bottom}&v={xy_sdk_visible}']}")).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "about:blank");
        // Two finished loads are expected to give one "loaded" event and, below, one request.
        client.onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("window.xy_sdk_config = {\"impression_urls\""));
        assertEquals(Arrays.asList("show", "loaded"), events);
        // No request within 300 ms: the impression waits for the one-second delay.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));

        // Advancing the main looper one second of fake time releases the delayed impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric lays nothing out, so every size and position macro is 0, and the view counts
        // as visible.
        assertEquals("/i?w=0&h=0&l=0&r=0&t=0&b=0&v=true", requests.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("show", "loaded", "impression"), events);
        // Still one request, though the page finished twice.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void tapThenNavigationReportsClickAndOpensLandingPage() throws Exception {
        // Click tracker macros take the tap's coordinates.
        ControllerActivity activity = start(intent("{'click_urls':['" + tracker + "/c?x={xy_sdk_click_down_x}&y={xy_sdk_click_up_y}']}")).get();
        WebView webView = webView(activity);
        tap(webView);
        // true means the activity handled the navigation itself rather than letting the web view
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://land/?w={xy_sdk_width}"));

        assertEquals("/c?x=10&y=21", requests.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("show", "click"), events);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());
        // Macros are also filled into the landing URL, width 0 here.
        assertEquals("http://land/?w=0", landing.getDataString());
        assertEquals("unit", landing.getStringExtra("unit_id"));
        assertTrue(landing.getStringExtra("data").contains("click_urls"));
        // A default ad closes after opening its landing page; compare interaction_type 6 below.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickNeedsTapAndAnActivityAndKeepsInteractiveAdsOpen() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, as a device would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ControllerActivity activity = start(intent("{'interaction_type':6,'click_urls':['" + tracker + "/c']}")).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Before any tap a navigation is not a click: false lets the web view load the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://land/"));

        tap(webView);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown://x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://land/"));
        assertEquals("/c", requests.poll(5, TimeUnit.SECONDS));
        // One click request and one click event for the two navigations.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(Arrays.asList("show", "error -10: unknown://x", "click"), events);
        // With interaction_type 6 the activity stays open after a click.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageBridgeReachesHostAndCloses() throws Exception {
        ControllerActivity activity = start(intent("{}")).get();
        // The page bridge is registered under the name the page calls, xy_sdk.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("xy_sdk");
        Method dispatch = bridge.getClass().getMethod("dispatch", String.class, String.class);
        // Reflection reaches dispatch whatever the bridge's declared type.
        dispatch.setAccessible(true);
        // A type the SDK does not act on itself goes to the host unchanged.
        dispatch.invoke(bridge, "custom", "x");
        assertEquals(Arrays.asList("show", "custom x"), events);
        assertFalse(activity.isFinishing());
        // The close type, as sent by the inline page's button, finishes the activity.
        dispatch.invoke(bridge, "close", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorsReachHost() {
        WebView webView = webView(start(intent("{}")).get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        final boolean[] mainFrame = {false};
        // A proxy request: getUrl returns a fixed URL and every other method returns the current
        // mainFrame flag, so the main-frame answer can be switched between calls.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getUrl") ? Uri.parse("http://127.0.0.1/") : mainFrame[0];
                    }
                });
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "no host";
            }
        };
        // A 404 with reason "Not Found" and no headers or body.
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        client.onReceivedError(webView, request, error);
        client.onReceivedHttpError(webView, request, response);
        // Subresource failures are not reported to the host.
        assertEquals(Arrays.asList("show"), events);
        mainFrame[0] = true;
        client.onReceivedError(webView, request, error);
        client.onReceivedHttpError(webView, request, response);
        // Main-frame failures reach the host as code and description: ERROR_HOST_LOOKUP is -2, and
        // an HTTP error uses its status as the code.
        assertEquals(Arrays.asList("show", "error -2: no host", "error 404: Not Found"), events);
    }

    @Test
    public void backGoesBackIsIgnoredOnInlineAdAndClosesUrlAd() {
        ControllerActivity activity = start(intent("{}")).get();
        WebView webView = webView(activity);
        // With history, back goes back in the web view rather than closing.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // Once loaded with no history, back on an inline ad neither goes back nor closes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity = start(intent("{'content_url':'http://ad/'}")).get();
        // An ad with content_url closes on back.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestsConfiguredOrientationAgainAfterAChange() {
        // Orientation 0 is SCREEN_ORIENTATION_LANDSCAPE, so the activity asks for landscape.
        ActivityController<ControllerActivity> controller = start(intent("{'orientation':0}"));
        ControllerActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // After another orientation is requested and a configuration change arrives, the
        // configured one is requested again.
        controller.configurationChange(portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // With a "type" extra of 1 the test expects portrait despite the configured landscape.
        activity = start(intent("{'orientation':0}").putExtra("type", 1)).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void reportsImpressionAgainOnLaterResumes() throws Exception {
        HashMap<String, String> args = new HashMap<>();
        // Extra macro values registered for the unit are merged into each resume report.
        args.put("{xy_sdk_app}", "demo");
        UnitRegistry.reporterArgsByUnit.put("unit", args);
        ActivityController<ControllerActivity> controller = start(intent("{'report_on_resume':true,'impression_urls':['"
                + tracker + "/r?a={xy_sdk_app}&w={xy_sdk_width}&h={xy_sdk_height}']}"));
        // Nothing on the first resume, which is the ad's start.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
        // A pause and a later resume send the impression with the args and a 0 by 0 size.
        controller.pause().resume();
        assertEquals("/r?a=demo&w=0&h=0", requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void customViewCoversWebViewUntilHidden() {
        WebView webView = webView(start(intent("{}")).get());
        View video = new View(webView.getContext());
        final boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The chrome client is expected to add the custom view beside the web view and hide the
        // web view.
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertSame(webView.getParent(), video.getParent());
        assertEquals(View.GONE, webView.getVisibility());

        // Hiding removes the view, shows the web view again and calls the callback.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void downloadIsQueuedWithAdTitle() {
        ControllerActivity activity = start(intent("{'title':'Game'}")).get();
        // The ad title names the queued download.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://d/game.apk", "", "", "application/octet-stream", 1);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("Game", shadowOf(shadowOf(manager).getRequest(0)).getTitle());
    }

    @Test
    public void destroyTellsHostAndReleasesWebView() {
        ActivityController<ControllerActivity> controller = start(intent("{}"));
        WebView webView = webView(controller.get());
        // Destroying tells the host, detaches the web view and destroys it.
        controller.destroy();
        assertEquals(Arrays.asList("show", "destroy"), events);
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
