/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs on history, links, tickets, rules and request mails.
 */
package standin.server;

import java.util.Map;

/** The procedures of the mail jobs on history, links, tickets, rules and request mails. */
final class MailHistoryProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailHistoryProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
