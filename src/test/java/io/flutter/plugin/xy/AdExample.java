/*
 * Walks one ad through what a host would see under Robolectric, printing each host event, the web
 * view's content, the landing page intent after a tap, and the URL the landing page loads. The
 * unit id "example" ties the activity's intent to the dispatcher registered at the start.
 */
package io.flutter.plugin.xy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// shows the ad in the file that -Dad names as a host app does, with robolectric as the web view engine:
// mvn -q test -Dtest=AdExample -Dad=FILE
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    @Test
    public void showAndClickAd() throws Exception {
        AdEventDispatcher dispatcher = new AdEventDispatcher();
        // A printing callback per event type; types without one, such as landing_click, are
        // dropped by the dispatcher.
        for (final String type : new String[] {"show", "loaded", "impression", "click", "error", "destroy"}) {
            dispatcher.setCallback(type, new EventCallback() {
                @Override
                public void onEvent(String data) {
                    System.out.println("event: " + type + " " + data);
                }
            });
        }
        UnitRegistry.pageEventsByUnit.put("example", dispatcher);

        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("ad"))), StandardCharsets.UTF_8);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class)
                .putExtra("unit_id", "example").putExtra("data", json);
        // setup drives the activity through create, start and resume, so the ad is showing before
        // the lines below.
        ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView engine = shadowOf(webView);
        AdConfig config = new AdConfig(json);
        // An inline ad is loaded as HTML data and a URL ad by URL, so each reads a different
        // record from the engine.
        System.out.println("web view shows: " + (config.isUrlContent() ? engine.getLastLoadedUrl() : engine.getLastLoadDataWithBaseURL().data));

        // the page loads, and stays for a second.
        engine.getWebViewClient().onPageFinished(webView, "about:blank");
        // Advances the main looper one second of fake time, which releases the delayed impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the user taps the ad, and the page follows its link.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // The tap comes first because a navigation only counts as a click after one; this call
        // then plays the page following the ad's click URL.
        engine.getWebViewClient().shouldOverrideUrlLoading(webView, config.getClickUrl());
        // getNextStartedActivity returns the intent the activity tried to start, without starting
        // it.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        System.out.println("landing page intent: " + landing.getComponent().getClassName() + " " + landing.getDataString()
                + " unit_id=" + landing.getStringExtra("unit_id"));

        LandingPageActivity page = Robolectric.buildActivity(LandingPageActivity.class, landing).setup().get();
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("landing page loads: " + shadowOf(pageView).getLastLoadedUrl());

        // let the trackers' requests go out.
        Thread.sleep(1000);
    }
}
