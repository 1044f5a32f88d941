/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that read mail: folders' lists, the pane, message windows, delete, move, flags, categories, follow-up, printing.
 */
package standin.server;

import java.util.Map;

/** The procedures of the mail jobs that read mail: folders' lists, the pane, message windows, delete, move, flags, categories, follow-up, printing. */
final class MailJobProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailJobProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
