package client.session;

import crypto.cipher.MessageCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import messenger.protocol.ChannelRequest;

/**
 * The session's socket to the server: signs in, sends procedure calls and messages as Wire frames,
 * and runs a reader thread that hands replies to the waiting callers and relayed messages to the
 * session.
 */
class ServerConnection {

    static final int TIMEOUT_SECONDS = 30;

    /** A received ROWS frame. */
    static final class Rows {
        int status;
        int key;
        boolean more;
        List<Object[]> rows = new ArrayList<>();
    }

    /** A received DELIVER frame. */
    static final class Delivery {
        int type;
        ChannelRequest request;
        String text;
        byte[] data;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, CompletableFuture<Rows>> calls = new ConcurrentHashMap<>();
    private final Map<Integer, CompletableFuture<Integer>> sends = new ConcurrentHashMap<>();

    /** The calls and sends that still wait for the server's answer. */
    int pendingCount() {
        return calls.size() + sends.size();
    }
    private volatile boolean open = true;

    int userCode;
    long serverTime;
    String signInText;
    /** This end's port as the server sees it, and the user's name, from the sign-in answer. */
    int externalPort;
    String userName;
    /** Product codes the server says the user has paid for. */
    final List<String> subscriptions = new ArrayList<>();

    /** Connects and signs in; throws when the server is not there or refuses the handle and password. */
    ServerConnection(String host, int port, String handle, String password) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        try {
            synchronized (out) {
                out.writeByte(Wire.SIGN_IN);
                Wire.writeString(out, handle);
                Wire.writeString(out, MessageCipher.encrypt(password, 0, 0, 2));
                out.flush();
            }
            socket.setSoTimeout(TIMEOUT_SECONDS * 1000);
            if (in.readByte() != Wire.SIGNED_IN) {
                throw new IOException("unexpected answer to sign-in");
            }
            int status = in.readInt();
            userCode = in.readInt();
            serverTime = in.readLong();
            signInText = Wire.readString(in);
            for (int n = in.readInt(); n > 0; n--) {
                subscriptions.add(Wire.readString(in));
            }
            externalPort = in.readInt();
            userName = Wire.readString(in);
            if (status != 0) {
                throw new IOException("sign-in refused: " + signInText);
            }
            socket.setSoTimeout(0);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Starts the reader thread; deliveries and port-mapping lines go to the given consumers, and
     * onClose runs when the link drops.
     */
    void start(Consumer<Delivery> deliveries, Consumer<String> mappings, Runnable onClose) {
        Thread reader = new Thread(() -> read(deliveries, mappings, onClose), "server-reader-" + userCode);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Consumer<Delivery> deliveries, Consumer<String> mappings, Runnable onClose) {
        try {
            while (true) {
                byte type = in.readByte();
                if (type == Wire.ROWS) {
                    int id = in.readInt();
                    Rows rows = new Rows();
                    rows.status = in.readInt();
                    rows.key = in.readInt();
                    rows.more = in.readBoolean();
                    int columns = in.readInt();
                    int count = in.readInt();
                    for (int r = 0; r < count; r++) {
                        Object[] row = new Object[columns];
                        for (int c = 0; c < columns; c++) {
                            row[c] = Wire.readValue(in);
                        }
                        rows.rows.add(row);
                    }
                    CompletableFuture<Rows> waiting = calls.remove(id);
                    if (waiting != null) {
                        waiting.complete(rows);
                    }
                } else if (type == Wire.SENT) {
                    int id = in.readInt();
                    int status = in.readInt();
                    CompletableFuture<Integer> waiting = sends.remove(id);
                    if (waiting != null) {
                        waiting.complete(status);
                    }
                } else if (type == Wire.DELIVER) {
                    Delivery d = new Delivery();
                    d.type = in.readInt();
                    d.request = Wire.readRequest(in);
                    d.text = Wire.readString(in);
                    d.data = Wire.readBytes(in);
                    d.request.body = d.text == null ? "" : d.text;
                    deliveries.accept(d);
                } else if (type == Wire.MAPPED) {
                    mappings.accept(Wire.readString(in));
                } else {
                    throw new IOException("bad frame " + type);
                }
            }
        } catch (IOException e) {
            if (open) {
                System.err.println("Connection to the server lost: " + e);
            }
        } finally {
            open = false;
            IOException lost = new IOException("connection to the server closed");
            calls.values().forEach(f -> f.completeExceptionally(lost));
            sends.values().forEach(f -> f.completeExceptionally(lost));
            onClose.run();
        }
    }

    java.net.Socket socket() {
        return socket;
    }

    boolean isOpen() {
        return open;
    }

    /** Sends a procedure call; the future completes with the first rows (or the statement's result). */
    CompletableFuture<Rows> call(int[] idHolder, String procedure, int mode, int recordCount, Object[] params) throws IOException {
        int id = nextId.getAndIncrement();
        idHolder[0] = id;
        CompletableFuture<Rows> result = new CompletableFuture<>();
        calls.put(id, result);
        synchronized (out) {
            out.writeByte(Wire.CALL);
            out.writeInt(id);
            Wire.writeString(out, procedure);
            out.writeInt(mode);
            out.writeInt(recordCount);
            out.writeInt(params.length);
            for (Object p : params) {
                Wire.writeValue(out, p);
            }
            out.flush();
        }
        return result;
    }

    CompletableFuture<Rows> fetch(int id, int recordCount) throws IOException {
        CompletableFuture<Rows> result = new CompletableFuture<>();
        calls.put(id, result);
        synchronized (out) {
            out.writeByte(Wire.FETCH);
            out.writeInt(id);
            out.writeInt(recordCount);
            out.flush();
        }
        return result;
    }

    void closeResult(int id) throws IOException {
        synchronized (out) {
            out.writeByte(Wire.CLOSE);
            out.writeInt(id);
            out.flush();
        }
    }

    /** Sends a message; the future completes with the server's status (0 delivered, 1 stored). */
    CompletableFuture<Integer> send(int type, ChannelRequest request, String text, byte[] data) throws IOException {
        int id = nextId.getAndIncrement();
        CompletableFuture<Integer> result = new CompletableFuture<>();
        sends.put(id, result);
        synchronized (out) {
            out.writeByte(Wire.SEND);
            out.writeInt(id);
            out.writeInt(type);
            Wire.writeRequest(out, request);
            Wire.writeString(out, text);
            Wire.writeBytes(out, data);
            out.flush();
        }
        return result;
    }

    static <T> T await(CompletableFuture<T> future) throws IOException {
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (java.util.concurrent.TimeoutException e) {
            throw new IOException("no answer from the server", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
