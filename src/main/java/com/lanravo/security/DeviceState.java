/*
 * Combines bit flags into one int, stores it through setDeviceState and returns it; log only adds
 * a debug line.
 */
package com.lanravo.security;

import android.content.Context;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;

/**
 * Works out the device's state flags, which the API client sends with each call.
 */
public final class DeviceState {

    public static final int EMULATOR = 1;
    public static final int DEBUGGABLE = 2;

    private DeviceState() {
    }

    public static int assess(LanravoPreferences preferences, Context context, boolean log) {
        // The bits add up: an emulator for which SecurityUtil.getLanravoSecure() returns false
        // gives 1 | 2 = 3, and a device with neither condition gives 0.
        int state = 0;
        if (AppUtils.isEmulator()) {
            state |= EMULATOR;
        }
        if (!SecurityUtil.getLanravoSecure()) {
            state |= DEBUGGABLE;
        }
        preferences.setDeviceState(state);
        if (log) {
            ContraUtils.log("DeviceState", "d", "Device state: " + state);
        }
        return state;
    }
}
