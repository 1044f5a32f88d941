/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The relay of the
 * chat's file transfers that the program's server kept.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The file-transfer relay (client.transfer.PeerSocketFactory.connect): both sides of a transfer connect
 * to it on loopback and name the transfer's key on their first line, "RELAY key\n". The relay pairs the
 * two connections that name the same key, then passes the bytes both ways without answering anything
 * itself; when one side ends its stream the other side's stream is ended too, and both are closed once
 * neither sends more. A side whose peer does not come within the wait is closed.
 */
final class Relay implements AutoCloseable {

    /** How long a side waits for its peer (the clients' own wait, PeerSocketFactory.CONNECT_TIMEOUT). */
    static final int PEER_WAIT = 60000;

    private final ServerSocket listener;
    private final Map<String, Socket> waiting = new HashMap<>();

    /** Listens on the loopback port (0 for any free port). */
    Relay(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in-relay-" + listener.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
        synchronized (waiting) {
            for (Socket s : waiting.values()) {
                closeQuietly(s);
            }
            waiting.clear();
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> meet(socket), "stand-in-relay-side");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.err.println("stand-in: relay accept failed: " + e);
                }
            }
        }
    }

    /** Reads the side's key; the first side of a key waits, the second is paired with it. */
    private void meet(Socket socket) {
        String key;
        try {
            socket.setSoTimeout(PEER_WAIT);
            String line = readLine(socket.getInputStream());
            if (line == null || !line.startsWith("RELAY ") || line.substring(6).trim().isEmpty()) {
                closeQuietly(socket);
                return;
            }
            key = line.substring(6).trim();
        } catch (IOException e) {
            closeQuietly(socket);
            return;
        }
        Socket peer;
        synchronized (waiting) {
            peer = waiting.remove(key);
            if (peer == null) {
                waiting.put(key, socket);
            }
        }
        if (peer == null) {
            waitForPeer(key, socket);
            return;
        }
        pair(peer, socket);
    }

    /** Closes the side when no peer named its key within the wait. */
    private void waitForPeer(String key, Socket socket) {
        try {
            Thread.sleep(PEER_WAIT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (waiting) {
            if (waiting.get(key) == socket) {
                waiting.remove(key);
                closeQuietly(socket);
            }
        }
    }

    private static void pair(Socket a, Socket b) {
        AtomicInteger open = new AtomicInteger(2);
        try {
            a.setSoTimeout(0);
            b.setSoTimeout(0);
        } catch (IOException e) {
            closeQuietly(a);
            closeQuietly(b);
            return;
        }
        Thread ab = new Thread(() -> pump(a, b, open), "stand-in-relay-pump");
        ab.setDaemon(true);
        ab.start();
        pump(b, a, open);
    }

    /**
     * Passes the bytes from one side to the other until the first side ends its stream, then ends the
     * other's; the last pump to stop closes both sockets.
     */
    private static void pump(Socket from, Socket to, AtomicInteger open) {
        byte[] buffer = new byte[32768];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side went away: the other is ended below
        }
        try {
            to.shutdownOutput();
        } catch (IOException e) {
            // already closed
        }
        if (open.decrementAndGet() == 0) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    /** One line (UTF-8, ending in \n) read byte by byte, so the bytes after it stay for the peer. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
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
                throw new IOException("relay line too long");
            }
            line.write(b);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
