/*
 * Sends messages to android.util.Log at a level named by a one-letter string.
 */
package com.lanravo.util;

import android.util.Log;

public final class ContraUtils {

    public static void log(String tag, String level, String msg) {
        log(tag, level, null, msg);
    }

    /** Logs at level "d", "i", "w" or "e" (anything else logs as "d"). */
    public static void log(String tag, String level, Throwable t, String msg) {
        // A null level throws NullPointerException from the String switch; a null throwable logs
        // the message alone.
        switch (level) {
            case "i": Log.i(tag, msg, t); break;
            case "w": Log.w(tag, msg, t); break;
            case "e": Log.e(tag, msg, t); break;
            default: Log.d(tag, msg, t);
        }
    }
}
