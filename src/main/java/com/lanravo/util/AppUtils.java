/*
 * Checks the host app's integration and environment. checkVariables collects problem messages from
 * the meta-data and the requested permissions, and isEmulator judges from Build fields. The two
 * check methods compare values last stored in LanravoPreferences with the current ones and log a
 * warning for each change.
 */
package com.lanravo.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class AppUtils {
    private static final String TAG = "AppUtils";
    public static final String SDK_VERSION = "2024.0.25";

    /** The host integration's problems, one message each; empty when there are none. */
    public static ArrayList<String> checkVariables(Context context) {
        ArrayList<String> problems = new ArrayList<>();
        if (LanravoPreferences.instance(context).getGameId() == null) {
            problems.add("No game id: add the com.lanravo.GAME_ID meta-data to the application");
        }
        String[] requested = null;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, and a failed lookup
            // also leaves it null; both cases add the INTERNET message.
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Package info not found");
        }
        if (requested == null || !Arrays.asList(requested).contains(Manifest.permission.INTERNET)) {
            problems.add("The INTERNET permission is not granted: add it to the manifest");
        }
        return problems;
    }

    public static boolean isEmulator() {
        // A match on any one of these fingerprints, models, hardware names or products counts as
        // an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    public static void checkEnvironment(Context context) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        logIfChanged("Server URL", prefs.getLastKnownServerUrl(), prefs.getServerUrl());
        logIfChanged("Game id", prefs.getLastKnownGameId(), prefs.getGameId());
    }

    public static void checkAppCodeVersion(Context context) {
        logIfChanged("SDK version", LanravoPreferences.instance(context).getLastKnownVersionCode(), SDK_VERSION);
    }

    private static void logIfChanged(String what, String lastKnown, String current) {
        // A null last known value, as before anything was stored, logs nothing, and Objects.equals
        // handles a null current value. A last value of "a" and a current value of "b" logs
        // "Server URL changed from a to b".
        if (lastKnown != null && !Objects.equals(lastKnown, current)) {
            ContraUtils.log(TAG, "w", what + " changed from " + lastKnown + " to " + current);
        }
    }
}
