/*
 * Persists the id of the running match in its own SharedPreferences file so that it outlives the
 * process. setRunningMatch rewrites the id whenever a match starts or ends. checkForAbortedStates
 * compares the stored id with the current match, keeps the result in memory and then stores the
 * current match.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;

/**
 * Records the running match as LanravoContext sets and clears it; a recorded match that is not current at the
 * check (at launch) was left running when the app stopped.
 */
public class AbortObserver {
    private static final String TAG = "AbortObserver";
    private static final String KEY = "running_match_id";
    /** The app was killed during a match. */
    public static final int ABORT_TYPE_APP_KILLED = 1;

    private static AbortObserver mInstance;
    /**
     * Holds 0 until the first check and is set again on each check.
     */
    private int mAbnormalAbortType;

    public static synchronized AbortObserver getInstance() {
        if (mInstance == null) {
            mInstance = new AbortObserver();
        }
        return mInstance;
    }

    public void checkForAbortedStates(Activity activity) {
        String storedId = prefs(activity).getString(KEY, null);
        Match current = LanravoContext.getCurrentMatch();
        String currentId = current == null ? null : current.getId();
        // A stored m1 with a current match of null or m2 gives ABORT_TYPE_APP_KILLED; a stored m1
        // with a current m1, or no stored id, gives 0.
        mAbnormalAbortType = storedId != null && !storedId.equals(currentId) ? ABORT_TYPE_APP_KILLED : 0;
        if (mAbnormalAbortType != 0) {
            ContraUtils.log(TAG, "w", "Match " + storedId + " was left running when the app stopped");
        }
        // This must come after the read above, because it overwrites the stored id.
        setRunningMatch(current);
    }

    /** LanravoContext calls this when a match starts (or ends, with null). */
    public void setRunningMatch(Match match) {
        // A null match stores a null string, which removes the key.
        prefs(LanravoApplicationDelegate.getContext()).edit().putString(KEY, match == null ? null : match.getId()).apply();
    }

    public int getAbnormalAbortType() {
        return mAbnormalAbortType;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lanravo_abort", Context.MODE_PRIVATE);
    }
}
