/*
 * Builds the page for an inline ad: the image fills the viewport and links to the click URL, and a
 * fixed close button calls the page bridge with type "close". Every config value is HTML-escaped
 * first, so a title "A&B" is written as "A&amp;B".
 */
package io.flutter.plugin.xy;

import android.text.TextUtils;

final class HtmlBuilder {
    // a whole page for an ad with no content url.
    static String build(AdConfig config) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + TextUtils.htmlEncode(config.getTitle()) + "</title>"
                + "<style>html,body{margin:0;height:100%;}img{width:100%;height:100%;object-fit:cover;display:block;}"
                + "#close{position:fixed;top:8px;right:8px;padding:4px 10px;color:#fff;background:rgba(0,0,0,.5);}</style>"
                + "</head><body>"
                + "<a href=\"" + TextUtils.htmlEncode(config.getClickUrl()) + "\">"
                + "<img src=\"" + TextUtils.htmlEncode(config.getImageUrl()) + "\"></a>"
                + "<div id=\"close\" onclick=\"" + WebViewHelper.jsInterfaceName + ".dispatch('close', '')\">&#x2715;</div>"
                + "</body></html>";
    }
}
