// String helpers of the framework: splitting on one separator character.
package com.uvc.utils;

import java.util.ArrayList;

public final class StringUtils {

    private StringUtils() {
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
}
