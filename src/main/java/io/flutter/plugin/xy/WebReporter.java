/*
 * Sends the ad's impression trackers again on every resume after the first. Each report merges the
 * unit's extra macro values with the web view's current width and height.
 */
package io.flutter.plugin.xy;

import android.webkit.WebView;

import java.util.HashMap;

final class WebReporter {
    private final WebView webView;
    private AdConfig config;
    private HashMap<String, String> args;
    private boolean started = false;

    WebReporter(WebView webView) {
        this.webView = webView;
    }

    void setConfig(AdConfig config) {
        this.config = config;
    }

    void setArgs(HashMap<String, String> args) {
        this.args = args;
    }

    // the first resume is the ad's start, which the page reports itself.
    void resume() {
        if (!started) {
            started = true;
            return;
        }

        HashMap<String, String> values = new HashMap<>();
        if (args != null)
            values.putAll(args);
        // Size entries go in after the args, so they override same-named keys there.
        values.put("{xy_sdk_width}", Integer.toString(webView.getWidth()));
        values.put("{xy_sdk_height}", Integer.toString(webView.getHeight()));
        // setConfig must have run before the second resume, as config is used unchecked.
        config.reportImpression(values);
    }
}
