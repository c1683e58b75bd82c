/*
 * Holds one ad unit's id, type and SDK key through getters only; REWARDED names one value the type
 * field can hold.
 */
package com.lanravo.model;

/**
 * An AppLovin ad unit: its id, its kind and the SDK key it belongs to.
 */
public class AppLovinAdUnits {
    public static final String REWARDED = "rewarded";

    private String adUnitId;
    private String type;
    private String sdkKey;

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getType() {
        return type;
    }

    public String getSdkKey() {
        return sdkKey;
    }
}
