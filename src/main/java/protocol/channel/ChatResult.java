package protocol.channel;

import messenger.protocol.ChannelRequest;

/**
 * The session's sender: puts a message (a ChannelRequest with its text and data) on the link to
 * the server, which relays it to the destination user. Packet type 200 is a message through the
 * server. A synchronous send waits for the server's answer. It also tells about the link itself
 * (handle, socket, ports) and collects the server's port-mapping replies for peer connections.
 */
public class ChatResult {

    /** What the sender writes through: the session's link to the server. */
    public interface Link {

        /** Sends one message; returns the server's status (0 delivered), 0 when not waiting, or -1 when not connected. */
        int send(int type, ChannelRequest request, String text, byte[] data, boolean synchronous);

        /** The handle the session signs in with. */
        String userName();

        /** The socket to the server, or null when not connected. */
        java.net.Socket socket();

        /** The host name or address of the server the session signs in at. */
        String serverAddress();

        /** This end's port of the link as the server sees it (after any address translation); 0 when not connected. */
        int externalPort();

        /** Starts collecting the server's port-mapping lines for the cookie into the returned list. */
        java.util.ArrayList<String> registerCookie(int cookie);

        /** Stops collecting the port-mapping lines for the cookie. */
        void releaseCookie(int cookie);
    }

    /** Seconds without a sign of life from the server after which the link is probed (see ClientSession.getClient). */
    public static final int IDLE_SECONDS = 60;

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

    /**
     * As send, for a packet of peer chat: type 201 with a DirectPacket header (the server passes it
     * to the peer's sessions), or type 200 with a full ChannelRequest.
     */
    public boolean sendPacket(int type, String text, boolean option, ChannelRequest packet, boolean synchronous) {
        return link.send(type, packet, text, null, synchronous) == 0;
    }

    /** Set by the side that closes this channel (1: closed by this client); -1 while nobody set it. */
    private volatile int state = -1;

    /**
     * The channel's state: the value set with setState, else 1 while the link to the server is
     * connected and 0 when it is not.
     */
    public int getState() {
        int s = state;
        return s >= 0 ? s : (link.socket() != null ? 1 : 0);
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The kind of media channel this sender belongs to (set by the media session that opened it); 0 for the session's sender. */
    private volatile int style;

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public String getUserName() {
        return link.userName();
    }

    public java.net.Socket getSocket() {
        return link.socket();
    }

    public String getServerAddress() {
        return link.serverAddress();
    }

    /** This end's port of the link to the server as the server sees it; 0 when not connected. */
    public int getExternalPort() {
        return link.externalPort();
    }

    /** This end's local port of the link to the server; 0 when not connected. */
    public int getInternalPort() {
        java.net.Socket socket = link.socket();
        return socket == null ? 0 : socket.getLocalPort();
    }

    /**
     * The list the server's replies to the UDP probes sent with this cookie are added to, one line
     * "cookie\trequestedPort\texternalPort" each; synchronize on the list to read it.
     */
    public java.util.ArrayList<String> registerCookie(int cookie) {
        return link.registerCookie(cookie);
    }

    public void releaseCookie(int cookie) {
        link.releaseCookie(cookie);
    }
}
