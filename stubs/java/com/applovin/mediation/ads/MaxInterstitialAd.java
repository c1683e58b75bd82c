// Stand-in for AppLovin MAX's MaxInterstitialAd. Behaviour and test levers: StandInAd.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd extends StandInAd {

    /**
     * Ignores sdk and activity, unlike the SDK's ad.
     */
    public MaxInterstitialAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        super(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void showAd() {
        show(null);
    }
}
