package common.groups;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;

/**
 * Reads the folder permissions (GroupPermissions) from the server through GV_SelectAllGroupPermissions_550.
 * Each row: permission id, folder code, permission bits, permission type, the folder's module (table reference).
 */
public class GroupPermissionQuery {

    /** Cache tables of the folder permissions, which this query reads from the server only. */
    public static final String[] excludedTables = {"User_ChatContactPermissions", "GroupPermissions"};

    private final int mode;
    private final int folderCode;
    private final int userCode;
    private final AppContext application;

    /** mode 9 lists what the signed-in user granted to userCode; folderCode 0 means every folder. */
    public GroupPermissionQuery(int mode, int folderCode, int userCode, AppContext application) {
        this.mode = mode;
        this.folderCode = folderCode;
        this.userCode = userCode;
        this.application = application;
    }

    /** The rows, or null when the server could not answer; the caller closes them. */
    public ResultSetInterface execute() {
        RemoteProcedureInterface procedure = application.getGlobalPool()
                .getRemoteProcedure("GV_SelectAllGroupPermissions_550", 3, null);
        procedure.setParamValue(0, (short) mode);
        procedure.setParamValue(1, folderCode);
        procedure.setParamValue(2, userCode);
        if (procedure.executeQuery(true) != 0) {
            procedure.close();
            return null;
        }
        return procedure;
    }
}
