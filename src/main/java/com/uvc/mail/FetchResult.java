// One message taken from the server by a mail sync: the message, its id in the sync (the server
// UID) and whether its body still has to be parsed.
package com.uvc.mail;

public class FetchResult {

    public final Object message;
    public final String syncId;
    public final boolean parse;

    public FetchResult(Object message, String syncId, boolean parse) {
        this.message = message;
        this.syncId = syncId;
        this.parse = parse;
    }
}
