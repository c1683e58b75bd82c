/*
 * Checks the score calls of the public Lanravo API against a match placed in LanravoContext after
 * the launch. Shown results are React events whose text starts with "DisplayMatchResults|":
 * results collects them in order, and result(n) waits for the n-th one. The listener appends
 * "result" or "reported" to told, so tests assert which callbacks ran and how often. Server
 * traffic is counted by request-log substrings, often with the status code included. waitUntil
 * pumps the host for up to 15000 ms and fails the test if the condition never holds.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.progression.internal.Progression;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ReplayUtil;

import org.junit.Test;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ScoreTest extends LanravoTestCase {
    /**
     * A score of TEN appears in the results JSON as "score":10.0.
     */
    private static final BigDecimal TEN = BigDecimal.TEN;
    private static final String RESULTS = "DisplayMatchResults|";

    private final List<String> told = new ArrayList<>();
    /**
     * Shared by most tests. None of them expects "result" in told, so onReportResult must never
     * run on these paths.
     */
    private final ReportScoreManager.ReportScoreListener listener = new ReportScoreManager.ReportScoreListener() {
        @Override
        public void onReportResult(HashMap scoreDict, boolean isResultDisplayed) {
            told.add("result");
        }

        @Override
        public void onScoresReported() {
            told.add("reported");
        }
    };

    @Test
    public void anAsyncScoreEndsInDisplayMatchResultsWithTheServersResult() {
        // Neither sync flag is set, so this is an asynchronous match whose score is posted
        // directly.
        HomeActivity home = play("m1", false, false);
        Lanravo.displayTournamentResultsWithScore(home, TEN, listener);

        String shown = result(1);
        assertEquals(1, requests("POST /v1/matches/m1/scores 200"));
        assertTrue(shown, shown.contains("\"matchId\":\"m1\"") && shown.contains("\"score\":10.0"));
        // Only onScoresReported runs, exactly once.
        assertEquals(List.of("reported"), told);
    }

    @Test
    public void submitScoreWithoutPlowAnswersItsCallbackAndShowsNothing() {
        HomeActivity home = play("m1", false, false);
        List<String> answers = new ArrayList<>();
        LanravoScoreCallback callback = new LanravoScoreCallback() {
            public void onSuccess() {
                answers.add("ok");
            }

            public void onFailure(String message) {
                answers.add("failed");
            }
        };
        Lanravo.submitScoreWithoutPlow(home, TEN, listener, callback);
        // The first submission succeeds, and "ok" is the first answer.
        waitUntil(() -> answers.size() == 1);
        server.retryAfter(1);
        // From here every score post gets 500, so the second submission must end in onFailure.
        server.respondAlways("/v1/matches/m1/scores", 500, null);
        Lanravo.submitScoreWithoutPlow(home, TEN, listener, callback);
        waitUntil(() -> answers.size() == 2);

        // The extra pumping gives any late results event a chance to appear.
        // submitScoreWithoutPlow must show none, and the answers must be exactly "ok" then
        // "failed".
        host.pump(100);
        assertEquals(List.of("ok", "failed"), answers);
        assertEquals(0, results().size());
    }

    @Test
    public void aNullScoreAbortsAndABotMatchSendsTheBotsScore() {
        HomeActivity home = play("m1", false, false);
        // A null score posts an abort instead of a score. With a normal, uninterrupted match the
        // results carry aborted true and abnormalAbortType 0.
        Lanravo.displayTournamentResultsWithScore(home, null, listener);
        String abort = result(1);
        assertEquals(1, requests("POST /v1/matches/m1/abort 200"));
        assertTrue(abort, abort.contains("\"aborted\":true") && abort.contains("\"abnormalAbortType\":0"));

        // The next match is set directly, without a new launch. The bot's score of 7 appears as
        // "bot":7.0, and the match is marked complete.
        LanravoContext.setCurrentMatch(new Match("m2", false, false));
        Lanravo.reportScoreWithBot(home, TEN, new BigDecimal(7), listener);
        String bot = result(2);
        assertTrue(bot, bot.contains("\"bot\":7.0") && bot.contains("\"complete\":true"));
    }

    @Test
    public void anAbortAfterTheAppStoppedMidMatchSaysSo() throws Exception {
        play("m1", false, false).finish();
        // The app stops: its memory goes, what it stored stays
        for (Field field : LanravoContext.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The same match id is played again after the in-memory context was cleared. The stored
        // state still marks m1 as running, so aborting it reports abnormalAbortType 1.
        HomeActivity home = play("m1", false, false);
        Lanravo.displayTournamentResultsWithScore(home, null, listener);
        assertTrue(result(1).contains("\"abnormalAbortType\":1"));

        // After cleanup, a fresh match m2 aborts with type 0, so cleanup must clear whatever
        // marked the earlier match as interrupted.
        Lanravo.executeGameCleanup(home);
        home.finish();
        home = play("m2", false, false);
        Lanravo.displayTournamentResultsWithScore(home, null, listener);
        assertTrue(result(2).contains("\"abnormalAbortType\":0"));
    }

    @Test
    public void syncMatchesWaitForTheClientAndEveryScoreBeforeShowingResults() {
        // customSync is set, so the results are shown without polling the scores endpoint.
        HomeActivity home = play("c1", false, true);
        Lanravo.displayTournamentResultsWithScore(home, TEN, listener);
        result(1);
        assertEquals(0, requests("GET /v1/matches/c1/scores"));

        // A lanravoSync match inside this tournament must wait for the sync client.
        // registerSyncDelegate is given a null delegate and only the activity.
        LanravoContext.setCurrentTournament(new Tournament(false));
        LanravoContext.setCurrentMatch(new Match("s1", true, false));
        LanravoSync.registerSyncDelegate(null, home);
        Lanravo.displayTournamentResultsWithScore(home, TEN, listener);
        host.pump(300);
        // During 300 ms of pumping nothing about s1 reaches the server, because the score is held
        // back.
        assertEquals(0, requests("/v1/matches/s1/"));

        // Completing the match releases the score: it is posted once, the scores are polled at
        // least three times and the client disconnects. The only results shown so far are still
        // those of c1.
        YojimboSyncBridge.completeMatch();
        waitUntil(() -> requests("GET /v1/matches/s1/scores") >= 3);
        assertEquals(1, requests("POST /v1/matches/s1/scores 200"));
        assertEquals(0, LanravoSync.getConnectedPlayerCount());
        assertEquals(1, results().size());
        assertEquals(List.of("reported"), told);

        // Once the server has the opponent's score, the s1 results appear as the second results
        // event, and the listener is told a second time.
        server.setPlayerScore("s1", "opponent", 3);
        assertTrue(result(2).contains("\"matchId\":\"s1\""));
        assertEquals(List.of("reported", "reported"), told);
    }

    @Test
    public void nothingIsSentWithoutAMatchOrAUser() {
        HomeActivity home = launchToHome();
        // No match is set yet, so nothing may be posted.
        Lanravo.displayTournamentResultsWithScore(home, TEN, listener);
        LanravoContext.setCurrentMatch(new Match("m1", false, false));
        // With the match set but no user stored, the submission still sends nothing; across both
        // calls the listener gets exactly one "reported".
        LanravoUserPreferences.instance(home).setUser(null);
        Lanravo.submitScoreWithoutPlow(home, TEN, listener, null);

        host.pump(300);
        assertEquals(0, requests("/v1/matches/"));
        assertEquals(List.of("reported"), told);
    }

    @Test
    public void theReturnCallsOpenTheHome() {
        HomeActivity home = play("m1", false, false);
        GameActivity game = startGame(new Intent());
        // False before any score for m1 has been submitted.
        assertFalse(Lanravo.checkSubmittedScoreAndReturnToLanravo(game, "m1"));
        Lanravo.submitScoreWithoutPlow(game, TEN, listener, null);
        waitUntil(() -> requests("/v1/matches/m1/scores 200") == 1);
        host.pump(100);

        // After a submission that got 200, the check returns true and opens a new HomeActivity.
        // That home carries plow_type 123, the match m1 and the m1 results, and at least 1000 ms
        // of uptime pass before all of this holds.
        assertTrue(Lanravo.checkSubmittedScoreAndReturnToLanravo(game, "m1"));
        long start = SystemClock.uptimeMillis();
        HomeActivity plow = newHome(home);
        assertEquals(123, plow.getIntent().getIntExtra("plow_type", 0));
        assertEquals("m1", ((Match) plow.getIntent().getSerializableExtra("plow_match")).getId());
        assertTrue(result(1).contains("\"matchId\":\"m1\""));
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);

        // Returning from outside a match opens another new home with plow_type 111 and clears the
        // progression-room flag.
        Progression.setViewingProgressionRoom(true);
        Lanravo.returnToLanravoFromNonMatch(game);
        assertEquals(111, newHome(plow).getIntent().getIntExtra("plow_type", 0));
        assertFalse(Progression.isViewingProgressionRoom());
    }

    @Test
    public void cleanupEndsTheMatchAndRestoresTheGame() {
        play("m1", false, false);
        GameActivity game = startGame(new Intent());
        // The game is registered before cleanup, which must end the match for this activity.
        Lanravo.registerActivity(game);
        ReplayUtil.isReplaying = true;
        // The stored orientation is landscape, and after cleanup the game must request that
        // orientation again.
        LanravoPreferences.instance(game).setCurrentPresentationOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AlarmManager alarms = game.getSystemService(AlarmManager.class);
        // A local-notification alarm is pending; after cleanup no alarm may remain scheduled.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(game, 7,
                new Intent(game, LocalNotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE));

        Lanravo.executeGameCleanup(game);
        assertFalse(ReplayUtil.isReplaying);
        assertFalse(Lanravo.isMatchInProgress());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
    }

    /** Launches to the home, which starts the match (the React app's part). */
    private HomeActivity play(String matchId, boolean lanravoSync, boolean customSync) {
        HomeActivity home = launchToHome();
        // The Match arguments are the id, then the LanravoSync flag, then the custom-sync flag.
        LanravoContext.setCurrentMatch(new Match(matchId, lanravoSync, customSync));
        return home;
    }

    private HomeActivity newHome(HomeActivity old) {
        // Compares identity, so the wait lasts until the host reports a different HomeActivity
        // instance.
        waitUntil(() -> host.find(HomeActivity.class) != old);
        assertNotSame(old, host.find(HomeActivity.class));
        return host.find(HomeActivity.class);
    }

    private List<String> results() {
        List<String> found = new ArrayList<>();
        for (String event : emittedEvents()) {
            if (event.startsWith(RESULTS)) {
                found.add(event);
            }
        }
        return found;
    }

    /** The count-th results shown, once shown. */
    private String result(int count) {
        waitUntil(() -> results().size() >= count);
        // count is 1-based: result(2) waits for two results events and returns the second.
        return results().get(count - 1);
    }

    private void waitUntil(BooleanSupplier condition) {
        assertTrue(host.pumpUntil(condition, 15000));
    }
}
