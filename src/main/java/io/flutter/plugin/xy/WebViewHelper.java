/*
 * Shared web view plumbing for the ad activities: appearance and settings, config injection,
 * pausing, detaching and click routing. handleClickUrl fills macros into the URL, opens web URLs
 * in the in-app landing page with the config JSON and unit id as extras, and anything else through
 * the system; a URL nothing can open becomes an error event and a false result.
 */
package io.flutter.plugin.xy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

final class WebViewHelper {
    // the page reaches the bridge as xy_sdk.dispatch(type, data).
    static final String jsInterfaceName = "xy_sdk";

    static void setup(WebView webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    static void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    // lets the page read its ad.
    static void injectConfig(WebView webView, AdConfig config) {
        // toString is the JSON text, so the page receives an object literal, not a string.
        webView.evaluateJavascript("window.xy_sdk_config = " + config + ";", null);
    }

    static void pause(WebView webView) {
        webView.onPause();
    }

    static void resume(WebView webView) {
        webView.onResume();
    }

    // onDetachedFromWindow destroys the view.
    static void release(WebView webView) {
        // Stops any load before the view leaves its parent; the view must still have one, or the
        // next line throws.
        webView.stopLoading();
        ((ViewGroup) webView.getParent()).removeView(webView);
    }

    // opens a click, in the landing page where it is a web page; returns whether it was carried out.
    static boolean handleClickUrl(Activity activity, AdEventDispatcher events, String unitId, AdConfig config,
                                  String url, boolean external, HashMap<String, String> values) {
        url = AdConfig.replaceMacros(url, values);
        Intent intent;
        if (!external && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
            intent = new Intent(activity, LandingPageActivity.class);
            intent.putExtra("data", config.toString());
            intent.putExtra("unit_id", unitId);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Both branches carry the URL as intent data, which the landing page loads.
        intent.setData(Uri.parse(url));

        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            SdkLog.error("WebViewHelper.handleClickUrl", e);
            events.onError(WebViewClient.ERROR_UNSUPPORTED_SCHEME, url);
            return false;
        }
    }
}
