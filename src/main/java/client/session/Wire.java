package client.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import messenger.protocol.ChannelRequest;

/**
 * The wire protocol between the client session and the server: every frame is a type byte and its
 * fields, written with DataOutputStream. Values of procedure parameters and result rows carry a tag
 * byte for their type. Client and server stand-in both use this class.
 */
public final class Wire {

    /** client: handle, encrypted password. server answers SIGNED_IN. */
    public static final byte SIGN_IN = 1;
    /**
     * server: status (0 = signed in), user code, server time, text, count and product codes the user
     * has paid for, the client's port as the server sees it, the user's name.
     */
    public static final byte SIGNED_IN = 2;
    /** client: call id, procedure name, mode, record count, parameters. server answers ROWS. */
    public static final byte CALL = 3;
    /** server: call id, status, primary key, more-rows flag, column count, row count, rows. */
    public static final byte ROWS = 4;
    /** client: call id, record count: next rows of an open result. server answers ROWS. */
    public static final byte FETCH = 5;
    /** client: call id: forget the rest of an open result. */
    public static final byte CLOSE = 6;
    /** client: send id, packet type, request, text, data. server answers SENT. */
    public static final byte SEND = 7;
    /** server: send id, status (0 = delivered, 1 = the user is not signed in, 2 = no such user). */
    public static final byte SENT = 8;
    /** server: a message or presence from another user: packet type, request, text, data. */
    public static final byte DELIVER = 9;
    /**
     * server: a line "cookie\trequestedPort\texternalPort": a UDP probe "V1\rID: user\rCOOKIE: cookie\r"
     * from this client reached the server's port requestedPort from the client's port externalPort.
     */
    public static final byte MAPPED = 10;

    /** Modes of CALL: a query that returns rows, a statement, a statement that returns the new key. */
    public static final int QUERY = 0;
    public static final int STATEMENT = 1;
    public static final int STATEMENT_KEY = 2;

    private static final byte NULL = 0;
    private static final byte SHORT = 1;
    private static final byte INT = 2;
    private static final byte LONG = 3;
    private static final byte STRING = 4;
    private static final byte BOOLEAN = 5;
    private static final byte DATE = 6;
    private static final byte BYTES = 7;
    private static final byte CHAR = 8;

    private Wire() {
    }

    public static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Short || value instanceof Byte) {
            out.writeByte(SHORT);
            out.writeShort(((Number) value).shortValue());
        } else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) value).getTime());
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof Character) {
            out.writeByte(CHAR);
            out.writeChar((Character) value);
        } else {
            out.writeByte(STRING);
            writeString(out, value.toString());
        }
    }

    public static Object readValue(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case SHORT:
                return in.readShort();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case BOOLEAN:
                return in.readBoolean();
            case DATE:
                return new java.sql.Timestamp(in.readLong());
            case BYTES:
                return readBytes(in);
            case CHAR:
                return in.readChar();
            case STRING:
                return readString(in);
            default:
                throw new IOException("bad value tag " + tag);
        }
    }

    /** Strings go as a length (-1 for null) and UTF-8 bytes, so texts longer than 64 KB pass too. */
    public static void writeString(DataOutputStream out, String text) throws IOException {
        writeBytes(out, text == null ? null : text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String readString(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    public static void writeRequest(DataOutputStream out, ChannelRequest r) throws IOException {
        writeString(out, r.subject);
        writeString(out, r.handle);
        out.writeInt(r.srcUserId);
        out.writeInt(r.destUserId);
        out.writeInt(r.cmd);
        out.writeLong(r.hash);
        out.writeInt(r.priority);
        out.writeInt(r.status);
        out.writeInt(r.flags);
        out.writeInt(r.deliveryFlags);
        out.writeInt(r.dbCode);
        out.writeInt(r.channelUserId);
        out.writeInt(r.channelId);
        out.writeInt(r.messageVersion);
        writeString(out, r.recipientsBlob);
    }

    public static ChannelRequest readRequest(DataInputStream in) throws IOException {
        ChannelRequest r = new ChannelRequest();
        r.subject = readString(in);
        r.handle = readString(in);
        r.srcUserId = in.readInt();
        r.destUserId = in.readInt();
        r.cmd = in.readInt();
        r.hash = in.readLong();
        r.priority = in.readInt();
        r.status = in.readInt();
        r.flags = in.readInt();
        r.deliveryFlags = in.readInt();
        r.dbCode = in.readInt();
        r.channelUserId = in.readInt();
        r.channelId = in.readInt();
        r.messageVersion = in.readInt();
        r.recipientsBlob = readString(in);
        return r;
    }
}
