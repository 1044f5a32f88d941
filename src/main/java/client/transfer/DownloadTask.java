// The receiving side of a chat file transfer: connects to the peer's address with the peer's key
// (at the relay when the address is a relay's), names the offset it already has and writes what
// comes into the file. See FileTransferTask.
package client.transfer;

import app.contacts2.ChatContactList;
import app.model.ContactRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.crypto.Cipher;

public class DownloadTask extends FileTransferTask {

    private long offset;
    private int sessionId;

    /** Receives into file from user peerUser at address ("host:port" or "host:port key") with the peer's key token. */
    public DownloadTask(ChatContactList contactList, ContactRecord record, PeerSocketFactory factory, File file,
                        String peerUser, String address, String token, boolean viaTunnel) {
        super(contactList, record, factory, file, peerUser, address, token, viaTunnel);
    }

    /** Resumes the transfer of the chat session at offset (the bytes the file already has). */
    public void setOffset(int sessionId, long offset) {
        this.sessionId = sessionId;
        this.offset = offset;
    }

    /** Readies a resumed transfer: false when the file does not hold the bytes up to the offset. */
    public boolean prepare() {
        if (offset <= 0) {
            return true;
        }
        if (!file.isFile() || file.length() < offset) {
            return false;
        }
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "rw")) {
            f.setLength(offset);
            return true;
        } catch (IOException e) {
            setErrorCode(ERROR_WRITE);
            return false;
        }
    }

    @Override
    boolean transfer() throws IOException {
        Socket socket = factory.connect(address, key);
        setSocket(socket);
        writeLine(socket, "OFFSET " + offset);
        String answer = PeerSocketFactory.readLine(socket.getInputStream());
        if (answer == null || !answer.startsWith("SIZE ")) {
            setErrorCode(ERROR_CONNECTION);
            return false;
        }
        String[] parts = answer.substring(5).trim().split(" ");
        long length = Long.parseLong(parts[0]);
        boolean encrypted = parts.length > 1 && parts[1].equals("1");
        long start = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
        total = length;
        socket.setSoTimeout(0);
        Cipher cipher = encrypted ? cipher(key, start, Cipher.DECRYPT_MODE) : null;
        long received = start;
        progressed(received);
        OutputStream out;
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file, start > 0);
        } catch (IOException e) {
            setErrorCode(ERROR_WRITE);
            throw e;
        }
        try (OutputStream fileOut = out) {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[32768];
            int n;
            while (received < length && !isCanceled() && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - received))) > 0) {
                try {
                    fileOut.write(cipher != null ? cipher.update(buffer, 0, n) : buffer, 0, n);
                } catch (IOException e) {
                    setErrorCode(ERROR_WRITE);
                    throw e;
                }
                received += n;
                progressed(received);
            }
        }
        if (received < length) {
            return false;
        }
        writeLine(socket, "DONE");
        return true;
    }

    public int getSessionId() {
        return sessionId;
    }
}
