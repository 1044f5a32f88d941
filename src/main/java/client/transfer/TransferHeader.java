// The text of the chat's file-transfer messages, lines ending in \r:
//   93 offer:   V1, transferId, file name, size, 1 when the sender has the P2P engine
//   94 accept:  V3, receiver's address, transferId, "socketType\ttoken\tproxy\tencrypt", p2p policy
//   95 cancel:  V1, address, transferId
//   96 start:   V2, sender's address, transferId, file name, size,
//               "socketType\tkey\tencrypted\tresumeOffset\tflags"
// parse* read one into the fields; buildMessage writes a 96.
package client.transfer;

import app.model.ContactRecord;

import com.uvc.core.ApplicationInterface;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.io.File;

public class TransferHeader {

    /** Transfer modes of the preferences: automatic, direct connections only, always through the relay. */
    public static final int MODE_AUTOMATIC = 0, MODE_DIRECT = 1, MODE_RELAY = 2;

    public ApplicationInterface.SocketType socketType = ApplicationInterface.SocketType.REGULAR;
    public String transferId;
    public String fileName;
    public long fileSize;
    public String host;
    public String token;
    public boolean viaTunnel;
    public boolean proxyRequested;
    public boolean encrypted;
    public long resumeOffset;
    public int p2pPolicy;
    /** The file is at or over the relay's size limit. */
    public boolean overProxyLimit;

    private static String[] lines(String text) {
        return StringUtils.split(text == null ? "" : text, '\r');
    }

    private static String field(String[] values, int index) {
        return index < values.length ? values[index] : null;
    }

    private static ApplicationInterface.SocketType socketType(String value) {
        ApplicationInterface.SocketType[] types = ApplicationInterface.SocketType.values();
        int index = NumberUtils.parseInt(value, 0);
        return index >= 0 && index < types.length ? types[index] : ApplicationInterface.SocketType.REGULAR;
    }

    /** Reads an offer (93). */
    public void parse(String text) {
        String[] l = lines(text);
        transferId = field(l, 1);
        fileName = field(l, 2);
        fileSize = parseLong(field(l, 3));
        socketType = "1".equals(field(l, 4)) ? ApplicationInterface.SocketType.P2P : ApplicationInterface.SocketType.REGULAR;
    }

    /** Reads the transfer id (and the address) of an accept (94) or cancel (95). */
    public void parseReply(String text) {
        String[] l = lines(text);
        host = field(l, 1);
        transferId = field(l, 2);
    }

    /**
     * Reads an accept (94) for a file of fileLength bytes: the transfer goes through the relay
     * when the receiver asks for it (or transferMode says always) unless transferMode says direct
     * only; proxyLimit is the relay's largest file.
     */
    public void parseWithLimits(String text, long proxyLimit, long fileLength, int transferMode) {
        String[] l = lines(text);
        host = field(l, 1);
        transferId = field(l, 2);
        String[] options = StringUtils.split(field(l, 3) == null ? "" : field(l, 3), '\t');
        socketType = socketType(field(options, 0));
        token = field(options, 1);
        proxyRequested = "1".equals(field(options, 2));
        encrypted = "1".equals(field(options, 3));
        p2pPolicy = NumberUtils.parseInt(field(l, 4), 0);
        viaTunnel = transferMode != MODE_DIRECT && (proxyRequested || transferMode == MODE_RELAY);
        overProxyLimit = proxyLimit > 0 && fileLength >= proxyLimit;
        if (viaTunnel) {
            socketType = ApplicationInterface.SocketType.TUNNELPROXY;
        }
    }

    /** Reads a start (96); under transferMode direct only a relay address is not taken. */
    public void parseWithExtra(String text, int transferMode) {
        String[] l = lines(text);
        host = field(l, 1);
        transferId = field(l, 2);
        fileName = field(l, 3);
        fileSize = parseLong(field(l, 4));
        String[] options = StringUtils.split(field(l, 5) == null ? "" : field(l, 5), '\t');
        socketType = socketType(field(options, 0));
        token = field(options, 1);
        encrypted = "1".equals(field(options, 2));
        resumeOffset = parseLong(field(options, 3));
        viaTunnel = socketType == ApplicationInterface.SocketType.TUNNELPROXY;
        if (viaTunnel && transferMode == MODE_DIRECT) {
            viaTunnel = false;
        }
    }

    /**
     * The start (96) of record's transfer of file: where the receiver connects (peerAddress), the
     * key it names, whether the bytes are encrypted (encryptionMode 1), resumeOffset; relayOnly
     * and retry are sent as flags.
     */
    public static String buildMessage(ContactRecord record, File file, ApplicationInterface.SocketType socketType, String peerAddress,
                                      boolean encrypted, String key, int encryptionMode, boolean relayOnly, boolean retry, int resumeOffset) {
        StringBuilder b = new StringBuilder("V2\r");
        b.append(peerAddress).append('\r');
        b.append(record.getTransferId()).append('\r');
        b.append(file.getName()).append('\r');
        b.append(file.length()).append('\r');
        b.append(socketType.ordinal()).append('\t').append(key).append('\t').append(encrypted && encryptionMode == 1 ? 1 : 0);
        b.append('\t').append(resumeOffset).append('\t').append((relayOnly ? 1 : 0) | (retry ? 2 : 0)).append('\r');
        return b.toString();
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
