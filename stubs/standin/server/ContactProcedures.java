/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the contact-list jobs.
 */
package standin.server;

import java.util.Map;

/** The procedures of the contact-list jobs. */
final class ContactProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private ContactProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
