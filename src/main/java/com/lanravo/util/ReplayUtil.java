/*
 * Tracks whether a match replay is running through a public static flag, and logs the flag's state
 * before clearing it on stop.
 */
package com.lanravo.util;

public final class ReplayUtil {
    private static final String TAG = "ReplayUtil";

    /** Whether the match replay is being recorded. */
    public static boolean isReplaying;

    public static void stopReplay() {
        ContraUtils.log(TAG, "d", isReplaying ? "Replay stopped" : "No replay to stop");
        isReplaying = false;
    }
}
