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
}
