/*
 * Handles an interstitial that is loaded ahead of time and shown later on request. When the load
 * succeeds, AppLovinManager.readyToDisplayAds is set. displayInterstitialIfLoaded then shows the
 * shared ad and keeps the callback until onAdHidden answers true or onAdDisplayFailed answers
 * false. After a load failure or a hide, a 500 ms delayed task finishes the held activity unless
 * it is the current HomeActivity, and then drops it. Those paths also destroy the shared ad
 * through AppLovinManager.onDestroy and clear the callback after invoking it, so it is answered
 * once.
 */
package com.lanravo.applovin;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.facebook.react.bridge.Callback;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.util.ContraUtils;

import java.util.Map;

public class AppLovinPreloadInterstitialDelegate implements MaxAdListener {

	/**
	 * Activity held only to be finished or used for a deep link later. It is set to null once no
	 * longer needed.
	 */
	public HomeActivity activity;
	public Callback callback;
	public String adUnitId;

	public AppLovinPreloadInterstitialDelegate(HomeActivity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	@Override
	public void onAdLoaded(MaxAd ad) {
		// Assumes AppLovinManager.interstitialAd is still the ad that this listener was attached
		// to.
		if (AppLovinManager.interstitialAd.isReady()) {
			AppLovinManager.readyToDisplayAds = true;
			Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
			LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTERSTITIAL_AD_LOAD_SUCCEEDED", awsAttributes, null);
		}
	}

	@Override
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(null, this.adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTERSTITIAL_EXIT", awsAttributes, null);
		// After 500 ms, the held activity is finished only when it differs, by reference, from the
		// current HomeActivity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity currentActivity = activity;
				if (HomeActivity.getHomeActivity() != currentActivity && currentActivity != null) {
					currentActivity.finish();
				}
				activity = null;
			}
		}, 500);
		AppLovinManager.onDestroy();
		if (callback != null) {
			callback.invoke(true);
			callback = null;
		}
	}

	@Override
	public void onAdDisplayed(MaxAd ad) {
		// Cleared as soon as the ad is on screen. Only onAdLoaded sets it to true again.
		AppLovinManager.readyToDisplayAds = false;
	}

	@Override
	public void onAdHidden(MaxAd ad) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTERSTITIAL_EXIT", awsAttributes, null);
		// A forwarded click URL, if present, goes to the deep-link utility before the held
		// activity is closed.
		String deeplink = ad.getAdValue(AppLovinManager.FORWARDED_CLICK_URL);
		if (deeplink != null) {
			AppLovinManager.fireLanravoDeeplinkIntent(activity, deeplink);
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity currentActivity = activity;
				if (HomeActivity.getHomeActivity() != currentActivity && currentActivity != null) {
					currentActivity.finish();
				}
				activity = null;
			}
		}, 500);
		// After this call the shared ad is null, so the next preload has to create a new one.
		AppLovinManager.onDestroy();
		if (callback != null) {
			callback.invoke(true);
			callback = null;
		}
	}

	@Override
	public void onAdClicked(MaxAd ad) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTERSTITIAL_CLICK", awsAttributes, null);
		// The module instance can be null, and then the click is tracked but not recorded as a
		// deep link.
		if (LanravoModule.getInstance() != null) {
			LanravoModule.getInstance().setUserDidDeepLink(true);
		}
	}

	@Override
	public void onAdDisplayFailed(MaxAd ad, MaxError error) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTERSTITIAL_AD_LOAD_FAILED", awsAttributes, null);
		activity = null;
		ContraUtils.log(getClass().getSimpleName(), "d", String.format("AppLovin failed to load %s", error.toString()));
		// The ad was not shown: it is no longer ready, and the caller waiting in
		// displayInterstitialIfLoaded hears false.
		AppLovinManager.readyToDisplayAds = false;
		AppLovinManager.onDestroy();
		if (callback != null) {
			callback.invoke(false);
			callback = null;
		}
	}

	/**
	 * The callback is stored only when the ad is shown and is answered from onAdHidden, or with
	 * false from onAdDisplayFailed. When the ad is not ready, false is reported at once and the
	 * callback is not kept.
	 */
	public void displayInterstitialIfLoaded(Callback callback) {
		// Assumes AppLovinManager.interstitialAd is not null, which holds only between
		// createInterstitialAd and the next onDestroy.
		if (AppLovinManager.interstitialAd.isReady()) {
			AppLovinManager.interstitialAd.showAd();
			this.callback = callback;
		} else {
			// The activity reference is dropped without finishing the activity.
			activity = null;
			if (callback != null) {
				callback.invoke(false);
			}
		}
	}
}
