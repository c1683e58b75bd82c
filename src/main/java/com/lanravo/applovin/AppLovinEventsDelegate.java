/*
 * Reports the outcome of one on-demand interstitial request to a React Native callback.
 * AppLovinManager.showInterstitialForAdUnit creates this listener, shows a progress modal, starts
 * the load and then arms a 7-second timer, while the SDK calls the listener methods. A load
 * failure, a display failure, the ad being hidden or the timer firing each answers the callback
 * through callbackWithValue, which answers it at most once, and each of them destroys the shared
 * AppLovinManager.interstitialAd. adShouldTimeOut starts true and turns false once a ready ad is
 * shown or the load fails, which silences the timer.
 */
package com.lanravo.applovin;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.react.bridge.Callback;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ContraUtils;

import java.util.Map;

public class AppLovinEventsDelegate implements MaxAdListener {

	/**
	 * Assigned by the caller after construction. It receives true once the ad has been shown and
	 * closed, and false on failure or timeout.
	 */
	public Callback callback;
	public FragmentActivity activity;
	public String adUnitId;
	/**
	 * Read only by the delayed Runnable from setLoadingTimeOut. While it stays true, the timer
	 * treats the request as failed.
	 */
	private Boolean adShouldTimeOut = true;
	/**
	 * Both the timer and an SDK event can end the same request, so this flag keeps the callback
	 * from being invoked twice.
	 */
	private Boolean callbackInvoked = false;
	/**
	 * In milliseconds, passed to Handler.postDelayed.
	 */
	private static final int PROGRESS_MODAL_TIMEOUT = 7000;
	private static String LOGS_TAG = "AdProvider";

	public AppLovinEventsDelegate(FragmentActivity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	private void callbackWithValue(Callback callback, Boolean value) {
		if (callback != null && !callbackInvoked) {
			callback.invoke(value);
			callbackInvoked = true;
		}
	}

	@Override
	public void onAdLoaded(MaxAd ad) {
		// Reads the shared static ad. If a timeout or failure has already cleared it through
		// onDestroy, a late load is ignored here.
		MaxInterstitialAd interstitialAd = AppLovinManager.interstitialAd;
		if (interstitialAd == null) {
			return;
		}
		// When the loaded ad is not ready, adShouldTimeOut stays true and the timer still ends the
		// request after 7000 ms.
		adShouldTimeOut = !interstitialAd.isReady();
		if (!adShouldTimeOut) {
			Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
			LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_AD_LOAD_SUCCEEDED", awsAttributes, null);
			// The modal is dismissed before showAd so that it does not stay over the interstitial.
			ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
			ContraUtils.log(LOGS_TAG, "d", "AppLovin ad unit loaded");
			AppLovinManager.interstitialAd.showAd();
		}
	}

	@Override
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(null, this.adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_AD_LOAD_FAILED", awsAttributes, null);
		// Clearing activity makes the timer skip its own dismiss, because that path checks
		// activity for null.
		activity = null;
		// The request has failed, so its timeout must not report it again or destroy a newer ad.
		adShouldTimeOut = false;
		ContraUtils.log(LOGS_TAG, "d", String.format("AppLovinEventsDelegate: native, appLovin failed to load %s", error.toString()));
		callbackWithValue(callback, false);
		AppLovinManager.onDestroy();
	}

	@Override
	public void onAdDisplayed(MaxAd ad) {
	}

	@Override
	public void onAdHidden(MaxAd ad) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_EXIT", awsAttributes, null);
		// A forwarded click leaves its URL in the ad's values. That URL is routed through the
		// app's deep-link handling after the ad closes.
		String deeplink = ad.getAdValue(AppLovinManager.FORWARDED_CLICK_URL);
		if (deeplink != null) {
			AppLovinManager.fireLanravoDeeplinkIntent(activity, deeplink);
		}
		// True here means the ad was displayed and then closed by the user.
		callbackWithValue(callback, true);
		AppLovinManager.onDestroy();
	}

	@Override
	public void onAdClicked(MaxAd ad) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_CLICK", awsAttributes, null);
	}

	@Override
	public void onAdDisplayFailed(MaxAd ad, MaxError error) {
		Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(ad.getCreativeId(), adUnitId);
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_AD_LOAD_FAILED", awsAttributes, null);
		ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
		activity = null;
		ContraUtils.log(LOGS_TAG, "d", String.format("AppLovinEventsDelegate: native, appLovin failed to load %s", error.toString()));
		callbackWithValue(callback, false);
		AppLovinManager.onDestroy();
	}

	/**
	 * new Handler() binds to the looper of the calling thread, so the Runnable runs on that
	 * thread. The lookup inside uses the field this.adUnitId.
	 */
	public void setLoadingTimeOut(String adUnitId) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// For example, if no ready ad arrives within 7000 ms, the flag is still true, so
				// the request is tracked as failed, the callback gets false and the shared ad is
				// destroyed.
				if (adShouldTimeOut) {
					Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(null, AppLovinEventsDelegate.this.adUnitId);
					LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_AD_LOAD_FAILED", awsAttributes, null);
					if (activity != null) {
						ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
						activity = null;
					}
					ContraUtils.log(LOGS_TAG, "d", "AppLovinEventsDelegate: native, instant ad took too long to load, giving up");
					callbackWithValue(callback, false);
					AppLovinManager.onDestroy();
				}
			}
		}, PROGRESS_MODAL_TIMEOUT);
	}
}
