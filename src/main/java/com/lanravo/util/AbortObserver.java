package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;

/**
 * Remembers the match that is current at each check; a remembered match that is no longer current at the
 * next check was left running when the app stopped.
 */
public class AbortObserver {
    private static final String TAG = "AbortObserver";
    /** The app was killed during a match. */
    public static final int ABORT_TYPE_APP_KILLED = 1;

    private static AbortObserver mInstance;
    private int mAbnormalAbortType;

    public static synchronized AbortObserver getInstance() {
        if (mInstance == null) {
            mInstance = new AbortObserver();
        }
        return mInstance;
    }

    public void checkForAbortedStates(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("lanravo_abort", Context.MODE_PRIVATE);
        String storedId = prefs.getString("running_match_id", null);
        Match current = LanravoContext.getCurrentMatch();
        String currentId = current == null ? null : current.getId();
        mAbnormalAbortType = storedId != null && !storedId.equals(currentId) ? ABORT_TYPE_APP_KILLED : 0;
        if (mAbnormalAbortType != 0) {
            ContraUtils.log(TAG, "w", "Match " + storedId + " was left running when the app stopped");
        }
        prefs.edit().putString("running_match_id", currentId).apply();
    }

    public int getAbnormalAbortType() {
        return mAbnormalAbortType;
    }
}
