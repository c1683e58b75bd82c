/*
 * Drives the SDK from a host activity under Robolectric against a local GameServer and prints what
 * happens; it asserts nothing. setUp starts the server and puts the game id and the server's URL
 * into the application's meta-data before any activity starts, and tearDown stops the server after
 * each test. launch() starts a GameActivity, calls Lanravo.launch, and pumps the Host until a
 * HomeActivity exists or 30 seconds pass, printing progress text and new requests as they change.
 * The scores test then reports three matches in turn and prints the events emitted to the React
 * context after each report.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.R;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import gameserver.GameServer;
import host.Host;

/**
 * The example: a host game whose activity calls Lanravo.launch, run under Robolectric against the
 * game server stand-in on this machine. It prints the screens, the loading progress and the
 * requests that the server answered, as they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The host game's own activity: all it does for Lanravo is launch it. */
    public static class GameActivity extends Activity {
    }

    private GameServer mServer;
    private Host mHost;
    /**
     * Index of the next server request to print. printRequests moves it forward, so every request
     * is printed once and in the order the server logged it, whether launch() or the scores test
     * asked.
     */
    private int mPrinted;

    @Before
    public void setUp() throws Exception {
        mServer = new GameServer().start();
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.lanravo.GAME_ID", "4242");
        metaData.putString("com.lanravo.SERVER_URL", mServer.url("api.lanravo.com"));
        // The settings live in the application's meta-data, so they must be in place before
        // Lanravo.launch starts any Lanravo activity.
        application.getApplicationInfo().metaData = metaData;
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        mHost = new Host(System.out::println);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void launchTwice() {
        System.out.println("== first launch: no user yet");
        launch();
        System.out.println("== second launch: the user is logged in");
        // The first home must be finished because launch() stops waiting as soon as find returns a
        // HomeActivity. A live home from the first launch would end the second wait at once.
        mHost.find(HomeActivity.class).finish();
        launch();
    }

    @Test
    public void scores() {
        System.out.println("== scores: the home's app sets each match, the game reports");
        launch();
        GameActivity game = mHost.start(GameActivity.class, new Intent());
        // This is a one-element array because the lambda below can only capture an effectively
        // final local. It counts the events printed so far.
        int[] seen = {0};
        Runnable show = () -> { // pumps until the home's app gets an event; prints requests and events
            // Waits, with a limit of 3000, for at least one event beyond those already printed. If
            // the limit is reached, it still prints whatever requests and events exist.
            mHost.pumpUntil(() -> emittedEvents().size() > seen[0], 3000);
            List<String> events = emittedEvents();
            printRequests();
            for (; seen[0] < events.size(); seen[0]++) {
                System.out.println("emitted: " + events.get(seen[0]));
            }
        };
        // The listener ignores results, so a report's effect shows only in the server's requests
        // and the emitted events.
        ReportScoreManager.ReportScoreListener listener = new ReportScoreManager.ReportScoreListener() {
            public void onReportResult(HashMap scoreDict, boolean isResultDisplayed) {
            }
        };
        for (String id : new String[]{"m1", "m2", "m3"}) {
            System.out.println("match set: " + id + (id.equals("m1") ? ", score 10" : id.equals("m2") ? ", abort (null score)" : ", bot match 10 vs 7"));
            // Each match is made current before its report; the two false flags are passed as they
            // are.
            LanravoContext.setCurrentMatch(new Match(id, false, false));
            if (id.equals("m3")) {
                Lanravo.reportScoreWithBot(game, BigDecimal.TEN, new BigDecimal(7), listener);
            } else {
                // m1 reports 10 and m2 reports a null score, which the printout above calls an
                // abort.
                Lanravo.displayTournamentResultsWithScore(game, id.equals("m1") ? BigDecimal.TEN : null, listener);
            }
            show.run();
        }
        System.out.println("checkSubmittedScoreAndReturnToLanravo(m3): " + Lanravo.checkSubmittedScoreAndReturnToLanravo(game, "m3"));
        show.run();
        // plow_type is read from the home's starting intent, whose extras HomeActivity passes to
        // the React app as properties. A 0 means the extra is absent.
        System.out.println("home opened, plow_type " + mHost.find(HomeActivity.class).getIntent().getIntExtra("plow_type", 0));
        Lanravo.returnToLanravoFromNonMatch(game);
        // Nothing here waits on an event, so a fixed pump gives the home time to open before it is
        // looked up.
        mHost.pump(200);
        System.out.println("home opened, plow_type " + mHost.find(HomeActivity.class).getIntent().getIntExtra("plow_type", 0));
        Lanravo.executeGameCleanup(game);
        System.out.println("executeGameCleanup: match in progress " + Lanravo.isMatchInProgress());
    }

    private void launch() {
        GameActivity game = mHost.start(GameActivity.class, new Intent());
        Lanravo.launch(game);
        // Starts empty, so the first non-empty progress text is always printed.
        String progress = "";
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && mHost.find(HomeActivity.class) == null) {
            mHost.pump(20);
            // This is null before the loading screen exists and after it has gone, so the text is
            // read only while the screen is shown.
            LoadingActivity loading = LoadingActivity.getInstance();
            if (loading != null) {
                String now = ((TextView) loading.findViewById(R.id.loading_progress)).getText().toString();
                if (!now.equals(progress)) {
                    System.out.println("progress: " + now);
                    progress = now;
                }
            }
            printRequests();
        }
        // The extra pump after the home appears lets the home's start-up requests reach the server
        // before the final print.
        mHost.pump(200);
        printRequests();
        System.out.println(mHost.find(HomeActivity.class) != null ? "on the Lanravo home" : "did not reach the home");
    }

    /**
     * Reads the list from the current React context, so it needs a completed launch. The scores
     * test indexes into it with seen as a cursor.
     */
    private static List<String> emittedEvents() {
        return LanravoApplicationDelegate.getComponent().reactController().getReactInstanceManager()
                .getCurrentReactContext().getEmittedEvents();
    }

    private void printRequests() {
        List<String> requests = mServer.requests();
        for (; mPrinted < requests.size(); mPrinted++) {
            System.out.println("server: " + requests.get(mPrinted));
        }
    }
}
