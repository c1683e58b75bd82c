/*
 * Robolectric tests of how a link opened through DeepLinkDispatcherActivity reaches the React app
 * in different app states: no home screen, a live home, a running loading screen, a host game with
 * its own launcher, and a match in progress. Each test counts emitted events by their exact
 * "name|payload" text, along with the started screens the base class records, so a link delivered
 * twice or a screen started twice fails the check.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeepLinkTest extends LanravoTestCase {
    private static final String LINK = "lanravo://tournament/7";

    private DeepLinkDispatcherActivity dispatch(Intent intent) {
        DeepLinkDispatcherActivity dispatcher = host.start(DeepLinkDispatcherActivity.class, intent);
        // The dispatcher must finish within the same start call, whatever it routes the link to.
        assertTrue(dispatcher.isFinishing());
        return dispatcher;
    }

    private Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private LanravoUserPreferences userPrefs() {
        return LanravoUserPreferences.instance(RuntimeEnvironment.getApplication());
    }

    // A first launch stores a user; then the home and loading screens are gone, as after finish().
    private void launchOnceAndClose() {
        HomeActivity home = launchToHome();
        home.finish();
        // Finishing alone does not run onDestroy here, so both screens are destroyed by hand to
        // clear the instances their static getters return.
        for (Activity activity : new Activity[]{home, LoadingActivity.getInstance()}) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        assertNull(HomeActivity.getHomeActivity());
        assertNull(LoadingActivity.getInstance());
        assertNotNull(userPrefs().getUser());
    }

    private long count(String event) {
        return emittedEvents().stream().filter(event::equals).count();
    }

    @Test
    public void aLinkWithNoHomeEndsProcessedByTheHome() {
        Intent view = link(LINK);
        // The manifest must route a VIEW of this scheme to the dispatcher, or starting it directly
        // would not match a real launch.
        assertEquals(DeepLinkDispatcherActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        dispatch(view);

        // With no home, the link is held while the app sets up and is emitted once the home
        // exists.
        assertNotNull(host.waitFor(HomeActivity.class, 30000));
        assertEquals(1, count("DeepLink|" + LINK));
    }

    @Test
    public void withTheHomeOpenLinksGoToTheAppOnceTheTutorialIsSeenOrWithSkipFtue() {
        launchToHome();
        dispatch(link(LINK));
        // Before the tutorial has been seen, a plain link emits nothing.
        assertEquals(0, count("DeepLink|" + LINK));

        String skip = LINK + "?skipFTUE=YES";
        dispatch(link(skip));
        // skipFTUE=YES lets the link through right away and also stores YES in the preferences.
        assertEquals(1, count("DeepLink|" + skip));
        assertEquals("YES", LanravoPreferences.instance(RuntimeEnvironment.getApplication()).getSkipFTUE());

        userPrefs().setSeenMatchStreamTutorial(true);
        dispatch(link(LINK));
        assertEquals(1, count("DeepLink|" + LINK));
        // The live home was reused throughout: only the first launch started a loading screen.
        assertEquals(1, screens.stream().filter("screen: LoadingActivity"::equals).count());
    }

    @Test
    public void theExtraLinkSetsTheHostOnceTheTutorialIsSeenAndMopubEndsTheAd() {
        Intent intent = new Intent().putExtra(DeepLinkDispatcherActivity.EXTRA_DEEP_LINK, "lanravo://store/x")
                .putExtra(DeepLinkDispatcherActivity.FROM_MOPUB, false);
        dispatch(intent);
        // Before the tutorial has been seen the extra link sets no host, yet the ad display is
        // still told to end, with a null payload.
        assertNull(LanravoApplicationDelegate.getDeepLinkUtil().pendingDeepLinkHost);
        assertEquals(1, count("LanravoTerminateAdDisplay|null"));

        userPrefs().setSeenMatchStreamTutorial(true);
        dispatch(intent);
        assertEquals("store", LanravoApplicationDelegate.getDeepLinkUtil().pendingDeepLinkHost);

        launchToHome();
        assertTrue(count("DeepLinkHost|store") == 1);
        // The home emits the parked host once and then clears it.
        assertNull(LanravoApplicationDelegate.getDeepLinkUtil().pendingDeepLinkHost);
    }

    @Test
    public void withNoHomeTheLinkWaitsForARunningLoadingScreen() {
        launchOnceAndClose();
        host.start(LoadingActivity.class, new Intent());
        dispatch(link(LINK));
        // The two loading screens are the first launch's and the one started here, so the
        // dispatcher started none and left the link to the running one.
        assertEquals(2, screens.stream().filter("screen: LoadingActivity"::equals).count());

        assertNotNull(host.waitFor(HomeActivity.class, 30000));
        assertEquals(1, count("DeepLink|" + LINK));
    }

    @Test
    public void aUnityGameStartsItsLauncherWhichLaunchesLanravoToTheWaitingLink() {
        launchOnceAndClose();
        // GameActivity is then registered as the package's MAIN launcher activity, so the
        // dispatcher has a game launch intent to resolve.
        setHostSettings("4242", true);
        ComponentName game = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, filter);
        int before = screens.size();

        dispatch(link(LINK));
        host.pump(200);
        GameActivity launcher = host.find(GameActivity.class);
        // The game is started with the pending-link flag instead of a loading screen.
        assertTrue(launcher.getIntent().getBooleanExtra("com.lanravo.sdk.PENDING_DEEPLINK_INTENT_EXTRA", false));
        assertFalse(screens.subList(before, screens.size()).contains("screen: LoadingActivity"));

        // The game's own launch then carries the waiting link through to the home.
        Lanravo.launch(launcher);
        assertNotNull(host.waitFor(HomeActivity.class, 30000));
        assertEquals(1, count("DeepLink|" + LINK));
    }

    @Test
    public void aMatchInProgressWithNoHomeLeavesTheLinkAlone() {
        launchOnceAndClose();
        LanravoContext.setCurrentMatch(new Match("m1", false, false));
        int before = screens.size();

        dispatch(link(LINK));
        host.pump(300);
        // With a match running and no home, the link is neither parked nor routed on, and only one
        // screen entry is added.
        assertNull(LanravoApplicationDelegate.getDeepLinkUtil().pendingDeepLinkIntent);
        assertEquals(before + 1, screens.size());
    }
}
