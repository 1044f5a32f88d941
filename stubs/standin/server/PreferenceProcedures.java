/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the preference panels.
 */
package standin.server;

import java.util.Map;

/** The procedures of the preference panels. */
final class PreferenceProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private PreferenceProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
