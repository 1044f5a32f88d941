// String helpers of the framework: splitting on one separator character.
package com.uvc.utils;

import java.util.ArrayList;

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
}
