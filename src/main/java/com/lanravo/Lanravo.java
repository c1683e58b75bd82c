/*
 * Static entry points for the host game. launch builds the intent for LoadingActivity itself, and
 * isMatchInProgress reads LanravoContext. Every other method forwards its arguments unchanged to
 * the object returned by LanravoControlCenter.get(), the same getter that AppModule's provider
 * uses after create.
 */
package com.lanravo;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.activity.LoadingActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.security.ReportScoreManager;

import java.math.BigDecimal;

/**
 * The public face of Lanravo for the host game.
 */
public final class Lanravo {

    /**
     * Set by LoadingActivity while Lanravo is shown.
     */
    public static boolean mIsLanravoActivityInForeground;

    /**
     * Only static members, so no instance is ever made.
     */
    private Lanravo() {
    }

    /**
     * Shows the loading screen, then the Lanravo home. A deep link that started the given
     * activity is handed on to the loading screen.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, LoadingActivity.class);
        Intent startingIntent = activity.getIntent();
        // An activity with no starting intent passes nothing on. Otherwise its data URI is copied
        // as it is, which is null when the activity was not opened by a link.
        if (startingIntent != null) {
            intent.setData(startingIntent.getData());
            // Checked first so the loading intent gets the extra only when the host's intent had
            // it.
            if (startingIntent.hasExtra("pushMessageBundle")) {
                intent.putExtra("pushMessageBundle", startingIntent.getBundleExtra("pushMessageBundle"));
            }
        }
        // Started from the host activity without flags, so the loading screen goes on top of the
        // game's own task.
        activity.startActivity(intent);
    }

    public static boolean isMatchInProgress() {
        // True whenever LanravoContext holds any match, whatever state that match is in.
        return LanravoContext.getCurrentMatch() != null;
    }

    public static void displayTournamentResultsWithScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        LanravoControlCenter.get().displayTournamentResultsWithScore(activity, score, listener);
    }

    public static void submitScoreWithoutPlow(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback lanravoScoreCallback) {
        LanravoControlCenter.get().submitScoreWithoutPlow(activity, score, listener, lanravoScoreCallback);
    }

    public static void reportScoreWithBot(Activity activity, BigDecimal score, BigDecimal botScore, ReportScoreManager.ReportScoreListener listener) {
        LanravoControlCenter.get().reportScoreWithBot(activity, score, botScore, listener);
    }

    public static boolean checkSubmittedScoreAndReturnToLanravo(Activity activity, String matchId) {
        return LanravoControlCenter.get().checkSubmittedScoreAndReturnToLanravo(activity, matchId);
    }

    public static void returnToLanravoFromNonMatch(Activity activity) {
        LanravoControlCenter.get().returnToLanravoFromNonMatch(activity);
    }

    public static void executeGameCleanup(Activity activity) {
        LanravoControlCenter.get().executeGameCleanup(activity);
    }

    public static void registerActivity(Activity activity) {
        LanravoControlCenter.get().registerActivity(activity);
    }
}
