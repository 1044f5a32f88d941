// A file transfer of the chat running on its own thread: the socket to the peer (see
// PeerSocketFactory), then the file's bytes. The side that downloads names the offset it has
// ("OFFSET n"); the side that uploads answers the file's size and whether it encrypts
// ("SIZE total 0|1") and sends the bytes from the offset on. Encrypted bytes are AES in counter
// mode under a key made from the transfer's token. The chat's contact list hears of the progress
// and the end; the transfer record keeps the task (getTransfer(), getProgress()). A transfer
// that ends with all bytes over counts as done (getPercent() 100), else as failed or cancelled.
package client.transfer;

import app.contacts2.ChatContactList;
import app.model.ContactRecord;

import core.api.TransferProgress;

import com.uvc.utils.UVCLogger;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class FileTransferTask implements Runnable, TransferProgress {

    /** The error code of a file that could not be written (read-only folder, full disk). */
    public static final int ERROR_WRITE = 1;
    /** The error code of a peer that could not be reached or broke off. */
    public static final int ERROR_CONNECTION = 2;

    final ChatContactList contactList;
    final ContactRecord record;
    final PeerSocketFactory factory;
    final File file;
    final String peerUser;
    final String address;
    String key;
    final boolean viaTunnel;
    private volatile boolean canceled;
    private volatile int errorCode;
    private volatile boolean finished;
    volatile long total = -1;
    volatile long done;
    private int lastPercent = -1;
    private volatile Socket socket;
    private Thread thread;

    FileTransferTask(ChatContactList contactList, ContactRecord record, PeerSocketFactory factory, File file,
                     String peerUser, String address, String key, boolean viaTunnel) {
        this.contactList = contactList;
        this.record = record;
        this.factory = factory;
        this.file = file;
        this.peerUser = peerUser;
        this.address = address;
        this.key = key;
        this.viaTunnel = viaTunnel;
        if (record != null) {
            record.setTransfer(this);
            record.setProgress(this);
        }
    }

    /** Starts the transfer on its own thread. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this, getClass().getSimpleName() + " " + file.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Opens the socket to the peer and moves the bytes; true when the whole file went over. */
    abstract boolean transfer() throws IOException;

    @Override
    public void run() {
        boolean success = false;
        if (contactList != null) {
            contactList.onTransferAttached(record);
        }
        try {
            success = transfer() && !canceled;
        } catch (Throwable e) {
            if (errorCode == 0) {
                errorCode = ERROR_CONNECTION;
            }
            if (!canceled) {
                UVCLogger.log(e, getClass().getSimpleName() + ": " + e, false);
            }
        } finally {
            closeSocket();
            if (!success && !canceled && errorCode == 0) {
                errorCode = ERROR_CONNECTION;
            }
            finished = true;
        }
        if (contactList != null) {
            // the contact list takes the flag as "cancelled": it then tells the chat of a
            // cancelled, a finished (all bytes over) or a failed transfer
            contactList.onTransferFinished(record, canceled);
            contactList.onTransferDetached(record);
        }
    }

    /** Stops the transfer: the socket closes and the peer sees the end. */
    public void cancel() {
        canceled = true;
        factory.forget(key);
        closeSocket();
    }

    @Override
    public void stop() {
        cancel();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isFinished() {
        return finished;
    }

    /** 0 for none, ERROR_WRITE or ERROR_CONNECTION. */
    public int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The file sent, or the file received into. */
    public File getFile() {
        return file;
    }

    public ContactRecord getRecord() {
        return record;
    }

    public long getBytesDone() {
        return done;
    }

    /** The file's size in bytes, -1 before the peer told it. */
    public long getTotal() {
        return total;
    }

    @Override
    public int getPercent() {
        long size = total;
        if (size <= 0) {
            return finished && errorCode == 0 && !canceled ? 100 : 0;
        }
        return (int) Math.min(100, done * 100 / size);
    }

    void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        if (canceled) {
            closeSocket();
            throw new IOException("transfer cancelled");
        }
    }

    void progressed(long bytes) {
        done = bytes;
        int percent = getPercent();
        if (percent != lastPercent) {
            lastPercent = percent;
            if (contactList != null) {
                contactList.onTransferProgress(record, percent);
            }
        }
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing only
            }
        }
    }

    static void writeLine(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** The cipher of the transfer's bytes from offset on, under a key made from token. */
    static Cipher cipher(String token, long offset, int mode) throws IOException {
        try {
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] counter = new byte[16];
            long block = offset / 16;
            for (int i = 15; i >= 8; i--) {
                counter[i] = (byte) block;
                block >>>= 8;
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(counter));
            int skip = (int) (offset % 16);
            if (skip > 0) {
                cipher.update(new byte[skip]);
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("no cipher: " + e, e);
        }
    }
}
