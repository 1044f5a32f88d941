/*
 * What a sync reports with a record update: the id of the last message taken from the server,
 * stored as the account's LastMessageUID.
 */
package com.uvc.records;

public class UpdateDetails {

    /** The server id (UID) of the last message fetched, or null. */
    public String lastMessageUID;
}
