// Stand-in for AppLovin's AppLovinSdkSettings: keeps the extra parameters set on it.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> mExtraParameters = new HashMap<>();

    public AppLovinSdkSettings(Context context) {
    }

    public void setExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    public String getExtraParameter(String key) {
        return mExtraParameters.get(key);
    }
}
