package com.uvc.database;

import java.util.Date;

/**
 * A forward-only row cursor over the result of a query, local (H2) or remote (a server stored
 * procedure). Column indexes are 0-based; moveNext() must be called before reading the first row.
 */
public interface ResultSetInterface {

    /** Moves to the next row; false when there are no more rows. */
    boolean moveNext();

    /** The column as an int (0 when NULL). */
    int getLong(int column);

    /** The column as a short (0 when NULL). */
    short getShort(int column);

    /** The column as text, or null. */
    String getString(int column);

    /** The column as text, "" when NULL. */
    String getStringNoNull(int column);

    /** The column as a date in local time, or null. */
    Date getDate(int column);

    /** The column, stored in UTC, as a date, or null. */
    Date getUTCDate(int column);

    /** The column as bytes, or null. */
    byte[] getBlob(int column);

    /** The column as a boolean (non-zero number or "true"). */
    boolean getBoolean(int column);

    boolean isFieldNull(int column);

    /** True when the rows come from the server, false when from the local database. */
    boolean isRemoteResultSet();

    /** Releases the rows (and a local connection). */
    void close();
}
