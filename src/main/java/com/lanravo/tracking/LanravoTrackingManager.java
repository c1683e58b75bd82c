/*
 * Sends one TRACKER_INITIALIZED event per process, with attributes read from LanravoPreferences,
 * through the tracker held by LanravoApplicationDelegate.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

public final class LanravoTrackingManager {
    private static boolean mInitialized;

    /** Starts the tracking session once: tracks TRACKER_INITIALIZED with the game and app version. */
    public static synchronized void initTracker(Context context) {
        if (mInitialized) return;
        // The flag is set before the work, so later calls still do nothing if the event throws.
        // synchronized keeps two threads from both sending the event.
        mInitialized = true;
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("gameId", prefs.getGameId());
        attributes.put("appVersion", prefs.getApplicationVersion());
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("TRACKER_INITIALIZED", attributes, null);
    }
}
