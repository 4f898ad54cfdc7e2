/*
 * Forwards named events to the one callback stored for each type; a later setCallback for the same
 * type replaces the earlier one, and types with no callback are dropped. The on-methods send fixed
 * type names, with null data except for onError.
 */
package io.flutter.plugin.xy;

import java.util.HashMap;

public class AdEventDispatcher {
    private final HashMap<String, EventCallback> callbacks = new HashMap<>();

    public void setCallback(String type, EventCallback callback) {
        callbacks.put(type, callback);
    }

    public void dispatch(String type, String data) {
        EventCallback callback = callbacks.get(type);
        if (callback != null)
            callback.onEvent(data);
    }

    public void onShow() {
        dispatch("show", null);
    }

    public void onPageLoaded() {
        dispatch("loaded", null);
    }

    public void onImpression() {
        dispatch("impression", null);
    }

    public void onClick() {
        dispatch("click", null);
    }

    public void onDestroy() {
        dispatch("destroy", null);
    }

    public void onError(int code, String message) {
        dispatch("error", code + ": " + message);
    }
}
