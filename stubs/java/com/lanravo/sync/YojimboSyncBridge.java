// Stand-in for the native real-time sync client and its match server: an in-memory two-player match (the
// current player and one opponent). registerSyncDelegate opens the connection (and starts a new match when none
// is running or the last one completed); the server echoes data sent as data received from the opponent.
// Events are posted on the main looper and go to LanravoSync.getDelegate() as it is when they are delivered
// (none while the connection is closed, none to a null delegate). A UnitySyncDelegate receives data through
// its UnitySyncDataWrapper overload, other delegates as byte[].
// Test levers (public static): opponentLostConnection(), opponentReconnected(), opponentLeft(),
// currentPlayerLostConnection(), currentPlayerReconnected(), completeMatch() (marks the match completed, tells
// the delegate onMatchCompleted, then runs the runnables handed to handleMatchCompleted), reset().
package com.lanravo.sync;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanravo.LanravoSync;
import com.lanravo.UnitySyncDataWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class YojimboSyncBridge {
    private static final long RECONNECT_WINDOW_MS = 10000;

    private static long sLastPlayerId;
    private static long sCurrentPlayerId;
    private static long sOpponentPlayerId;
    private static long sMatchStartNanos;
    private static boolean sMatchStarted;
    private static boolean sConnected;
    private static boolean sCompleted;
    private static boolean sOpponentLeft;
    // player id -> System.nanoTime() when that player lost connection
    private static final Map<Long, Long> sLostAt = new HashMap<>();
    private static final List<Runnable> sOnCompleted = new ArrayList<>();

    public static synchronized int getConnectedPlayerCount() {
        if (!sConnected) {
            return 0;
        }
        int count = sLostAt.containsKey(sCurrentPlayerId) ? 0 : 1;
        return sOpponentLeft || sLostAt.containsKey(sOpponentPlayerId) ? count : count + 1;
    }

    public static synchronized long getCurrentPlayerId() {
        return sCurrentPlayerId;
    }

    public static synchronized long getOpponentPlayerId() {
        return sOpponentPlayerId;
    }

    public static synchronized double getServerTime() {
        return sMatchStarted ? (System.nanoTime() - sMatchStartNanos) / 1e9 : 0;
    }

    public static synchronized long getTimeLeftForReconnection(long playerId) {
        Long lostAt = sLostAt.get(playerId);
        return lostAt == null ? 0 : Math.max(0, RECONNECT_WINDOW_MS - (System.nanoTime() - lostAt) / 1000000);
    }

    public static synchronized boolean isMatchCompleted() {
        return sCompleted;
    }

    public static synchronized void registerSyncDelegate(Activity activity) {
        if (!sMatchStarted || (sCompleted && !sConnected)) {
            sCurrentPlayerId = ++sLastPlayerId;
            sOpponentPlayerId = ++sLastPlayerId;
            sMatchStartNanos = System.nanoTime();
            sMatchStarted = true;
            sCompleted = sOpponentLeft = false;
            sLostAt.clear();
            sOnCompleted.clear();
        }
        sConnected = true;
    }

    public static synchronized void sendData(byte[] bytes) {
        if (sConnected && !sLostAt.containsKey(sCurrentPlayerId) && !sOpponentLeft && !sLostAt.containsKey(sOpponentPlayerId)) {
            byte[] data = bytes.clone();
            deliver(delegate -> {
                if (delegate instanceof LanravoSync.UnitySyncDelegate) {
                    ((LanravoSync.UnitySyncDelegate) delegate).onDidReceiveData(new UnitySyncDataWrapper(data));
                } else {
                    delegate.onDidReceiveData(data);
                }
            });
        }
    }

    // Runs the callback once the match is completed (at once, posted, if it already is).
    public static synchronized void handleMatchCompleted(Runnable callback) {
        if (sCompleted) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            sOnCompleted.add(callback);
        }
    }

    public static synchronized void disconnectClient() {
        sConnected = false;
    }

    public static synchronized void opponentLostConnection() {
        sLostAt.put(sOpponentPlayerId, System.nanoTime());
        long id = sOpponentPlayerId;
        deliver(delegate -> delegate.onOpponentHasLostConnection(id));
    }

    public static synchronized void opponentReconnected() {
        sLostAt.remove(sOpponentPlayerId);
        long id = sOpponentPlayerId;
        deliver(delegate -> delegate.onOpponentHasReconnected(id));
    }

    public static synchronized void opponentLeft() {
        sLostAt.remove(sOpponentPlayerId);
        sOpponentLeft = true;
        long id = sOpponentPlayerId;
        deliver(delegate -> delegate.onOpponentHasLeftMatch(id));
    }

    public static synchronized void currentPlayerLostConnection() {
        sLostAt.put(sCurrentPlayerId, System.nanoTime());
        deliver(LanravoSync.SyncDelegate::onCurrentPlayerHasLostConnection);
    }

    public static synchronized void currentPlayerReconnected() {
        sLostAt.remove(sCurrentPlayerId);
        deliver(LanravoSync.SyncDelegate::onCurrentPlayerHasReconnected);
    }

    public static synchronized void completeMatch() {
        sCompleted = true;
        deliver(LanravoSync.SyncDelegate::onMatchCompleted);
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable callback : sOnCompleted) {
            main.post(callback);
        }
        sOnCompleted.clear();
    }

    public static synchronized void reset() {
        sLastPlayerId = sCurrentPlayerId = sOpponentPlayerId = sMatchStartNanos = 0;
        sMatchStarted = sConnected = sCompleted = sOpponentLeft = false;
        sLostAt.clear();
        sOnCompleted.clear();
    }

    private static void deliver(Consumer<LanravoSync.SyncDelegate> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LanravoSync.SyncDelegate delegate = LanravoSync.getDelegate();
            boolean connected;
            synchronized (YojimboSyncBridge.class) {
                connected = sConnected;
            }
            if (connected && delegate != null) {
                event.accept(delegate);
            }
        });
    }
}
