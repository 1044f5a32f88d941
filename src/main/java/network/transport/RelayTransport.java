// The channel of a chat-line session held at a relay (what a chat session handle opens): messages
// on it go to the session's other members as full channel requests (type 200) with the session's
// id, rather than as peer packets through the server (type 201) as on the session's own sender.
package network.transport;

import protocol.channel.ChatResult;

public class RelayTransport extends ChatResult {

    private final int sessionId;

    /** link is the connection to the relay; sessionId the chat-line session it carries. */
    public RelayTransport(ChatResult.Link link, int sessionId) {
        super(link);
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
