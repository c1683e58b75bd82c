/*
 * Holds the current tournament and match in static fields shared by the whole process. Every match
 * change, clearing included, goes through setCurrentMatch, so AbortObserver always mirrors the
 * same match as this class.
 */
package com.lanravo.context;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.util.AbortObserver;

/**
 * The tournament and match being played.
 */
public final class LanravoContext {

    private static Tournament sCurrentTournament;
    private static Match sCurrentMatch;

    private LanravoContext() {
    }

    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static void setCurrentTournament(Tournament tournament) {
        sCurrentTournament = tournament;
    }

    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static void setCurrentMatch(Match match) {
        sCurrentMatch = match;
        // Recorded, so that a launch after the app stopped mid-match finds it
        AbortObserver.getInstance().setRunningMatch(match);
    }

    /**
     * Routes through setCurrentMatch so that AbortObserver also receives null.
     */
    public static void clearCurrentMatch() {
        setCurrentMatch(null);
    }
}
