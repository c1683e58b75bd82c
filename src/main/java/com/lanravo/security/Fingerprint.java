/*
 * Joins the device id and build properties with '|' and returns SecurityUtil.sha256 of the
 * resulting bytes.
 */
package com.lanravo.security;

import android.content.Context;
import android.os.Build;

/**
 * A hash that identifies this device to the server.
 */
public final class Fingerprint {

    private Fingerprint() {
    }

    public static String fingerprint(Context context, String deviceId, boolean extended) {
        StringBuilder source = new StringBuilder()
                .append(deviceId).append('|').append(Build.MANUFACTURER).append('|').append(Build.MODEL)
                .append('|').append(Build.VERSION.SDK_INT);
        // The extended form adds more build fields and the package name, so the two forms give
        // different hashes for one device. getBytes uses the platform charset.
        if (extended) {
            source.append('|').append(Build.FINGERPRINT).append('|').append(Build.HARDWARE)
                    .append('|').append(Build.BOARD).append('|').append(context.getPackageName());
        }
        return SecurityUtil.sha256(source.toString().getBytes());
    }
}
