/*
 * Renders an HTML string into a TextView using the legacy HTML mode, then sets the view's gravity.
 */
package com.lanravo.util;

import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public final class ViewUtils {

    public static void fromHtml(TextView view, String html, int gravity) {
        view.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        view.setGravity(gravity);
    }
}
