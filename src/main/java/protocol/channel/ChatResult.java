package protocol.channel;

import messenger.protocol.ChannelRequest;

/**
 * The session's sender: puts a message (a ChannelRequest with its text and data) on the link to
 * the server, which relays it to the destination user. Packet type 200 is a message through the
 * server. A synchronous send waits for the server's answer.
 */
public class ChatResult {

    /** What the sender writes through: the session's link to the server. */
    public interface Link {

        /** Sends one message; returns the server's status (0 delivered), 0 when not waiting, or -1 when not connected. */
        int send(int type, ChannelRequest request, String text, byte[] data, boolean synchronous);
    }

    private final Link link;

    public ChatResult(Link link) {
        this.link = link;
    }

    /**
     * Sends text with the request's header. The third argument is a transport option this session
     * does not use. Returns whether the server delivered the message to the user (or, not
     * synchronous, whether it went out).
     */
    public boolean send(int type, String text, boolean option, ChannelRequest request, boolean synchronous) {
        return link.send(type, request, text, null, synchronous) == 0;
    }

    /** As send, with the first dataLength bytes of data carried along. */
    public boolean sendData(int type, String text, boolean option, byte[] data, int dataLength, ChannelRequest request, boolean synchronous) {
        byte[] block = data == null ? null : java.util.Arrays.copyOf(data, dataLength);
        return link.send(type, request, text, block, synchronous) == 0;
    }
}
