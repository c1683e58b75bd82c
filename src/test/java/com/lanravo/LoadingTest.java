package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.lanravo.activity.LoadingActivity;

import org.junit.Test;

public class LoadingTest extends LanravoTestCase {

    @Test
    public void theLoadingScreenShowsItsProgressBar() {
        LoadingActivity loading = host.start(LoadingActivity.class, new Intent());
        ProgressBar bar = loading.findViewById(R.id.loading_progress_bar);
        assertNotNull(bar);
        assertEquals(android.view.View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void launchRunsTheChainAndEndsOnTheHome() {
        LanravoControlCenter.create(org.robolectric.RuntimeEnvironment.getApplication());
        int[] fired = new int[1];
        LanravoControlCenter.get().addRequirementsListener(() -> fired[0]++);

        assertNotNull(launchToHome());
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
        server.respondAlways("/ota/theme.json", 500, null);

        assertNotNull(launchToHome());
        assertEquals(4, requests("GET /ota/theme.json"));
        assertTrue(requests("GET /ota/index.android.bundle") > 0);
    }

    @Test
    public void theFtueBypassSkipsTheDownloads() {
        server.respondAlways("/v1/settings", 200, "[{\"name\":\"bypass_startup_downloads_for_ftue\",\"value\":\"true\"},"
                + "{\"name\":\"ota_load_bundle_enabled\",\"value\":\"true\"},{\"name\":\"ota_load_theme_enabled\",\"value\":\"true\"}]");

        assertNotNull(launchToHome());
        assertEquals(0, requests("/ota/"));
        assertTrue(requests("GET /v1/ads/units") > 0);
    }

    @Test
    public void aLoggedInUserIsNotCreatedAgain() {
        launchToHome().finish();
        host.pump(100);

        assertNotNull(launchToHome());
        assertEquals(1, requests("POST /v1/users "));
        assertEquals(2, requests("GET /v1/ota/config"));
    }
}
