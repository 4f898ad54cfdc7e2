/*
 * Logs an error and its stack trace under one tag, with the call site as the message.
 */
package io.flutter.plugin.xy;

import android.util.Log;

final class SdkLog {
    static void error(String where, Throwable e) {
        Log.e("xy_sdk", where, e);
    }
}
