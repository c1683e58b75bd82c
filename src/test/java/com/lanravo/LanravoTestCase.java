/*
 * Sets up each Robolectric test to run the SDK inside a host game. Before every test it clears
 * mutable static state, starts a fresh game server and writes manifest metadata that points the
 * SDK at that server. It also grants storage and notification permissions and builds a Host that
 * adds every shown screen to a shared list. After the test the server is stopped. Subclasses
 * launch through startGame or launchToHome, then inspect the server's request log with requests
 * and the React context's events with emittedEvents.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.applovin.mediation.ads.StandInAd;
import com.applovin.sdk.AppLovinSdk;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.applovin.AppLovinManager;
import com.lanravo.context.LanravoContext;
import com.lanravo.sync.YojimboSyncBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import host.Host;

/**
 * A host game under Robolectric, with the game server stand-in on this machine and the server
 * setting on a name that ends in .lanravo.com, so that the interceptor runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LanravoTestCase {

    /**
     * Empty activity that plays the host game's part; the launch, score and sync calls receive it
     * as their activity.
     */
    public static class GameActivity extends Activity {
    }

    protected GameServer server;
    protected Host host;
    /**
     * Host fills this through screens::add; JUnit builds a new test instance per test, so it
     * always starts empty.
     */
    protected final List<String> screens = new ArrayList<>();

    @Before
    public void setUpGame() throws Exception {
        // Robolectric keeps static state from one test to the next.
        for (Class<?> type : new Class<?>[]{LanravoControlCenter.class, LoadingActivity.class, HomeActivity.class,
                AppDisabledActivity.class, AppLovinManager.class, LanravoContext.class}) {
            // Only static, non-final fields are reset, so constants keep their values while cached
            // singletons and flags go back to their defaults.
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    // A primitive boolean cannot take null, so both boolean kinds get FALSE and
                    // every other reset field gets null.
                    boolean flag = field.getType() == boolean.class || field.getType() == Boolean.class;
                    field.set(null, flag ? Boolean.FALSE : null);
                }
            }
        }
        StandInAd.reset();
        AppLovinSdk.reset();
        YojimboSyncBridge.reset();
        // The server must exist before setHostSettings, which builds the server URL from it.
        server = new GameServer().start();
        // Default settings are game id "4242" with Unity off; a test can call this again to change
        // them before launching.
        setHostSettings("4242", false);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        host = new Host(screens::add);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setHostSettings(String gameId, boolean unity) {
        Bundle metaData = new Bundle();
        metaData.putString("com.lanravo.GAME_ID", gameId);
        // The URL is built from the api.lanravo.com name, so requests go to the local server while
        // keeping a lanravo.com host name.
        metaData.putString("com.lanravo.SERVER_URL", server.url("api.lanravo.com"));
        metaData.putBoolean("com.lanravo.IS_UNITY", unity);
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = metaData;
    }

    protected GameActivity startGame(Intent intent) {
        return host.start(GameActivity.class, intent);
    }

    /**
     * The game launches Lanravo; the loading screen's chain runs until the home shows.
     */
    protected HomeActivity launchToHome() {
        Lanravo.launch(startGame(new Intent()));
        // Pumps for up to 30000 ms until a HomeActivity is shown.
        return host.waitFor(HomeActivity.class, 30000);
    }

    protected long requests(String pathPart) {
        // Counts log entries by substring. A trailing space or a status code in the pattern
        // narrows the match: "POST /v1/matches/m1/scores 200" counts only the posts answered with
        // 200.
        return server.requests().stream().filter(request -> request.contains(pathPart)).count();
    }

    protected List<String> emittedEvents() {
        return LanravoApplicationDelegate.getComponent().reactController().getReactInstanceManager()
                .getCurrentReactContext().getEmittedEvents();
    }
}
