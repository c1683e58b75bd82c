// Stand-in for AppLovin MAX's MaxRewardedAd: like the interstitial, and a shown ad grants MaxReward("reward", 1)
// before it is hidden. Behaviour and test levers: StandInAd.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxRewardedAd extends StandInAd {

    /**
     * Public here; the SDK builds rewarded ads through MaxRewardedAd.getInstance.
     */
    public MaxRewardedAd(String adUnitId, AppLovinSdk sdk, Activity activity) {
        super(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        mListener = listener;
    }

    public void showAd() {
        show(new MaxReward("reward", 1));
    }
}
