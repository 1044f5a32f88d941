// The time between two dates counted in one Calendar unit (minutes, hours, days, ...).
package com.uvc.utils;

import java.util.Calendar;
import java.util.Date;

public final class TimeSpan {

    private TimeSpan() {
    }

    /**
     * Whole units of the Calendar field (e.g. Calendar.MINUTE, Calendar.HOUR, Calendar.DATE,
     * Calendar.MONTH) from from to to; negative when to is earlier.
     */
    public static int difference(int field, Date from, Date to) {
        long millis = to.getTime() - from.getTime();
        switch (field) {
            case Calendar.MILLISECOND:
                return (int) millis;
            case Calendar.SECOND:
                return (int) (millis / 1000L);
            case Calendar.MINUTE:
                return (int) (millis / 60000L);
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                return (int) (millis / 3600000L);
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                return (int) (millis / (7 * 86400000L));
            case Calendar.MONTH:
            case Calendar.YEAR:
                return calendarDifference(field, from, to);
            default:
                return (int) (millis / 86400000L);
        }
    }

    /** Whole months or years: the start moved on unit by unit while it does not pass the end. */
    private static int calendarDifference(int field, Date from, Date to) {
        boolean backwards = to.before(from);
        Calendar start = Calendar.getInstance();
        start.setTime(backwards ? to : from);
        Calendar end = Calendar.getInstance();
        end.setTime(backwards ? from : to);
        int count = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * (field == Calendar.YEAR ? 1 : 12);
        if (field == Calendar.MONTH) {
            count += end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        }
        start.add(field, count);
        if (start.after(end)) {
            count--;
        }
        return backwards ? -count : count;
    }
}
