/*
 * Formats the default time zone's UTC offset for a date.
 */
package com.lanravo.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

    /** The default zone's offset at the given date, as "+hh:mm" or "-hh:mm". */
    public static String getTimeZoneOffset(Date date) {
        int offset = TimeZone.getDefault().getOffset(date.getTime());
        // getOffset includes daylight saving at that date; -16200000 ms gives 270 minutes and
        // "-04:30".
        int minutes = Math.abs(offset) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
