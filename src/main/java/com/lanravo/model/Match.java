/*
 * Serializable value object for a match: its id and two independent flags for syncing players
 * through the Lanravo server and through a custom server. All fields are set once in the
 * constructor.
 */
package com.lanravo.model;

import java.io.Serializable;

/**
 * A match of a tournament and how its players are kept in sync.
 */
public class Match implements Serializable {
    private String id;
    private boolean lanravoServerSync;
    private boolean customServerSync;

    public Match(String id, boolean lanravoServerSync, boolean customServerSync) {
        this.id = id;
        this.lanravoServerSync = lanravoServerSync;
        this.customServerSync = customServerSync;
    }

    public String getId() {
        return id;
    }

    public boolean isLanravoServerSync() {
        return lanravoServerSync;
    }

    public boolean isCustomServerSync() {
        return customServerSync;
    }
}
