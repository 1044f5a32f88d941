/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs on folders, search, views and shared mailboxes.
 */
package standin.server;

import java.util.Map;

/** The procedures of the mail jobs on folders, search, views and shared mailboxes. */
final class MailFolderProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailFolderProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
