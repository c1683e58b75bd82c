/*
 * Robolectric tests for AppLovinManager's ad flows: an instant interstitial shown behind a
 * progress modal, a preloaded interstitial shown through AppLovinPreloadInterstitialDelegate, and
 * a rewarded video. StandInAd's static flags choose how the next ad behaves: failing to load or to
 * display, never becoming ready, clicking on show, or forwarding a click URL. Every interstitial
 * path must answer its Callback exactly once, which each test checks by comparing the collected
 * answers with a one-item list, and must leave no modal and no interstitialAd behind.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.applovin.mediation.ads.StandInAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.react.bridge.Callback;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.applovin.AppLovinManager;
import com.lanravo.applovin.AppLovinPreloadInterstitialDelegate;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AdsTest extends LanravoTestCase {
    private static final String UNIT = "standin-interstitial-1";

    private final List<Object> mAnswers = new ArrayList<>();
    /**
     * Records only the first argument of each call, so a second answer shows up as a second list
     * item and breaks the equality checks.
     */
    private final Callback mCallback = args -> mAnswers.add(args[0]);

    /**
     * The progress modal is found by its fragment tag; null means it was never added or has
     * already been removed.
     */
    private boolean modalShown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog") != null;
    }

    /**
     * Waits until the callback has answered at least once, with a limit of 2000.
     */
    private void pumpUntilAnswered() {
        host.pumpUntil(() -> !mAnswers.isEmpty(), 2000);
    }

    @Test
    public void anInstantInterstitialAnswersTrueOnceHidden() {
        HomeActivity home = launchToHome();
        StandInAd.forwardedClickUrl = "lanravo://tournaments/3";
        AppLovinManager.showInterstitialForAdUnit(UNIT, mCallback, home);
        // Fragment commits are queued, so the pending transaction is run now to be able to check
        // the modal right after the call.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(modalShown(home));

        pumpUntilAnswered();
        // A short extra pump lets the hiding and cleanup that follow the answer run before the
        // state checks.
        host.pump(50);
        assertEquals(List.of(true), mAnswers);
        assertFalse(modalShown(home));
        assertNull(AppLovinManager.interstitialAd);
        // The click URL forwarded by the ad reaches the app as a DeepLink event.
        assertTrue(emittedEvents().contains("DeepLink|lanravo://tournaments/3"));
        // The SDK must be set to forward clicks on the app's own scheme and to close the ad when
        // such a click happens.
        AppLovinSdkSettings settings = AppLovinSdk.getInstance("standin-sdk-key", null, home).getSettings();
        assertEquals("lanravo", settings.getExtraParameter("forwarding_click_scheme"));
        assertEquals("true", settings.getExtraParameter("close_ad_on_forwarding_click_scheme"));
    }

    @Test
    public void failuresAndTimeoutsAnswerFalseOnce() {
        HomeActivity home = launchToHome();
        // Each pass sets exactly one flag, so the pass labelled "display" loads normally and fails
        // only on show.
        for (String lever : new String[]{"load", "display", "never ready"}) {
            mAnswers.clear();
            StandInAd.failNextLoad = lever.equals("load");
            StandInAd.failNextDisplay = lever.equals("display");
            StandInAd.loadsNeverReady = lever.equals("never ready");
            AppLovinManager.showInterstitialForAdUnit(UNIT, mCallback, home);
            host.pump(100);
            // After 100, only the never-ready ad is still waiting and so keeps the modal up; the
            // two failures have already taken it down.
            assertEquals(lever, lever.equals("never ready"), modalShown(home));
            // Advancing the main looper by eight seconds lets any timeout fire, which is how the
            // never-ready pass gets its answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            host.pump(50);
            assertEquals(lever, List.of(false), mAnswers);
            assertFalse(lever, modalShown(home));
            assertNull(lever, AppLovinManager.interstitialAd);
            // the failure is tracked once: a load failure's timer stays quiet
            assertEquals(lever, 1, ShadowLog.getLogsForTag("CognitoTrackManager").stream()
                    .filter(log -> log.msg.contains("INSTANT_INTERSTITIAL_AD_LOAD_FAILED")).count());
            // Clearing the log keeps the once-only count separate for each pass.
            ShadowLog.clear();
        }

        mAnswers.clear();
        // With no ad units stored, the call answers false at once, without any pumping, and never
        // shows the modal.
        LanravoPreferences.instance(home).updateAdUnits(new AppLovinAdUnits[0]);
        AppLovinManager.showInterstitialForAdUnit(UNIT, mCallback, home);
        assertEquals(List.of(false), mAnswers);
        assertFalse(modalShown(home));
    }

    /** The home's app preloads an interstitial on the screen, then asks to display it. */
    private void preloadAndDisplay(HomeActivity screen) {
        // Answers from earlier phases are dropped so that each phase checks its own single answer.
        mAnswers.clear();
        AppLovinPreloadInterstitialDelegate delegate = new AppLovinPreloadInterstitialDelegate(screen, UNIT);
        AppLovinManager.createInterstitialAd(delegate, screen, UNIT);
        // Pumping lets the load complete before the display is asked for.
        host.pump(50);
        delegate.displayInterstitialIfLoaded(mCallback);
    }

    @Test
    public void aPreloadedInterstitialShowsWhenReadyAndForwardsItsClick() {
        HomeActivity home = launchToHome();
        StandInAd.forwardedClickUrl = "lanravo://tournaments/7";
        StandInAd.clickOnShow = true;
        LanravoModule.getInstance().setUserDidDeepLink(false);
        AppLovinPreloadInterstitialDelegate delegate = new AppLovinPreloadInterstitialDelegate(home, UNIT);
        AppLovinManager.createInterstitialAd(delegate, home, UNIT);
        host.pump(50);
        // readyToDisplayAds becomes true once the preloaded ad has loaded.
        assertTrue(AppLovinManager.readyToDisplayAds);

        delegate.displayInterstitialIfLoaded(mCallback);
        pumpUntilAnswered();
        // The longer pump covers the steps that run after the answer, such as finishing the
        // hosting screen.
        host.pump(600);
        assertEquals(List.of(true), mAnswers);
        assertFalse(AppLovinManager.readyToDisplayAds);
        assertTrue(emittedEvents().contains("DeepLink|lanravo://tournaments/7"));
        // A forwarded click also marks the user as having deep-linked.
        assertTrue(LanravoModule.getInstance().getUserDidDeepLink());
        assertFalse(home.isFinishing());

        // A hosting screen that is no longer the home is finished after the ad.
        HomeActivity older = home;
        // Starting a second HomeActivity means the first one is no longer the home, which is the
        // case the next phase checks.
        assertNotNull(host.start(HomeActivity.class, new Intent()));
        preloadAndDisplay(older);
        pumpUntilAnswered();
        host.pump(600);
        assertEquals(List.of(true), mAnswers);
        assertTrue(older.isFinishing());

        // an ad that fails to display answers false and is let go
        StandInAd.failNextDisplay = true;
        preloadAndDisplay(home);
        pumpUntilAnswered();
        assertEquals(List.of(false), mAnswers);
        // A display failure clears both the ready flag and the ad, so nothing stale can be shown
        // later.
        assertFalse(AppLovinManager.readyToDisplayAds);
        assertNull(AppLovinManager.interstitialAd);

        StandInAd.loadsNeverReady = true;
        preloadAndDisplay(home);
        // A load that never becomes ready answers false before any pumping takes place.
        assertEquals(List.of(false), mAnswers);
    }

    @Test
    public void aRewardedVideoReachesTheAppAndAFailureIsHandled() {
        HomeActivity home = launchToHome();
        AppLovinManager.loadRewardedVideoAd(home, "standin-rewarded-1");
        host.pump(50);
        AppLovinManager.displayRewardedVideoAd("store");
        host.pump(100);
        // The events carry JSON payloads, so the unit id is matched as a quoted key-value pair.
        String unit = "\"adUnitId\":\"standin-rewarded-1\"";
        List<String> events = emittedEvents();
        assertTrue(events.stream().anyMatch(e -> e.startsWith("RewardedVideoRewarded|") && e.contains(unit)));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("RewardedVideoClosed|") && e.contains(unit)));

        // The first display used up the ad, so a second display with nothing loaded reports a
        // failure that names its placement.
        AppLovinManager.displayRewardedVideoAd("store");
        assertTrue(emittedEvents().stream().anyMatch(e -> e.startsWith("RewardedVideoFailed|") && e.contains("store")));

        AppLovinManager.showAppLovinDebug(home);
        assertTrue(AppLovinSdk.mediationDebuggerShown);
    }
}
