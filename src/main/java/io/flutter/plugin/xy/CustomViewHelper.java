/*
 * Swaps a full-screen view in for the web view: show adds it to the web view's parent at full size
 * and hides the web view, and hide reverses both and tells the page's callback. Only one custom
 * view is held at a time.
 */
package io.flutter.plugin.xy;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class CustomViewHelper {
    private final WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback callback;

    CustomViewHelper(WebView webView) {
        this.webView = webView;
    }

    // shows a full-screen view, such as a video, over the web view.
    void show(View view, WebChromeClient.CustomViewCallback callback) {
        // A second view while one is shown is refused by reporting it hidden at once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        this.callback = callback;
        ((ViewGroup) webView.getParent()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
    }

    void hide() {
        ((ViewGroup) customView.getParent()).removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        callback.onCustomViewHidden();
    }
}
