package com.uvc.database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Helpers for SQL text built by the client: date literals. */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /** date as an SQL TIMESTAMP literal (NULL for null), in UTC when utc is set, else in local time. */
    public static String getDbDateString(Date date, boolean utc) {
        if (date == null) {
            return "NULL";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return "TIMESTAMP '" + format.format(date) + "'";
    }

    /**
     * The regular expression that matches what the SQL LIKE pattern matches (ignoring case, as the
     * VARCHAR_IGNORECASE columns do): % any text, _ one character, a backslash escapes the next character. A
     * pattern without wildcards matches text that contains it.
     */
    public static java.util.regex.Pattern getLikePatternHandler(String like) {
        String text = like == null ? "" : like;
        if (text.indexOf('%') < 0 && text.indexOf('_') < 0) {
            text = "%" + text + "%";
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                literal.append(text.charAt(++i));
            } else if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(java.util.regex.Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(java.util.regex.Pattern.quote(literal.toString()));
        }
        return java.util.regex.Pattern.compile(regex.toString(),
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.DOTALL);
    }
}
