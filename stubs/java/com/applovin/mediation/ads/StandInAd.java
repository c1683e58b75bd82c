// Stand-in for what AppLovin MAX's full-screen ads (MaxInterstitialAd, MaxRewardedAd) share: no network; an
// ad loads as ready, shows once and is hidden, each event posted on the main looper.
// Test levers (public static; reset() clears them all):
//   failNextLoad      - the next loadAd() answers onAdLoadFailed(adUnitId, MaxError 204 "No fill"); one-shot
//   failNextDisplay   - the next showAd() answers onAdDisplayFailed(ad, MaxError -23 "Display failed"); one-shot
//   loadsNeverReady   - loadAd() answers onAdLoaded but isReady() stays false; until reset
//   loadsNeverAnswer  - loadAd() answers nothing at all; until reset
//   forwardedClickUrl - the URL that ads loaded from now on report as getAdValue("forwarding_clicked_url")
//   clickOnShow       - showAd() fires onAdClicked between onAdDisplayed and onAdHidden
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.MaxReward;

import java.util.function.Consumer;

public abstract class StandInAd {
    public static boolean failNextLoad;
    public static boolean failNextDisplay;
    public static boolean loadsNeverReady;
    public static boolean loadsNeverAnswer;
    public static boolean clickOnShow;
    public static String forwardedClickUrl;
    private static int sCreativeCount;

    private final String mAdUnitId;
    MaxAdListener mListener;
    private MaxAd mAd;
    private boolean mReady;

    public static void reset() {
        failNextLoad = failNextDisplay = loadsNeverReady = loadsNeverAnswer = clickOnShow = false;
        forwardedClickUrl = null;
        sCreativeCount = 0;
    }

    StandInAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd() {
        if (loadsNeverAnswer) {
            return;
        }
        boolean fail = failNextLoad;
        failNextLoad = false;
        boolean ready = !loadsNeverReady;
        MaxAd ad = new MaxAd(mAdUnitId + "-creative-" + (++sCreativeCount), forwardedClickUrl);
        post(listener -> {
            if (fail) {
                listener.onAdLoadFailed(mAdUnitId, new MaxError(204, "No fill"));
            } else {
                mAd = ad;
                mReady = ready;
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    // Shows the loaded ad once; a non-null reward is granted before the ad is hidden.
    void show(MaxReward reward) {
        MaxAd ad = mAd;
        mReady = false;
        if (failNextDisplay) {
            failNextDisplay = false;
            post(listener -> listener.onAdDisplayFailed(ad, new MaxError(-23, "Display failed")));
            return;
        }
        post(listener -> listener.onAdDisplayed(ad));
        if (clickOnShow) {
            post(listener -> listener.onAdClicked(ad));
        }
        if (reward != null) {
            post(listener -> ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward));
        }
        post(listener -> listener.onAdHidden(ad));
    }

    // A destroyed ad is not ready and answers nothing more.
    public void destroy() {
        mListener = null;
        mReady = false;
    }

    private void post(Consumer<MaxAdListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                event.accept(mListener);
            }
        });
    }
}
