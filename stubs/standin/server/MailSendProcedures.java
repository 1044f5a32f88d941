/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that write mail: compose, reply, drafts, templates, delayed sends, receipts, merge.
 */
package standin.server;

import java.util.Map;

/** The procedures of the mail jobs that write mail: compose, reply, drafts, templates, delayed sends, receipts, merge. */
final class MailSendProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailSendProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
