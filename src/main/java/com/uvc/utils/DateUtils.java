// Date helpers of the framework: a date as the lists and tooltips show it.
package com.uvc.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** format with the given patterns (null: the locale's format) turned into formats. */
    public static String format(Date date, String datePattern, String timePattern, String dateTimePattern,
            boolean full, boolean longStyle) {
        return format(date, datePattern == null ? null : new SimpleDateFormat(datePattern),
                timePattern == null ? null : new SimpleDateFormat(timePattern),
                dateTimePattern == null ? null : new SimpleDateFormat(dateTimePattern), full, longStyle);
    }

    /**
     * The date as text. With full, date and time; otherwise the time alone for a date of today
     * and the date alone for other days. A null format takes the locale's (long date style with
     * longStyle, short otherwise).
     */
    public static String format(Date date, DateFormat dateFormat, DateFormat timeFormat, DateFormat dateTimeFormat,
            boolean full, boolean longStyle) {
        if (date == null) {
            return "";
        }
        int style = longStyle ? DateFormat.LONG : DateFormat.SHORT;
        DateFormat format;
        if (full) {
            format = dateTimeFormat != null ? dateTimeFormat : LocaleUtils.getDateTimeFormat(style, DateFormat.SHORT);
        } else if (isSameDay(date, new Date())) {
            format = timeFormat != null ? timeFormat : LocaleUtils.getTimeFormat(DateFormat.SHORT);
        } else {
            format = dateFormat != null ? dateFormat : LocaleUtils.getDateFormat(style);
        }
        return format.format(date);
    }

    /** Same as format. */
    public static String formatDate(Date date, DateFormat dateFormat, DateFormat timeFormat, DateFormat dateTimeFormat,
            boolean full, boolean longStyle) {
        return format(date, dateFormat, timeFormat, dateTimeFormat, full, longStyle);
    }

    /** The day of the date (at local midnight) as an SQL DATE value; null for null. */
    public static java.sql.Date toSqlDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return new java.sql.Date(day.getTimeInMillis());
    }

    private static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
