/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that sync mail: send and receive, background sync, downloads, attachments.
 */
package standin.server;

import java.util.Map;

/** The procedures of the mail jobs that sync mail: send and receive, background sync, downloads, attachments. */
final class MailSyncProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailSyncProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
