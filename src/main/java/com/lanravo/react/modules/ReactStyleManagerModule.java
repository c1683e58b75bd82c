/*
 * Reads theme.json from the app's files as a JSON object and passes it to
 * LanravoStyleManager.setStyles.
 */
package com.lanravo.react.modules;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Hands the downloaded theme's style values to LanravoStyleManager.
 */
public class ReactStyleManagerModule {
    private static final String TAG = "ReactStyleManagerModule";

    public static void refreshStyles() {
        File file = new File(LanravoApplicationDelegate.getContext().getFilesDir(), LanravoReactNativeController.THEME_FILE);
        JSONObject styles = null;
        // A missing file, or one that fails to read or parse, leaves styles null, and setStyles is
        // still called with that null rather than skipped.
        if (file.exists()) {
            try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                styles = new JSONObject(source.readUtf8());
            } catch (IOException | JSONException e) {
                ContraUtils.log(TAG, "e", e, "Could not read the theme");
            }
        }
        LanravoStyleManager.setStyles(styles);
    }
}
