/*
 * Static facade over YojimboSyncBridge for real-time matches: every getter and sendData forwards
 * to the bridge. It keeps one process-wide SyncDelegate, set when an activity registers, which
 * getDelegate returns. SyncDelegate lists the connection, data and match-completion events a
 * delegate handles.
 */
package com.lanravo;

import android.app.Activity;

import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;

public final class LanravoSync {

    private static final String TAG = "LanravoSync";

    /**
     * Holds one delegate for the whole process; each registration replaces the last one.
     */
    private static SyncDelegate syncDelegate;

    public static int getConnectedPlayerCount() {
        return YojimboSyncBridge.getConnectedPlayerCount();
    }

    public static long getCurrentPlayerId() {
        return YojimboSyncBridge.getCurrentPlayerId();
    }

    public static SyncDelegate getDelegate() {
        return syncDelegate;
    }

    public static long getOpponentPlayerId() {
        return YojimboSyncBridge.getOpponentPlayerId();
    }

    public static double getServerTime() {
        return YojimboSyncBridge.getServerTime();
    }

    public static long getTimeLeftForReconnection(long playerId) {
        return YojimboSyncBridge.getTimeLeftForReconnection(playerId);
    }

    public static boolean isMatchCompleted() {
        return YojimboSyncBridge.isMatchCompleted();
    }

    /**
     * Synchronized so that concurrent registrations store the delegate and register the activity
     * with the bridge one at a time.
     */
    public synchronized static void registerSyncDelegate(SyncDelegate syncDelegate, Activity activity) {
        ContraUtils.log(TAG, "d", "registerSyncDelegate: " + (syncDelegate == null ? "null" : syncDelegate.toString()));
        LanravoSync.syncDelegate = syncDelegate;
        YojimboSyncBridge.registerSyncDelegate(activity);
    }

    public static void sendData(byte[] bytes) {
        YojimboSyncBridge.sendData(bytes);
    }

    public interface SyncDelegate {
        void onCurrentPlayerHasLeftMatch();
        void onCurrentPlayerHasLostConnection();
        void onCurrentPlayerHasReconnected();
        void onDidReceiveData(byte[] data);
        void onMatchCompleted();
        void onOpponentHasLeftMatch(long playerId);
        void onOpponentHasLostConnection(long playerId);
        void onOpponentHasReconnected(long playerId);
    }

    /**
     * Adds a second data callback that takes a UnitySyncDataWrapper in place of raw bytes.
     */
    public interface UnitySyncDelegate extends SyncDelegate {
        void onDidReceiveData(UnitySyncDataWrapper data);
    }
}
