/*
 * Drives LanravoSync from a game's side, with YojimboSyncBridge injecting match events. Game
 * writes each callback as a text line into heard, so tests compare exact sequences. register
 * starts one GameActivity on its first call and reuses it, so each later registration replaces the
 * delegate on the same activity. The first test also shows that a score reported during a pending
 * tournament sync is held until the match completes.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.sync.YojimboSyncBridge;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SyncTest extends LanravoTestCase {

    /** The game's delegate: writes down what it hears. */
    private static class Game implements LanravoSync.SyncDelegate {
        final List<String> heard = new ArrayList<>();

        public void onCurrentPlayerHasLeftMatch() { heard.add("left"); }
        public void onCurrentPlayerHasLostConnection() { heard.add("lost"); }
        public void onCurrentPlayerHasReconnected() { heard.add("back"); }
        /**
         * Builds the text with the platform default charset, which is enough for the ASCII
         * payloads sent here.
         */
        public void onDidReceiveData(byte[] data) { heard.add("bytes " + new String(data)); }
        public void onMatchCompleted() { heard.add("completed"); }
        public void onOpponentHasLeftMatch(long id) { heard.add("opponent left " + id); }
        public void onOpponentHasLostConnection(long id) { heard.add("opponent lost " + id); }
        public void onOpponentHasReconnected(long id) { heard.add("opponent back " + id); }
    }

    /**
     * Overrides only the wrapped-data callback; every other event still goes through Game's
     * recording methods.
     */
    private static class UnityGame extends Game implements LanravoSync.UnitySyncDelegate {
        public void onDidReceiveData(UnitySyncDataWrapper data) { heard.add("wrapped " + new String(data.getData())); }
    }

    private Activity mActivity;

    private <T extends Game> T register(T game) {
        // Only the first registration starts the activity; later ones pass the same activity.
        if (mActivity == null) {
            mActivity = host.start(GameActivity.class, new Intent());
        }
        LanravoSync.registerSyncDelegate(game, mActivity);
        return game;
    }

    @Test
    public void aGamePlaysASyncMatchThroughLanravoSync() {
        launchToHome();
        Game game = register(new Game());
        long me = LanravoSync.getCurrentPlayerId(), opponent = LanravoSync.getOpponentPlayerId();
        // Both ids are positive and distinct, and two players are connected at the start.
        assertTrue(me > 0 && opponent > 0);
        assertNotEquals(me, opponent);
        assertEquals(2, LanravoSync.getConnectedPlayerCount());
        double start = LanravoSync.getServerTime();

        LanravoSync.sendData("move e4".getBytes());
        YojimboSyncBridge.opponentLostConnection();
        host.pump(50);
        // The data sent earlier comes back to the delegate as received bytes, before the loss
        // event for the opponent.
        assertEquals(List.of("bytes move e4", "opponent lost " + opponent), game.heard);
        // The opponent's lost connection drops the connected count from 2 to 1.
        assertEquals(1, LanravoSync.getConnectedPlayerCount());
        long left = LanravoSync.getTimeLeftForReconnection(opponent);
        // The reconnection window for the lost opponent lies in (0, 10000].
        assertTrue(left > 0 && left <= 10000);
        // Server time must have advanced over the pumping above.
        assertTrue(LanravoSync.getServerTime() > start);

        // The game reports its score while the tournament's sync is pending: it waits for the match.
        LanravoContext.setCurrentTournament(new Tournament(false));
        LanravoContext.setCurrentMatch(new Match("m1", true, false));
        Lanravo.displayTournamentResultsWithScore(mActivity, BigDecimal.TEN, null);
        host.pump(100);
        assertEquals(0, requests("/v1/matches/m1/scores"));
        // The score is not sent while the match is pending, and the disconnected opponent stays
        // out of the count.
        assertEquals(1, LanravoSync.getConnectedPlayerCount());

        // The match completes, and the tournament's sync with it: the client is shut down, the score sent.
        YojimboSyncBridge.completeMatch();
        // The result of pumpUntil is not checked; the next assertion requires exactly one score
        // post.
        host.pumpUntil(() -> requests("POST /v1/matches/m1/scores") > 0, 5000);
        assertEquals(1, requests("POST /v1/matches/m1/scores"));
        assertTrue(LanravoSync.isMatchCompleted());
        // "completed" follows the two earlier entries as the third one.
        assertEquals("completed", game.heard.get(2));
        assertEquals(0, LanravoSync.getConnectedPlayerCount());
        YojimboSyncBridge.opponentReconnected();
        host.pump(50);
        // After completion, a reconnection no longer reaches the delegate: heard stays at three
        // entries.
        assertEquals(3, game.heard.size());
    }

    @Test
    public void eventsGoOnlyToTheDelegateRegisteredWhenTheyArrive() {
        // No launch happens first; registering a delegate on the game activity is enough for the
        // data path.
        Game first = register(new Game());
        LanravoSync.sendData("a".getBytes());
        // Pumping here delivers "a" to the first delegate before it is replaced.
        host.pump(50);
        LanravoSync.sendData("b".getBytes());
        // Replaced before "b" arrives; a Unity delegate gets the data wrapped.
        UnityGame second = register(new UnityGame());
        YojimboSyncBridge.opponentLostConnection();
        host.pump(50);
        assertEquals(List.of("bytes a"), first.heard);
        // "b" was sent while the first delegate was registered but arrived after the replacement,
        // so only the second gets it, wrapped.
        assertEquals(List.of("wrapped b", "opponent lost " + LanravoSync.getOpponentPlayerId()), second.heard);

        // A null delegate is allowed: the events are dropped, the calls still reach the match.
        register(null);
        YojimboSyncBridge.opponentReconnected();
        host.pump(50);
        // With no delegate the reconnection is not recorded anywhere, yet the count returns to 2
        // and neither earlier delegate hears it.
        assertEquals(2, LanravoSync.getConnectedPlayerCount());
        assertEquals(2, second.heard.size());
        assertEquals(1, first.heard.size());
    }
}
