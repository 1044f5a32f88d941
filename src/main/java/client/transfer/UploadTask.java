// The sending side of a chat file transfer: waits on this client's listener for the peer that
// names its key (or meets it at the relay when the address is a relay's), then sends the file
// from the offset the peer asks for. See FileTransferTask.
package client.transfer;

import app.contacts2.ChatContactList;
import app.model.ContactRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public class UploadTask extends FileTransferTask {

    private boolean listen = true;
    private boolean encrypted;
    private int sessionId;
    private Runnable ready;

    /**
     * Sends file to user peerUser; address is the peer's ("host:port", or "host:port key" at the
     * relay); token the key the peer named (none, "" or "0": a new random key).
     */
    public UploadTask(ChatContactList contactList, ContactRecord record, PeerSocketFactory factory, File file,
                      String peerUser, String address, String token, boolean viaTunnel) {
        super(contactList, record, factory, file, peerUser, address, token, viaTunnel);
        if (token == null || token.isEmpty() || token.equals("0")) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            this.key = hex.toString();
        }
    }

    /** The chat session the transfer belongs to; mode 1 encrypts the bytes. */
    public void setSessionInfo(int sessionId, int mode) {
        this.sessionId = sessionId;
        this.encrypted = mode == 1;
    }

    /**
     * Gets ready: with listen the peer is expected on this client's listener (through the relay
     * both sides connect). Once started, ready runs on the event thread (it shows the wait in the
     * chat window) while the transfer waits: it tells the peer where and with what key to connect.
     */
    public void begin(boolean listen, Runnable ready) {
        this.listen = listen;
        if (listen && !isRelayed()) {
            factory.expect(key);
        }
        this.ready = ready;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** The key the peer names when connecting (and the encryption's key). */
    public String getKey() {
        return key;
    }

    /** Where the transfer meets its peer: the relay's "host:port key", else this client's listener. */
    public String getAddress() {
        return isRelayed() ? address : factory.getMyPeerID(null);
    }

    public int getSessionId() {
        return sessionId;
    }

    private boolean isRelayed() {
        return address != null && address.trim().indexOf(' ') > 0;
    }

    @Override
    boolean transfer() throws IOException {
        if (ready != null) {
            try {
                javax.swing.SwingUtilities.invokeAndWait(ready);
            } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
                throw new IOException(e);
            }
        }
        Socket socket;
        if (isRelayed() || !listen) {
            socket = factory.connect(address, key);
        } else {
            socket = factory.accept(key, PeerSocketFactory.CONNECT_TIMEOUT);
        }
        if (socket == null) {
            setErrorCode(ERROR_CONNECTION);
            return false;
        }
        setSocket(socket);
        String request = PeerSocketFactory.readLine(socket.getInputStream());
        if (request == null || !request.startsWith("OFFSET ")) {
            setErrorCode(ERROR_CONNECTION);
            return false;
        }
        long offset = Long.parseLong(request.substring(7).trim());
        long length = file.length();
        if (offset < 0 || offset > length) {
            offset = 0;
        }
        total = length;
        writeLine(socket, "SIZE " + length + " " + (encrypted ? 1 : 0) + " " + offset);
        socket.setSoTimeout(0);
        Cipher cipher = encrypted ? cipher(key, offset, Cipher.ENCRYPT_MODE) : null;
        OutputStream out = socket.getOutputStream();
        long sent = offset;
        progressed(sent);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            byte[] buffer = new byte[32768];
            int n;
            while (sent < length && !isCanceled() && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent))) > 0) {
                out.write(cipher != null ? cipher.update(buffer, 0, n) : buffer, 0, n);
                sent += n;
                progressed(sent);
            }
            out.flush();
        }
        if (sent < length) {
            return false;
        }
        // the peer closes when it has every byte
        InputStream ack = socket.getInputStream();
        socket.setSoTimeout(PeerSocketFactory.CONNECT_TIMEOUT);
        String done = PeerSocketFactory.readLine(ack);
        return "DONE".equals(done);
    }
}
