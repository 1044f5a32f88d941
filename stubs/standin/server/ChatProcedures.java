/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the chat jobs (chat history).
 */
package standin.server;

import java.util.Map;

/** The procedures of the chat jobs (chat history). */
final class ChatProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private ChatProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
    }
}
