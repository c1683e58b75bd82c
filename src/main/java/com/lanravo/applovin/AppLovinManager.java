/*
 * Holds, in static fields, the AppLovin SDK and the single interstitial ad that both listener
 * classes read and clear. The SDK is created lazily from the key stored in preferences,
 * initialized at most once, and then configured so that clicks are forwarded. For on-demand
 * interstitials, showInterstitialForAdUnit tracks the start, builds an AppLovinEventsDelegate,
 * shows a progress modal, loads the ad on the UI thread and arms the delegate's timeout. Listener
 * paths end with onDestroy, which destroys and clears interstitialAd. Rewarded video is handed to
 * an AppLovinRewardedDelegate kept in rewardedDelegate.
 */
package com.lanravo.applovin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.react.bridge.Callback;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinManager {


  /**
   * Created on the first call to getAppLovinSdkInstance that finds a key, and reused after that.
   */
  private static AppLovinSdk appLovinSdk;
  /**
   * Replaced by each createInterstitialAd call and set to null by onDestroy. The listener classes
   * read it directly.
   */
  public static MaxInterstitialAd interstitialAd;
  public static MaxRewardedAd rewardedAd;
  /**
   * Set to true by the preload listener when its ad is ready, and set to false again once that ad
   * is displayed or fails to display.
   */
  public static Boolean readyToDisplayAds = false;
  private static LanravoPreferences lanravoPrefs;
  private static LanravoReactNativeController reactNativeController;

  private static AppLovinRewardedDelegate rewardedDelegate;

  private static final String LOGS_TAG = "AdProvider";
  private static final String CLOSE_ON_FORWARD_CLICK = "close_ad_on_forwarding_click_scheme";
  private static final String FORWARD_CLICK_SCHEME = "forwarding_click_scheme";
  /**
   * Key passed to MaxAd.getAdValue by both listeners to read the URL of a forwarded click.
   */
  public static final String FORWARDED_CLICK_URL = "forwarding_clicked_url";

  /**
   * Refreshes lanravoPrefs on every call but creates the SDK only once. Returns null when no SDK
   * key is stored.
   */
  public static AppLovinSdk getAppLovinSdkInstance(Context context) {
    lanravoPrefs = LanravoPreferences.instance(context);
    if (lanravoPrefs != null && lanravoPrefs.getAppLovinSdkKey() != null) {
      if (appLovinSdk == null) {
        // The SDK is built with the key read at this moment. Because the instance is cached, a key
        // stored later is not used.
        appLovinSdk = AppLovinSdk.getInstance(lanravoPrefs.getAppLovinSdkKey(), new AppLovinSdkSettings(context), context);
        appLovinSdk.setMediationProvider("max");
      }
      return appLovinSdk;
    } else {
      ContraUtils.log(LOGS_TAG, "d", "AppLovin: Can not get AppLovin SDK Instance. SDK key is missing");
    }
    return null;
  }

  /**
   * The controller is stored even when no SDK is available. The forwarding-click settings are
   * applied only after initialization completes, so clicks forward with the "lanravo" scheme and
   * close the ad.
   */
  public static void initializeAppLovinIfNeeded(final Context context, LanravoReactNativeController reactNativeController) {
    AppLovinManager.reactNativeController = reactNativeController;

    final AppLovinSdk sdk = getAppLovinSdkInstance(context);
    // An SDK that is already initialized is skipped, so the settings below are applied only by the
    // first initialization.
    if (sdk != null && !sdk.isInitialized()) {
      AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
        @Override
        public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
          AppLovinSdkSettings settings = sdk.getSettings();
          settings.setExtraParameter(FORWARD_CLICK_SCHEME, "lanravo");
          settings.setExtraParameter(CLOSE_ON_FORWARD_CLICK, "true");
          ContraUtils.log(LOGS_TAG, "d", "AppLovin Initialized");
        }
      });
    }
  }

  /**
   * Returns a one-entry map whose "result" value is a JSON string, and null or empty ids are left
   * out. For example, (null, "abc") gives {result={"adUnitId":"abc"}}, and two empty ids give
   * {result={}}.
   */
  public static Map<String, String> getAWSEventAttributesAdUnit(String creativeId, String adUnitId) {
    Map<String, String> attributesMap = new HashMap<>();
    JSONObject resultObject = new JSONObject();
    try {
      if (creativeId != null && creativeId.length() > 0) {
        resultObject.put("creativeId", creativeId);
      }
      if (adUnitId != null && adUnitId.length() > 0) {
        resultObject.put("adUnitId", adUnitId);
      }
    } catch (JSONException exception) {
      exception.printStackTrace();
    }
    attributesMap.put("result", resultObject.toString());
    ContraUtils.log(LOGS_TAG, "d", String.format("Getting AWS attributes for event, %s", attributesMap.toString()));
    return attributesMap;
  }

  /**
   * lanravoPrefs is assigned only by getAppLovinSdkInstance or createInterstitialAd, so one of them
   * must have run before this.
   */
  public static void showInterstitialForAdUnit(final String adUnitId, final Callback callback, final HomeActivity homeActivity) {
    final Map<String, String> awsAttributes = AppLovinManager.getAWSEventAttributesAdUnit(null, adUnitId);

    // lanravoPrefs must already be set here. Without a key, the request fails at once with false,
    // and no modal or timer is used.
    if (lanravoPrefs.getAppLovinSdkKey() != null) {
      initializeAppLovinIfNeeded(homeActivity, reactNativeController);
      LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_AD_BEGIN_LOAD", awsAttributes, null);
      final AppLovinEventsDelegate appLovinDelegate = new AppLovinEventsDelegate(homeActivity, adUnitId);
      // The callback is attached before the load starts so that any early listener event can
      // answer it.
      appLovinDelegate.callback = callback;
      // The modal is shown before loading because every listener path dismisses it.
      ProgressModalDialog.show(homeActivity.getSupportFragmentManager());
      createInterstitialAd(appLovinDelegate, homeActivity, adUnitId);
      // The timer is armed after the load is posted. If the ad is already ready within 7000 ms,
      // the delegate turns the timer into a no-op.
      appLovinDelegate.setLoadingTimeOut(adUnitId);
    } else {
      ContraUtils.log(LOGS_TAG, "d", "AppLovin: Can not show Interstitial for ad unit. SDK key is missing.");
      LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INSTANT_INTERSTITIAL_AD_LOAD_FAILED", awsAttributes, null);
      callback.invoke(false);
    }
  }

  public static void createInterstitialAd(final MaxAdListener delegate, final FragmentActivity activity, final String adUnit) {
    try {
      // The SDK objects are created and loaded on the UI thread. If the caller is already on that
      // thread, the Runnable runs immediately.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          lanravoPrefs = LanravoPreferences.instance(activity);
          final AppLovinSdk sdk = getAppLovinSdkInstance(activity);
          if (sdk != null) {
            // Replaces the shared reference, so from now on listener callbacks that read
            // AppLovinManager.interstitialAd see this ad.
            interstitialAd = new MaxInterstitialAd(adUnit, sdk, activity);
            interstitialAd.setListener(delegate);
            interstitialAd.loadAd();
          } else {
            ContraUtils.log(LOGS_TAG, "d", "AppLovin: Can not create Interstitial for ad unit. SDK instance is null.");
          }
        }
      });
    } catch (Exception exception) {
      ContraUtils.log(LOGS_TAG, "e", exception, activity.getResources().getString(R.string.skz_applovin_initialization));
    }
  }

  /**
   * A new delegate is built for every load. Unlike the interstitial events, the tracking map holds
   * the plain ad unit id and not JSON.
   */
  public static void loadRewardedVideoAd(HomeActivity context, String rewardedAdUnitId) {
    Map<String, String> rewardedVideoLoadInfo = new HashMap<String, String>();
    rewardedVideoLoadInfo.put("result", rewardedAdUnitId);
    rewardedDelegate = null;
    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_REWARDED_VIDEO_BEGIN_LOAD", rewardedVideoLoadInfo, null);
    rewardedDelegate = new AppLovinRewardedDelegate(context, reactNativeController);
    rewardedDelegate.beginLoadingRewardedVideoForAdUnit();
  }

  public static void cancelRewardedVideoAd() {
  }

  /**
   * The HomeActivity intent is not started here. It only carries the URL as data to the deep-link
   * utility.
   */
  public static void fireLanravoDeeplinkIntent(Context activity, String url) {
    Intent intent = new Intent(activity, HomeActivity.class);
    intent.setData(Uri.parse(url));
    LanravoApplicationDelegate.getDeepLinkUtil().processDeepLinkIntent(intent);
  }

  /**
   * Requires an earlier call to loadRewardedVideoAd, because rewardedDelegate is null until then.
   * If the ad is not ready, the delegate's failure handling gets the source.
   */
  public static void displayRewardedVideoAd(String source) {
    if (rewardedDelegate.rewardedAd.isReady()) {
      rewardedDelegate.rewardedAd.showAd();
    } else {
      rewardedDelegate.handleFailLoadingRewardedVideo(source);
    }
  }

  /**
   * A second call does nothing, because the reference is already null.
   */
  public static void onDestroy() {
    if (interstitialAd != null) {
      interstitialAd.destroy();
      interstitialAd = null;
    }
  }

  /**
   * Requires a stored SDK key, since getAppLovinSdkInstance returns null without one.
   */
  public static void showAppLovinDebug(Context context) {
    getAppLovinSdkInstance(context).showMediationDebugger();
  }
}
