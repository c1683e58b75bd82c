package com.lanravo.model;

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

    public boolean isSyncCompleted() {
        return syncCompleted;
    }
}
