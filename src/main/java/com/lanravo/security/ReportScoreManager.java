/*
 * Sends a score or an abort for a match through LanravoApi, and both share one result callback.
 * That callback sets the reported flag, saves the answer as the last reported match and notifies
 * the listeners. fetchSyncScores only refreshes the same flag for the current match. Each submit
 * or abort resets the flag before sending, so areScoresReported reads false until an answer with
 * complete true arrives.
 */
package com.lanravo.security;

import android.app.Activity;

import com.google.gson.Gson;
import com.lanravo.LanravoScoreCallback;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends match results to the server and follows whether every player's score is in.
 */
@Singleton
public class ReportScoreManager {
    private static final String TAG = "REPORT_SCORE_MANAGER";

    private final LanravoApi mLanravoApi;
    private final PreferencesManager.LanravoManager mLanravoManager;
    // What the last answer for the current match said: every player's score is in.
    private boolean mScoresReported;

    /**
     * onReportResult receives the server's map and shouldWarnPlayer on success, and null and false
     * on failure.
     */
    public abstract static class ReportScoreListener {
        public abstract void onReportResult(HashMap scoreDict, boolean isResultDisplayed);

        public void onScoresReported() {
            // nothing unless overridden
        }
    }

    @Inject
    public ReportScoreManager(LanravoApi lanravoApi, PreferencesManager.LanravoManager lanravoManager) {
        mLanravoApi = lanravoApi;
        mLanravoManager = lanravoManager;
    }

    public void submit(User user, Match match, BigDecimal score, BigDecimal botScore, ReportScoreListener listener,
                       LanravoScoreCallback lanravoScoreCallback, int abortType, boolean shouldWarnPlayer) {
        // Submit and abort share the userId, botScore and abortType fields; submit adds score.
        Map<String, Object> body = body(user, botScore, abortType);
        body.put("score", score);
        // Reset before sending, so areScoresReported reads false from here until an answer sets
        // it.
        mScoresReported = false;
        mLanravoApi.submitScore(match.getId(), body, resultCallback(match, listener, lanravoScoreCallback, shouldWarnPlayer));
    }

    public void abort(User user, Match match, BigDecimal botScore, ReportScoreListener listener, int abortType,
                      int abnormalAbortType, boolean shouldWarnPlayer) {
        Map<String, Object> body = body(user, botScore, abortType);
        body.put("abnormalAbortType", abnormalAbortType);
        mScoresReported = false;
        // An abort passes no score callback, so only the listener hears the outcome.
        mLanravoApi.abortMatch(match.getId(), body, resultCallback(match, listener, null, shouldWarnPlayer));
    }

    /** Asks the server for the current match's scores; areScoresReported() follows the answer. */
    public void fetchSyncScores(Activity activity) {
        Match match = LanravoContext.getCurrentMatch();
        // With no current match, nothing is sent and the flag keeps its value.
        if (match == null) {
            return;
        }
        mLanravoApi.getMatchScores(match.getId(), new Callback<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> result, Response response) {
                mScoresReported = isComplete(result);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch only logs and leaves the flag as the last answer set it.
                ContraUtils.log(TAG, "w", "Fetching sync scores failed: " + error.getMessage());
            }
        });
    }

    public boolean areScoresReported() {
        return mScoresReported;
    }

    private static Map<String, Object> body(User user, BigDecimal botScore, int abortType) {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", user.getId());
        body.put("botScore", botScore);
        body.put("abortType", abortType);
        return body;
    }

    private static boolean isComplete(Map<String, Object> result) {
        // Only a Boolean true under "complete" counts; a missing key, false, the string "true" or
        // a null map all give false.
        return result != null && Boolean.TRUE.equals(result.get("complete"));
    }

    private Callback<HashMap<String, Object>> resultCallback(Match match, ReportScoreListener listener,
                                                            LanravoScoreCallback lanravoScoreCallback,
                                                            boolean shouldWarnPlayer) {
        return new Callback<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> result, Response response) {
                ContraUtils.log(TAG, "d", "Score reported for match " + match.getId());
                // The flag is updated before the listener runs, so onReportResult can already read
                // areScoresReported.
                mScoresReported = isComplete(result);
                // Saves the whole answer as Gson JSON under this match id through LanravoManager
                // before anyone is notified.
                mLanravoManager.setLastReportedMatch(match.getId(), new Gson().toJson(result));
                listener.onReportResult(result, shouldWarnPlayer);
                if (lanravoScoreCallback != null) {
                    lanravoScoreCallback.onSuccess();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Reporting the score failed: " + error.getMessage());
                // On failure the flag stays false from the reset, the listener gets null and false
                // whatever shouldWarnPlayer was, and the score callback gets the error message.
                listener.onReportResult(null, false);
                if (lanravoScoreCallback != null) {
                    lanravoScoreCallback.onFailure(error.getMessage());
                }
            }
        };
    }
}
