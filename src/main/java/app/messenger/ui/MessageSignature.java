/*
 * Holds one message signature as public fields and builds it from a database row. fromResultSet
 * reads the columns by position. It logs and returns null if any read throws, and it also returns
 * null when the id in column 0 is zero, so callers must check for null. toString gives the name,
 * which is what list and combo renderers display.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

public class MessageSignature{

    public int id;
    public int ownerCode;
    public int kind;
    /**
     * Not set by the constructor, so it stays false unless assigned later.
     */
    public boolean isDefault;
    public int sequence;
    public String body;
    public String name;
    public int revision;
    public int timestamp;

    public MessageSignature(int id, int type, int ownerCode, String name, String body, int sequence, int revision, int timestamp) {
        this.id = id;
        this.kind = type;
        this.ownerCode = ownerCode;
        this.name = name;
        this.body = body;
        this.sequence = sequence;
        this.revision = revision;
        this.timestamp = timestamp;
    }

    public static MessageSignature fromResultSet(ResultSetInterface resultSet) {

        int gid;
        int type;
        int ownerCode;
        String body;
        String name;
        int sequence;
        int revision;
        int timestamp;
        try {
            gid = resultSet.getLong(0);
            ownerCode = resultSet.getLong(1);
            type = resultSet.getShort(2);
            ownerCode = resultSet.getLong(3);
            name = resultSet.getString(4);
            body = resultSet.getString(5);
            sequence = resultSet.getShort(6);
            revision = resultSet.getShort(7);
            timestamp = resultSet.getLong(10);
        }catch(Throwable t) {
            UVCLogger.logError(t, "SelectUserMessageSignatures: " + t, false);
            return null;
        }

        if(gid == 0)
            return null;

        return new MessageSignature(gid, type, ownerCode, name, body, sequence, revision, timestamp);
    }

    public String toString(){ return name; }

    /**
     * The values 1, 2 and 4 are distinct single bits and can be combined with bitwise OR.
     */
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
}
