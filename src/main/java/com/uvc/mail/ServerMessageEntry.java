/*
 * One message of an account folder as the mail sync knows it: its id on the server (IMAP UID or
 * POP3 UIDL), when it was taken, the code of the local message and its flags (0x80 read, 8 answered,
 * 4 flagged).
 */
package com.uvc.mail;

import java.util.Date;

public class ServerMessageEntry {

    public final String uid;
    public final Date created;
    public int code;
    public int flags;
    /** The flags last seen on the server, -1 when not seen yet. */
    int serverFlags = -1;
    /** Seen on the server in the running pass. */
    boolean seen;

    public ServerMessageEntry(String uid, Date created, int code, int flags) {
        this.uid = uid;
        this.created = created;
        this.code = code;
        this.flags = flags;
    }

    /** The id as a number (IMAP UID); 0 when it is not one. */
    public long getUid() {
        try {
            return Long.parseLong(uid);
        } catch (NumberFormatException | NullPointerException e) {
            return 0L;
        }
    }

    /** The id the server knows the message by, to fetch it again. */
    public String getMessageId() {
        return uid;
    }
}
