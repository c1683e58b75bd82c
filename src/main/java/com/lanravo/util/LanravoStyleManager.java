/*
 * Holds the theme's style values as one static JSON object shared by every caller, and turns them
 * into single strings or into a screen background. getBackground asks ReactStyleManagerModule to
 * refresh the values when none have been set yet, then reads them the same way getStyle does.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.lanravo.react.modules.ReactStyleManagerModule;

import org.json.JSONObject;

public final class LanravoStyleManager {
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF14141F;

    private static JSONObject mStyles;

    /** Replaces the style values (the downloaded theme's JSON); ReactStyleManagerModule reloads them. */
    public static void setStyles(JSONObject styles) {
        mStyles = styles;
    }

    public static String getStyle(String name) {
        // Null both before setStyles is first called and when the name is absent from the styles.
        return mStyles == null ? null : mStyles.optString(name, null);
    }

    /** The Uri of the theme's background image, or a solid dark ColorDrawable when the theme names none. */
    public static Object getBackground(Context context) {
        if (mStyles == null) ReactStyleManagerModule.refreshStyles();
        String image = getStyle("backgroundImage");
        // An empty backgroundImage counts as none, so the caller gets a ColorDrawable rather than
        // an empty Uri; the return type is Object, so callers must check which of the two came
        // back.
        return image != null && !image.isEmpty() ? Uri.parse(image) : new ColorDrawable(DEFAULT_BACKGROUND_COLOR);
    }
}
