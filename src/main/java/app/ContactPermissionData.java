package app;

import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * What one user lets a chat contact see: the request's state, the detail access masks
 * (personal, home, business) and the access level of each module, as the columns of
 * User_ChatContactPermissions hold them; plus the names of the fields the user changed.
 */
public class ContactPermissionData {

    /** The fields setParamValues writes, in the parameter order of GV_UserChatContact_380. */
    private static final int NUM_FIELDS = 15;

    public int requestId;
    public int contactId;
    public int userId;
    public String description = "";
    public int status;
    public int personalDetailAccess;
    public int homeDetailAccess;
    public int businessDetailAccess;
    public int calendarAccess;
    public int contactAccess;
    public int taskAccess;
    public int noteAccess;
    public int tabooAccess;
    public int projectAccess;
    public int inboxAccess;

    private final Set<String> dirtyFields = new HashSet<>();

    public void setFieldDirty(String field, boolean dirty) {
        if (dirty) {
            dirtyFields.add(field);
        } else {
            dirtyFields.remove(field);
        }
    }

    /** The access level granted on a module's folders; 0 for a module without one. */
    public int getAccess(RecordType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case CALENDAR:
                return calendarAccess;
            case CONTACT:
                return contactAccess;
            case TASK:
                return taskAccess;
            case NOTE:
                return noteAccess;
            case PROJECT:
                return projectAccess;
            case INBOX:
                return inboxAccess;
            default:
                return 0;
        }
    }

    public int getNumFields() {
        return NUM_FIELDS;
    }

    /** Writes the fields as parameters first, first + 1, ... of a GV_UserChatContact_380 call. */
    public void setParamValues(RemoteProcedureInterface procedure, int first) {
        int i = first;
        procedure.setParamValue(i++, requestId);
        procedure.setParamValue(i++, contactId);
        procedure.setParamValue(i++, userId);
        procedure.setParamValue(i++, (short) personalDetailAccess);
        procedure.setParamValue(i++, (short) homeDetailAccess);
        procedure.setParamValue(i++, (short) businessDetailAccess);
        procedure.setParamValue(i++, description);
        procedure.setParamValue(i++, (short) status);
        procedure.setParamValue(i++, (short) calendarAccess);
        procedure.setParamValue(i++, (short) contactAccess);
        procedure.setParamValue(i++, (short) taskAccess);
        procedure.setParamValue(i++, (short) noteAccess);
        procedure.setParamValue(i++, (short) tabooAccess);
        procedure.setParamValue(i++, (short) projectAccess);
        procedure.setParamValue(i, (short) inboxAccess);
    }
}
