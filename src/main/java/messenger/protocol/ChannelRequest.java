package messenger.protocol;

import com.uvc.services.MessengerMessageInterface;

/**
 * A message between users: its header (subject, sender handle, source and destination user codes,
 * command, priority, status, flags, chat channel) and, once received, its text. The session's
 * sender puts it on the wire; the server relays it to the destination user's sessions.
 */
public class ChannelRequest implements MessengerMessageInterface {

    /** Version of the messages this client writes; 300 and later carry encrypted bodies with flag 0x200. */
    public static final int MESSAGE_VERSION = 380;

    /** The server's own service users (not people): 309370 the real-time server, 309374 the mail service. */
    public static boolean isSystemUser(int userCode) {
        return userCode == 309370 || userCode == 309374;
    }

    public String subject = "";
    public String handle = "";
    public int srcUserId;
    public int destUserId;
    public int cmd;
    public long hash;
    public int priority;
    public int status;
    public int flags;
    public int deliveryFlags;
    public int dbCode;
    public int channelUserId;
    public int channelId;
    public int messageVersion = MESSAGE_VERSION;
    public String recipientsBlob;
    public String body = "";

    public ChannelRequest() {
    }

    public ChannelRequest(String subject, String handle, int srcUserId, int destUserId, int cmd) {
        this.subject = subject;
        this.handle = handle;
        this.srcUserId = srcUserId;
        this.destUserId = destUserId;
        this.cmd = cmd;
    }

    public ChannelRequest(String subject, String handle, int srcUserId, int destUserId, int cmd, long hash,
            int channelUserId, int channelId, int flags, int deliveryFlags) {
        this(subject, handle, srcUserId, destUserId, cmd);
        this.hash = hash;
        this.channelUserId = channelUserId;
        this.channelId = channelId;
        this.flags = flags;
        this.deliveryFlags = deliveryFlags;
    }

    public ChannelRequest(String subject, String handle, int srcUserId, int destUserId, int cmd, int hash,
            byte priority, byte status, int flags, int deliveryFlags, int dbCode) {
        this(subject, handle, srcUserId, destUserId, cmd);
        this.hash = hash;
        this.priority = priority;
        this.status = status;
        this.flags = flags;
        this.deliveryFlags = deliveryFlags;
        this.dbCode = dbCode;
    }

    /** Copies the header of another message (and its text, when it is a ChannelRequest). */
    public void load(MessengerMessageInterface source) {
        subject = source.getSubject();
        handle = source.getHandle();
        srcUserId = source.getSrcUserIDCode();
        destUserId = source.getDestUserIDCode();
        cmd = source.getCmd();
        priority = source.getPriority();
        status = source.getStatus();
        flags = source.getMessageFlags();
        channelId = source.getChannelID();
        channelUserId = source.getChannelUserID();
        messageVersion = source.getMessageVersion();
        if (source instanceof ChannelRequest) {
            ChannelRequest other = (ChannelRequest) source;
            hash = other.hash;
            deliveryFlags = other.deliveryFlags;
            dbCode = other.dbCode;
            recipientsBlob = other.recipientsBlob;
            body = other.body;
        }
    }

    public void setRecipients(String recipients) {
        recipientsBlob = recipients;
    }

    /**
     * Packs the recipients by type (index: recipient type; entries like "code\tname") into the
     * recipients blob: one line "type\tentry\r" per entry.
     */
    public void setRecipients(String[][] recipientsByType) {
        StringBuilder blob = new StringBuilder();
        for (int type = 0; type < recipientsByType.length; type++) {
            if (recipientsByType[type] != null) {
                for (String entry : recipientsByType[type]) {
                    blob.append(type).append('\t').append(entry).append('\r');
                }
            }
        }
        recipientsBlob = blob.toString();
    }

    /** The entries of one recipient type in a recipients blob (UTF-8) as setRecipients packs it; null when it has none. */
    public static String[] readRecipients(int type, byte[] blob) {
        String prefix = type + "\t";
        java.util.List<String> entries = new java.util.ArrayList<>();
        for (String line : new String(blob, java.nio.charset.StandardCharsets.UTF_8).split("\r")) {
            if (line.startsWith(prefix)) {
                entries.add(line.substring(prefix.length()));
            }
        }
        return entries.isEmpty() ? null : entries.toArray(new String[0]);
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getHandle() {
        return handle;
    }

    @Override
    public int getSrcUserIDCode() {
        return srcUserId;
    }

    @Override
    public int getDestUserIDCode() {
        return destUserId;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public int getMessageFlags() {
        return flags;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getChannelID() {
        return channelId;
    }

    @Override
    public int getChannelUserID() {
        return channelUserId;
    }

    @Override
    public int getMessageVersion() {
        return messageVersion;
    }

    /** Mail commands for the server (300 to 399) rather than a message to a user. */
    @Override
    public boolean isMessageCmdRequest() {
        return cmd >= 300 && cmd < 400;
    }

    /** When this request was made or read off the wire (the wire carries no time). */
    public final java.util.Calendar messageDate = java.util.Calendar.getInstance();

    @Override
    public int getDBCode() {
        return dbCode;
    }

    @Override
    public java.util.Calendar getMessageDate() {
        return messageDate;
    }

    /** The header's size field (hash), which carries the size of the attachments. */
    @Override
    public int getAttachmentsSize() {
        return (int) hash;
    }
}
