// The sockets of the chat's file transfers between two clients. Each client listens on one port
// (on the address of its link to the server); a peer that connects names the transfer's token on
// its first line ("PEER token") and is handed to the transfer waiting for that token. A transfer
// through the server's relay connects both sides to the relay address ("host:port key") and names
// the key ("RELAY key"); the relay pairs the two connections with one key and passes the bytes.
// The P2P kind stands for the peer-to-peer engine of the original program, which this machine
// lacks: its sockets are the direct ones.
package client.transfer;

import com.uvc.core.ApplicationInterface;
import com.uvc.utils.UVCLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

public class PeerSocketFactory {

    /** How long a side waits for its peer to connect or answer. */
    public static final int CONNECT_TIMEOUT = 60000;

    private final ApplicationInterface.SocketType type;
    private final Supplier<InetAddress> localAddress;
    private final Map<String, CompletableFuture<Socket>> waiting = new HashMap<>();
    private ServerSocket listener;
    private volatile boolean engineInitialized;

    /** localAddress gives the address to listen on (that of the link to the server, else loopback). */
    public PeerSocketFactory(ApplicationInterface.SocketType type, Supplier<InetAddress> localAddress) {
        this.type = type;
        this.localAddress = localAddress;
    }

    public ApplicationInterface.SocketType getType() {
        return type;
    }

    public boolean isP2PEngineInitialized() {
        return engineInitialized;
    }

    /** Starts the engine: the listener of this client. */
    public void initializeP2PEngine() {
        try {
            getMyPeerID(null);
            engineInitialized = true;
        } catch (RuntimeException e) {
            UVCLogger.log(e, "initializeP2PEngine: " + e, false);
        }
    }

    /** The address peers connect to, "host:port" of this client's listener (started on first use). */
    public synchronized String getMyPeerID(String name) {
        try {
            ensureListener();
        } catch (IOException e) {
            throw new IllegalStateException("no peer listener: " + e, e);
        }
        return listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort();
    }

    private void ensureListener() throws IOException {
        if (listener != null && !listener.isClosed()) {
            return;
        }
        InetAddress address = localAddress.get();
        listener = new ServerSocket(0, 50, address != null ? address : InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "peer-listener");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        ServerSocket server;
        synchronized (this) {
            server = listener;
        }
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> handOver(socket), "peer-handshake");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    UVCLogger.log(e, "peer listener: " + e, false);
                }
            }
        }
    }

    /** Reads the connecting peer's token and hands the socket to the transfer waiting for it. */
    private void handOver(Socket socket) {
        try {
            socket.setSoTimeout(CONNECT_TIMEOUT);
            String line = readLine(socket.getInputStream());
            CompletableFuture<Socket> slot = null;
            if (line != null && line.startsWith("PEER ")) {
                synchronized (this) {
                    slot = waiting.remove(line.substring(5));
                }
            }
            if (slot == null || !slot.complete(socket)) {
                socket.close();
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing a failed socket
            }
        }
    }

    /** Makes this client ready for the peer that will connect with token (before telling the peer). */
    public synchronized void expect(String token) {
        try {
            ensureListener();
        } catch (IOException e) {
            UVCLogger.log(e, "peer listener: " + e, false);
        }
        waiting.computeIfAbsent(token, t -> new CompletableFuture<>());
    }

    /** Forgets the peer expected with token (a cancelled transfer). */
    public synchronized void forget(String token) {
        CompletableFuture<Socket> slot = waiting.remove(token);
        if (slot != null) {
            slot.cancel(false);
        }
    }

    /** Waits up to timeout ms for the peer that connects with token; null when none came. */
    public Socket accept(String token, long timeout) throws IOException {
        CompletableFuture<Socket> slot;
        synchronized (this) {
            expect(token);
            slot = waiting.get(token);
        }
        try {
            return slot.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            forget(token);
            slot.cancel(false);
            return slot.isCancelled() ? null : slot.getNow(null);
        } catch (InterruptedException e) {
            forget(token);
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | java.util.concurrent.CancellationException e) {
            return null;
        }
    }

    /**
     * Connects to a peer: address "host:port" is a peer's listener (the token names the transfer),
     * "host:port key" the relay (the key pairs the two sides).
     */
    public Socket connect(String address, String token) throws IOException {
        String target = address.trim();
        String key = null;
        int space = target.indexOf(' ');
        if (space > 0) {
            key = target.substring(space + 1).trim();
            target = target.substring(0, space);
        }
        int colon = target.lastIndexOf(':');
        if (colon <= 0) {
            throw new IOException("no port in peer address " + address);
        }
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), CONNECT_TIMEOUT);
        socket.setSoTimeout(CONNECT_TIMEOUT);
        String hello = key != null ? "RELAY " + key : "PEER " + token;
        OutputStream out = socket.getOutputStream();
        out.write((hello + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return socket;
    }

    /** Stops listening; transfers still waiting get no peer. */
    public synchronized void close() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        for (CompletableFuture<Socket> slot : waiting.values()) {
            slot.cancel(false);
        }
        waiting.clear();
        engineInitialized = false;
    }

    /** One line of text (UTF-8, ending in \n) read byte by byte, so no data after it is taken. */
    static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (b == '\n') {
                return line.toString(StandardCharsets.UTF_8);
            }
            if (line.size() > 4096) {
                throw new IOException("line too long");
            }
            line.write(b);
        }
    }
}
