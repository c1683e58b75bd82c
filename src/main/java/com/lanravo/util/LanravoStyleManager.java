package com.lanravo.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class LanravoStyleManager {
    private static final String TAG = "LanravoStyleManager";
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF14141F;

    private static JSONObject mStyles;

    /** Replaces the style values (the downloaded theme's JSON); ReactStyleManagerModule reloads them. */
    public static void setStyles(JSONObject styles) {
        mStyles = styles;
    }

    public static String getStyle(String name) {
        return mStyles == null ? null : mStyles.optString(name, null);
    }

    /** The Uri of the theme's background image, or a solid dark ColorDrawable when the theme names none. */
    public static Object getBackground(Context context) {
        if (mStyles == null) setStyles(readTheme(context));
        String image = getStyle("backgroundImage");
        return image != null && !image.isEmpty() ? Uri.parse(image) : new ColorDrawable(DEFAULT_BACKGROUND_COLOR);
    }

    private static JSONObject readTheme(Context context) {
        File file = new File(context.getFilesDir(), "theme.json");
        if (!file.exists()) return null;
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            ContraUtils.log(TAG, "e", e, "Could not read the theme");
            return null;
        }
    }
}
