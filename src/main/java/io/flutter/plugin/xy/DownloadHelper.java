/*
 * Queues a file download with the system download manager, titled after the ad, with a
 * notification that stays after completion; any failure is logged rather than thrown.
 */
package io.flutter.plugin.xy;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

final class DownloadHelper {
    static void download(Uri uri, AdConfig config) {
        try {
            String title = config == null ? "" : config.getTitle();
            if (title.isEmpty())
                title = uri.getLastPathSegment();

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(title);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            Activity activity = ActivityTracker.current();
            // With no tracked activity this call throws and the catch logs it, so nothing is
            // queued.
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception e) {
            SdkLog.error("DownloadHelper.download", e);
        }
    }
}
