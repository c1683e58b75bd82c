/*
 * Checks the launch chain from the game to the home screen. It verifies which server calls the
 * loading steps make and that a failing download is retried and then skipped. It also checks that
 * a settings flag skips the downloads, that a returning user is not created again, and that the
 * SSO welcome screen comes before the home when an account exists.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoadingTest extends LanravoTestCase {

    @Test
    public void launchRunsTheChainAndEndsOnTheHome() {
        // The control center is created before the launch so the listener is already attached when
        // the settings arrive.
        LanravoControlCenter.create(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda add to the count. One call with requirements and
        // loading tips both present gives 1. Any other call adds 100, and a second good call gives
        // 2, so the check below fails on either.
        int[] fired = new int[1];
        // a listener is told once the settings are stored
        LanravoControlCenter.get().addRequirementsListener(() -> fired[0] += LanravoControlCenter.get().hasLaunchRequirements()
                && LanravoPreferences.instance(RuntimeEnvironment.getApplication()).isLoadingTipsEnabled() ? 1 : 100);

        assertNotNull(launchToHome());
        // Each call must appear at least once. The space after "/v1/users" keeps longer paths
        // under /v1/users/ from counting.
        for (String call : new String[]{"GET /v1/settings", "POST /v1/users ", "/checkin", "GET /v1/ota/config",
                "GET /ota/theme.json", "GET /ota/index.android.bundle", "GET /ota/prefetch.json", "GET /ota/images/",
                "GET /v1/ads/units"}) {
            assertTrue(call, requests(call) > 0);
        }
        assertEquals(1, fired[0]);
        assertTrue(LanravoControlCenter.get().hasLaunchRequirements());
    }

    @Test
    public void aFailingDownloadIsRetriedThreeTimesThenSkipped() {
        // The theme answers 500 on every try.
        server.respondAlways("/ota/theme.json", 500, null);

        assertNotNull(launchToHome());
        // 4 is the first try plus three retries. The later bundle request shows that the chain
        // carried on without the theme.
        assertEquals(4, requests("GET /ota/theme.json"));
        assertTrue(requests("GET /ota/index.android.bundle") > 0);
    }

    @Test
    public void theFtueBypassSkipsTheDownloads() {
        // The bypass flag wins over the enabled bundle and theme flags: no /ota/ request is made,
        // while the ad units are still fetched.
        server.respondAlways("/v1/settings", 200, "[{\"name\":\"bypass_startup_downloads_for_ftue\",\"value\":\"true\"},"
                + "{\"name\":\"ota_load_bundle_enabled\",\"value\":\"true\"},{\"name\":\"ota_load_theme_enabled\",\"value\":\"true\"}]");

        assertNotNull(launchToHome());
        assertEquals(0, requests("/ota/"));
        assertTrue(requests("GET /v1/ads/units") > 0);
    }

    @Test
    public void aLoggedInUserIsNotCreatedAgain() {
        launchToHome().finish();
        // Pumping lets the finished home close before the second launch starts.
        host.pump(100);

        assertNotNull(launchToHome());
        // Over two launches the user is posted once while the OTA config is fetched on each
        // launch.
        assertEquals(1, requests("POST /v1/users "));
        assertEquals(2, requests("GET /v1/ota/config"));
    }

    @Test
    public void theSsoWelcomeComesFirstAndItsResultGoesOnToTheHome() {
        // An account of type com.lanravo.account on the device makes the chain open the welcome
        // screen before the home.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player", "com.lanravo.account"));
        Lanravo.launch(startGame(new Intent()));

        WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 30000);
        LoadingActivity loading = LoadingActivity.getInstance();
        // The loading screen stays open beneath the welcome screen, waiting for its result.
        assertFalse(loading.isFinishing());
        welcome.findViewById(R.id.message_button).performClick();
        assertTrue(LanravoUserPreferences.instance(welcome).hasSeenFTUESSO());
        assertTrue(welcome.isFinishing());

        // The welcome result is delivered by hand as FAILED_SSO with RESULT_CANCELED; the chain
        // still goes on to the home within 10000 ms.
        shadowOf(loading).callOnActivityResult(WelcomeActivity.FAILED_SSO, Activity.RESULT_CANCELED, null);
        assertNotNull(host.waitFor(HomeActivity.class, 10000));
    }
}
