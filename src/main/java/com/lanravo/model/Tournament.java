package com.lanravo.model;

import com.lanravo.sync.YojimboSyncBridge;

/**
 * A tournament; a synchronous one completes its sync on the match server.
 */
public class Tournament {
    private String id;
    private boolean syncCompleted;

    public Tournament(String id, boolean syncCompleted) {
        this.id = id;
        this.syncCompleted = syncCompleted;
    }

    public String getId() {
        return id;
    }

    /** The sync client's match completion completes it too. */
    public boolean isSyncCompleted() {
        return syncCompleted || YojimboSyncBridge.isMatchCompleted();
    }
}
