/*
 * Checks the landing page activity through Robolectric: it loads the URL from its intent data,
 * drives history from its menu and back key, sends non-web schemes to the system, queues
 * downloads, and reports the first user navigation when click tracking is on. The action bar and
 * click tracking are static toggles, so tearDown resets both along with the dispatcher registry.
 */
package io.flutter.plugin.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest {

    @After
    public void tearDown() {
        LandingPageActivity.setShowActionBar(false);
        LandingPageActivity.setClickTracking(false);
        UnitRegistry.pageEventsByUnit.clear();
    }

    private static LandingPageActivity start() {
        // The intent matches what handleClickUrl builds: the URL as data, plus the config JSON and
        // the unit id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandingPageActivity.class)
                .setData(Uri.parse("http://land/")).putExtra("data", "{}").putExtra("unit_id", "unit");
        return Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
    }

    private static WebView webView(LandingPageActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void load(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A load is played as page start then page finish, the order the navigation tracker reads
        // them in.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    @Test
    public void loadsClickedUrlWithActionBarAsSet() {
        LandingPageActivity activity = start();
        assertEquals("http://land/", shadowOf(webView(activity)).getLastLoadedUrl());
        // The action bar is hidden unless setShowActionBar(true) came first.
        assertFalse(activity.getActionBar().isShowing());

        LandingPageActivity.setShowActionBar(true);
        assertTrue(start().getActionBar().isShowing());
    }

    @Test
    public void menuFollowsHistoryAndActs() {
        LandingPageActivity activity = start();
        WebView webView = webView(activity);
        // Two history entries leave the view one step in, so back is possible and forward is not.
        shadowOf(webView).pushEntryToHistory("http://land/");
        shadowOf(webView).pushEntryToHistory("http://land/1");
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        // Preparing the menu sets each item's enabled state from the view's history.
        assertTrue(menu.findItem(R.id.action_back).isEnabled());
        assertFalse(menu.findItem(R.id.action_forward).isEnabled());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_back));
        activity.onPrepareOptionsMenu(menu);
        // After going back, forward becomes available.
        assertTrue(menu.findItem(R.id.action_forward).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_forward));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        // Each menu item maps to exactly one web view call.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_close));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSchemesOpenOutsideWebView() {
        LandingPageActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Web URLs stay in the web view; false lets it load them.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://land/2"));
        // A tel: URL is handled by the activity and goes out as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:123", intent.getDataString());
    }

    @Test
    public void firstUserNavigationIsReportedOnce() {
        final List<String> clicks = new ArrayList<>();
        AdEventDispatcher dispatcher = new AdEventDispatcher();
        dispatcher.setCallback("landing_click", new EventCallback() {
            @Override
            public void onEvent(String data) {
                clicks.add(data);
            }
        });
        UnitRegistry.pageEventsByUnit.put("unit", dispatcher);
        LandingPageActivity.setClickTracking(true);
        LandingPageActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The start page and a back step are loaded first; neither counts as a user click.
        shadowOf(webView).pushEntryToHistory("http://land/");
        load(webView, "http://land/");
        shadowOf(webView).pushEntryToHistory("http://land/0");
        // Back with history goes back, so the following load must not be reported.
        activity.onBackPressed();
        load(webView, "http://land/");
        assertTrue(clicks.isEmpty());
        assertFalse(activity.isFinishing());

        for (String url : new String[] {"http://land/1", "http://land/2"}) {
            // Each navigation passes shouldOverrideUrlLoading as a user click would, but only the
            // first is reported.
            client.shouldOverrideUrlLoading(webView, url);
            shadowOf(webView).pushEntryToHistory(url);
            load(webView, url);
        }
        assertEquals(Arrays.asList("http://land/1"), clicks);
    }

    @Test
    public void downloadIsQueuedUnderFileName() {
        LandingPageActivity activity = start();
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://d/game.apk", "", "", "application/octet-stream", 1);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The landing config "{}" has no title, so the file name from the URL titles the download.
        assertEquals("game.apk", shadowOf(shadowOf(manager).getRequest(0)).getTitle());
    }

    @Test
    public void backGoesBackThenCloses() {
        LandingPageActivity activity = start();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory("http://land/");
        shadowOf(webView).pushEntryToHistory("http://land/1");
        // The first back goes back in history; the second, now at the start, closes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
