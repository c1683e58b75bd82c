/*
 * Listens to one rewarded ad for the home screen. beginLoadingRewardedVideoForAdUnit reads the ad
 * unit id from LanravoPreferences, creates the ad with this class as its listener, and loads it,
 * or reports a load failure when the SDK or the id is missing. Every listener call is tracked
 * through the CognitoTrackManager with the ad's creative id and the unit id. The reward, the close
 * and each failure are also emitted to the React controller as JSON carrying adUnitId.
 */
package com.lanravo.applovin;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the rewarded ad unit and reports its events: each is tracked, and the reward, the close and
 * the failures are emitted to the React app with a JSON object holding adUnitId and the details.
 */
public class AppLovinRewardedDelegate implements MaxRewardedAdListener {

    private static final String TAG = "AdProvider";

    public MaxRewardedAd rewardedAd;
    private final HomeActivity mActivity;
    private final LanravoReactNativeController mReactController;
    /**
     * Set by beginLoadingRewardedVideoForAdUnit and used in every tracked and emitted event, so
     * events before the first load carry a null unit id.
     */
    private String mAdUnitId;

    public AppLovinRewardedDelegate(HomeActivity activity, LanravoReactNativeController reactController) {
        mActivity = activity;
        mReactController = reactController;
    }

    /**
     * Without an SDK key or a rewarded ad unit the ad is created but never loads, so displaying it
     * reports a failure.
     */
    public void beginLoadingRewardedVideoForAdUnit() {
        mAdUnitId = LanravoPreferences.instance(mActivity).getRewardedAdUnitId();
        AppLovinSdk sdk = AppLovinManager.getAppLovinSdkInstance(mActivity);
        rewardedAd = new MaxRewardedAd(mAdUnitId, sdk, mActivity);
        // The listener is attached before loading starts, so callbacks from the load reach this
        // object.
        rewardedAd.setListener(this);
        // Both the SDK and the unit id must be present to load. Without them, the failure is
        // reported right away with source "load", without any call to the ad.
        if (sdk != null && mAdUnitId != null) {
            rewardedAd.loadAd();
        } else {
            ContraUtils.log(TAG, "d", "AppLovin: Can not load rewarded video. SDK or ad unit is missing.");
            handleFailLoadingRewardedVideo("load");
        }
    }

    /**
     * source: where the failure happened ("load", "display", or the placement that asked to show).
     */
    public void handleFailLoadingRewardedVideo(String source) {
        // There is no ad object here, so the tracked creative id is null, and the message is
        // always the same.
        handleFailure(null, source, "Rewarded video not ready");
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        track("LANRAVO_REWARDED_VIDEO_LOAD_SUCCEEDED", ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Load failures take the same path as display failures, with source "load" and the SDK's
        // message.
        handleFailure(null, "load", error.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        track("LANRAVO_REWARDED_VIDEO_DISPLAYED", ad);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        track("LANRAVO_REWARDED_VIDEO_CLICK", ad);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        track("LANRAVO_REWARDED_VIDEO_REWARDED", ad);
        // The amount is sent as text because emit takes only strings; a reward of 5 gives
        // "amount": "5".
        emit("RewardedVideoRewarded", "label", reward.getLabel(), "amount", String.valueOf(reward.getAmount()));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        track("LANRAVO_REWARDED_VIDEO_EXIT", ad);
        // Emitted with adUnitId as its only field.
        emit("RewardedVideoClosed");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        handleFailure(ad, "display", error.getMessage());
    }

    /**
     * Logs, tracks and emits, in that order. For a display failure with message m, the JSON holds
     * adUnitId, "source": "display" and "error": m.
     */
    private void handleFailure(MaxAd ad, String source, String message) {
        ContraUtils.log(TAG, "d", "AppLovin rewarded video failed (" + source + "): " + message);
        track("LANRAVO_REWARDED_VIDEO_FAILED", ad);
        emit("RewardedVideoFailed", "source", source, "error", message);
    }

    private void track(String event, MaxAd ad) {
        // ad is null for failures raised inside this class, in which case the creative id passed
        // is null.
        Map<String, String> attributes = AppLovinManager.getAWSEventAttributesAdUnit(ad == null ? null : ad.getCreativeId(), mAdUnitId);
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(event, attributes, null);
    }

    // keyValues: name, value, name, value...; null values are left out.
    private void emit(String event, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // adUnitId goes in first, so a pair using the same name would overwrite it.
        data.put("adUnitId", mAdUnitId);
        // Reads two entries per pass, so keyValues must hold whole pairs; an odd count would read
        // past the end.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        mReactController.emit(event, new JSONObject(data).toString());
    }
}
