// Number helpers of the framework: parsing with a default for text that is not a number.
package com.uvc.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /** The int in text (surrounding blanks ignored), or def when text is null or not an int. */
    /** The number in text, or def when it is none. */
    public static long parseLong(String text, long def) {
        if (text == null) {
            return def;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The int in text, or def when text is null or not an int. */
    public static int toInt(String text, int def) {
        return parseInt(text, def);
    }
}
