/*
 * Receives one dispatched event's data, which is null for events that carry none.
 */
package io.flutter.plugin.xy;

public interface EventCallback {
    void onEvent(String data);
}
