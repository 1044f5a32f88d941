/*
 * Holds one trusted-source record and builds it from a database row by column position.
 * fromResultSet logs and returns null when any read throws, and it returns null when the id is
 * zero, so callers must check for null.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

public class TrustedSource{

    public int id;
    public short type;
    public short trustLevel;
    public int groupId;
    public String name;
    public short status;
    /**
     * Not set by the constructor, so it starts false.
     */
    public boolean enabled;

    public TrustedSource( int sourceId, int type, int trustLevel, int groupId, String name, int status){

        id = sourceId;
        // The narrowing casts keep only the low 16 bits: a value of 40000 becomes -25536.
        this.type = (short)type;
        this.trustLevel = (short)trustLevel;
        this.groupId = groupId;
        this.name = name;
        this.status = (short)status;
    }

    public static TrustedSource fromResultSet(ResultSetInterface resultSet) {

        int gid;
        int type;
        int trustLevel;
        int groupId;
        String name;
        int status;
        try {
            gid = resultSet.getLong(0);
            type = resultSet.getShort(1);
            trustLevel = resultSet.getShort(2);
            groupId = resultSet.getLong(3);
            name = resultSet.getString(4);
            status = resultSet.getShort(5);
        }catch(Throwable t) {
            UVCLogger.logError(t, "SelectTrustedSourceData: " + t, false);
            return null;
        }

        if(gid == 0)
            return null;

        return new TrustedSource(gid, type, trustLevel, groupId, name, status);
    }

    public String toString(){ return name; }
}
