/*
 * Converts an HTML string to a Spanned, using the flagged API from Android N onward and the legacy
 * single-argument call before it.
 */
package com.tallevel.html;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlCompat {
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }

    }

}
