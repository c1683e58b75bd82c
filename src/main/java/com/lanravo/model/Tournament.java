/*
 * The stored flag is fixed at construction, but isSyncCompleted is worked out on each call. A
 * false flag can therefore turn true once YojimboSyncBridge reports the match completed.
 */
package com.lanravo.model;

import com.lanravo.sync.YojimboSyncBridge;

/**
 * A tournament; a synchronous one completes its sync on the match server.
 */
public class Tournament {
    private boolean syncCompleted;

    public Tournament(boolean syncCompleted) {
        this.syncCompleted = syncCompleted;
    }

    /** The sync client's match completion completes it too. */
    public boolean isSyncCompleted() {
        return syncCompleted || YojimboSyncBridge.isMatchCompleted();
    }
}
