/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs (reading, writing, history, requests).
 */
package standin.server;

import java.util.Map;

/** The procedures of the mail jobs (reading, writing, history, requests). */
final class MailJobProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailJobProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
