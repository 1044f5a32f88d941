// STAND-IN for the media session library (audio/video sessions through a media server), which
// needs a capture device and a renderer this machine lacks. It does what the callers need of the
// connection itself: login opens a TCP connection to the media server's address and port in the
// background and announces the user; the status tells connecting (1), connected (2) or failed (0);
// getChannel is the sender over that connection (one line "type\ttext" per message). No media is
// captured, sent or rendered.
package media.session;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import messenger.protocol.ChannelRequest;
import protocol.channel.ChatResult;

public class SessionHandle {

    /** The state of the connection: its code is 1 while connecting, 2 once connected, 0 when it failed or closed. */
    public static final class Status {
        private volatile int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static final AtomicInteger SESSION_IDS = new AtomicInteger(1);

    private final String address;
    private final int port;
    private final boolean secure;
    private final int type;
    private final int length;
    private final int ownerCode;
    private final Object owner;
    private final int sessionId = SESSION_IDS.getAndIncrement();
    private final Status status = new Status(1);
    private volatile Socket socket;
    private ChatResult channel;

    /**
     * A session at the media server address:port; type and length are the media kind and its
     * frame length, ownerCode the user's code, owner the module that opened it.
     */
    public SessionHandle(String address, int port, boolean secure, int type, int length, int ownerCode, Object owner) {
        this.address = address;
        this.port = port;
        this.secure = secure;
        this.type = type;
        this.length = length;
        this.ownerCode = ownerCode;
        this.owner = owner;
    }

    /** Connects in the background and announces the account; follow it with isConnected/getStatus. */
    public void login(String account, String name, String password, String extra, int mode, int version) {
        Thread connector = new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address, port), 10000);
                OutputStream out = s.getOutputStream();
                out.write(("LOGIN\t" + ownerCode + '\t' + account + '\t' + (name == null ? "" : name) + '\t' + type + '\t' + length + '\t' + version + '\n').getBytes(StandardCharsets.UTF_8));
                out.flush();
                socket = s;
                status.code = 2;
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                status.code = 0;
            }
        }, "media-session-" + sessionId);
        connector.setDaemon(true);
        connector.start();
    }

    public boolean isConnected() {
        return status.code == 2 && socket != null && !socket.isClosed();
    }

    public Status getStatus() {
        return status;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Socket getSocket() {
        return socket;
    }

    /** The sender over this session's connection; the same object for the session's life. */
    public synchronized ChatResult getChannel() {
        if (channel == null) {
            channel = new ChatResult(new Link());
            channel.setStyle(type);
        }
        return channel;
    }

    public void close() {
        status.code = 0;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final class Link implements ChatResult.Link {

        @Override
        public int send(int messageType, ChannelRequest request, String text, byte[] data, boolean synchronous) {
            Socket s = socket;
            if (s == null) {
                return -1;
            }
            try {
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                out.write(messageType + "\t" + (text == null ? "" : text.replace('\n', '\r')) + '\n');
                out.flush();
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public String userName() {
            return Integer.toString(ownerCode);
        }

        @Override
        public Socket socket() {
            return socket;
        }

        @Override
        public String serverAddress() {
            return address;
        }

        @Override
        public int externalPort() {
            Socket s = socket;
            return s == null ? 0 : s.getLocalPort();
        }

        @Override
        public ArrayList<String> registerCookie(int cookie) {
            return new ArrayList<>();
        }

        @Override
        public void releaseCookie(int cookie) {
        }
    }
}
