// The state of the IDLE watch that ProtocolFactory keeps on an account's folder: when it started
// and whether it has ended. A watch is renewed before servers drop it (RFC 2177: 29 minutes).
package com.uvc.mail;

public class FolderStatus {

    static final long RENEW_MILLIS = 25 * 60 * 1000L;

    final long startMillis = System.currentTimeMillis();
    volatile boolean ended;

    /** The watch has ended or is due for renewal. */
    public boolean isExpired() {
        return ended || System.currentTimeMillis() - startMillis > RENEW_MILLIS;
    }
}
