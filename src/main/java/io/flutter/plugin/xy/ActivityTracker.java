/*
 * Remembers the last tracked activity weakly; current returns null if none was tracked or it was
 * collected.
 */
package io.flutter.plugin.xy;

import android.app.Activity;

import java.lang.ref.WeakReference;

final class ActivityTracker {
    private static WeakReference<Activity> latest;

    static void track(Activity activity) {
        latest = new WeakReference<>(activity);
    }

    static Activity current() {
        return latest == null ? null : latest.get();
    }
}
