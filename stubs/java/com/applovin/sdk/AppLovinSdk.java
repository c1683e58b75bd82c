// Stand-in for AppLovin's SDK entry point: one instance per SDK key; initialization is marked at once and
// answered on the main looper; the mediation debugger opens nothing.
// Test levers (public static): mediationDebuggerShown - set by showMediationDebugger(); reset() forgets the
// instances, the initialization and that flag.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    public static boolean mediationDebuggerShown;
    private static final Map<String, AppLovinSdk> sInstances = new HashMap<>();
    private static boolean sInitialized;

    private final AppLovinSdkSettings mSettings;
    private String mMediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(AppLovinSdkSettings settings) {
        mSettings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return sInstances.computeIfAbsent(sdkKey, key -> new AppLovinSdk(settings));
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        sInitialized = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public static synchronized void reset() {
        sInstances.clear();
        sInitialized = false;
        mediationDebuggerShown = false;
    }

    public boolean isInitialized() {
        return sInitialized;
    }

    public AppLovinSdkSettings getSettings() {
        return mSettings;
    }

    public void setMediationProvider(String provider) {
        mMediationProvider = provider;
    }

    public void showMediationDebugger() {
        mediationDebuggerShown = true;
    }
}
