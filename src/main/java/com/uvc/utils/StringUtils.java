// String helpers of the framework: splitting on one separator character.
package com.uvc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public final class StringUtils {

    private StringUtils() {
    }

    /** text with every occurrence of target replaced by replacement; null text gives null. */
    public static String replace(String text, String target, String replacement) {
        return text == null ? null : text.replace(target, replacement);
    }

    /**
     * Splits text at every separator, keeping empty parts ("a,,b" gives "a", "", "b").
     * A null or empty text gives no parts.
     */
    /** True when the text is null or empty; with blankIsEmpty also when it holds only white space. */
    public static boolean isEmpty(String text, boolean blankIsEmpty) {
        return text == null || (blankIsEmpty ? text.trim().isEmpty() : text.isEmpty());
    }

    public static String[] split(String text, char separator) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /** Same as replace: every occurrence of target (taken literally) replaced. */
    public static String replaceAll(String text, String target, String replacement) {
        return replace(text, target, replacement);
    }

    /** Same as formatFileSize. */
    public static String formatSize(long size, boolean withDecimal) {
        return formatFileSize(size, withDecimal);
    }

    /** A file size in bytes, KB, MB or GB (1024 steps); withDecimal keeps one decimal above bytes. */
    public static String formatFileSize(long size, boolean withDecimal) {
        String[] units = {"bytes", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0)
            return size + " " + units[0];
        return String.format(withDecimal ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    /** Whether an iCalendar date-time ("20261218T101500Z") is given in UTC. */
    public static boolean isUtcDateString(String text) {
        return text != null && text.endsWith("Z");
    }

    /**
     * An iCalendar date ("20261218") or date-time ("20261218T101500", with "Z": UTC) as a Date, read
     * in the zone zoneId (null: the default zone); null when the text is no such date.
     */
    public static Date parseDate(String text, String zoneId) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        boolean utc = value.endsWith("Z");
        if (utc) {
            value = value.substring(0, value.length() - 1);
        }
        SimpleDateFormat format = new SimpleDateFormat(value.indexOf('T') < 0 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        format.setLenient(false);
        format.setTimeZone(utc ? TimeZone.getTimeZone("GMT")
                : zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
