/*
 * Reports, once per instance, the first navigation the host flags through setNavigated: when that
 * page finishes, landing_click goes to the unit's dispatcher with the page URL and isEnabled turns
 * false for good. A flagged back step clears the pending flag as its page starts, so returning is
 * not counted.
 */
package io.flutter.plugin.xy;

import android.app.Activity;
import android.webkit.WebView;

// tracks the user's first click inside the landing page.
final class NavigationTracker {
    private boolean enabled = true;
    private boolean navigated = false;
    private boolean goingBack = false;

    boolean isEnabled() {
        return enabled;
    }

    void setNavigated(boolean navigated) {
        this.navigated = navigated;
    }

    void setGoingBack(boolean goingBack) {
        this.goingBack = goingBack;
    }

    // a back step is no click.
    void onPageStarted(WebView webView, Activity activity) {
        if (goingBack) {
            goingBack = false;
            navigated = false;
        }
    }

    void onPageFinished(WebView webView, Activity activity) {
        if (!navigated)
            return;

        navigated = false;
        enabled = false;
        // The unit id comes from the activity's intent; without a registered dispatcher nothing is
        // sent, though tracking still stops.
        AdEventDispatcher events = UnitRegistry.pageEventsByUnit.get(activity.getIntent().getStringExtra("unit_id"));
        if (events != null)
            events.dispatch("landing_click", webView.getUrl());
    }
}
