// The channel of the session's own link to the server (ClientSession's sender), which relays what goes
// on it: a chat on it sends full channel requests (type 200) naming the chat's channel, and invites by
// them (PeerSession: not "relayed"), whereas a chat on a session server's connection (SessionHandle)
// sends peer packets (type 201) and invites with the session server's address.
package network.transport;

import protocol.channel.ChatResult;

public class RelayTransport extends ChatResult {

    private final int sessionId;

    /** link is the connection to the server; sessionId the chat-line session it carries (0: none of its own). */
    public RelayTransport(ChatResult.Link link, int sessionId) {
        super(link);
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
