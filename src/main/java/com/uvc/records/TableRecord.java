/*
 * A row of a cached table as the record layer updates it: the row's code (primary key).
 */
package com.uvc.records;

public class TableRecord {

    /** The row's Code column. */
    public int code;

    public TableRecord(int code) {
        this.code = code;
    }
}
