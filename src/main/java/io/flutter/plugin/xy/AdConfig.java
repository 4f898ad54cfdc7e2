/*
 * Wraps one ad's JSON and reads each field with a default when it is absent: an empty string,
 * zero, false, or an unspecified orientation. reportImpression and reportClick take a URL array
 * from the JSON, fill macro values into each entry through replaceMacros, and fire one GET per
 * entry on its own thread. toString returns the JSON text, which is how the config travels in
 * intents and into pages.
 */
package io.flutter.plugin.xy;

import android.content.pm.ActivityInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfig {
    private final JSONObject json;

    public AdConfig(String data) throws JSONException {
        json = new JSONObject(data);
    }

    public int getOrientation() {
        return json.optInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public boolean isUrlContent() {
        // optString yields "" for a missing key, so an ad without content_url counts as inline
        // content.
        return !getContentUrl().isEmpty();
    }

    public String getContentUrl() {
        return json.optString("content_url");
    }

    public String getImageUrl() {
        return json.optString("image_url");
    }

    public String getClickUrl() {
        return json.optString("click_url");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public int getInteractionType() {
        return json.optInt("interaction_type");
    }

    public boolean isReportOnResume() {
        return json.optBoolean("report_on_resume");
    }

    public void reportImpression(Map<String, String> values) {
        report(json.optJSONArray("impression_urls"), values);
    }

    public void reportClick(Map<String, String> values) {
        report(json.optJSONArray("click_urls"), values);
    }

    // put each value in place of its key.
    public static String replaceMacros(String url, Map<String, String> values) {
        // Every occurrence of each key is replaced, in the map's iteration order; e.g.
        // "w={xy_sdk_width}" with {xy_sdk_width} mapped to "0" gives "w=0".
        for (Map.Entry<String, String> entry : values.entrySet())
            url = url.replace(entry.getKey(), entry.getValue());
        return url;
    }

    // send one GET to each tracker, off the main thread.
    private static void report(JSONArray urls, Map<String, String> values) {
        // An absent or non-array field sends nothing.
        if (urls == null)
            return;

        for (int i = 0; i < urls.length(); i++) {
            final String url = replaceMacros(urls.optString(i), values);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Reading the response code is what makes the request go out; the body is
                        // never read, and any failure is only logged.
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (Exception e) {
                        SdkLog.error("AdConfig.report", e);
                    }
                }
            }).start();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
