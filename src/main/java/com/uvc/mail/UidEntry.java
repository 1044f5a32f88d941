/*
 * A local message with its server id, read by message code (EmailAccountCache query 3): the code,
 * the message's UID on the server and its Message-ID header.
 */
package com.uvc.mail;

public class UidEntry {

    public final int code;
    public final String uid;
    public final String messageId;

    public UidEntry(int code, String uid, String messageId) {
        this.code = code;
        this.uid = uid;
        this.messageId = messageId;
    }
}
