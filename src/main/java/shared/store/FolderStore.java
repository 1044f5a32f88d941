// Writes a folder of the user (GroupFolderData: name, parent, kind, bits, IMAP location) to the
// server.
package shared.store;

import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

public final class FolderStore {

    /**
     * The server procedure that inserts (action 0) or updates (action 1) a folder; its name is
     * inferred from GV_GroupPermissions_550 (no caller names it) and the stand-in server has none yet.
     */
    public static final String PROCEDURE = "GV_GroupFolders_550";

    private FolderStore() {
    }

    /**
     * Saves the folder: a new one (isNew) is inserted and gets its code, another is updated.
     * showErrors lets the remote procedure tell the user when the server refuses. True when saved.
     */
    public static boolean saveFolder(GlobalPoolInterface session, GroupFolderData folder, boolean isNew, boolean showErrors) {
        if (session.isWorkingOffline()) {
            return false;
        }
        RemoteProcedureInterface proc = session.getRemoteProcedure(PROCEDURE, 11, null);
        try {
            if (!showErrors) {
                proc.setShowWarningMessage(false);
            }
            proc.setParamValue(0, (short) (isNew ? 0 : 1));
            proc.setParamValue(1, isNew ? 0 : folder.getFolderCode());
            proc.setParamValue(2, folder.getUserCode());
            proc.setParamValue(3, (short) folder.getRecordType().dbValue());
            proc.setParamValue(4, (short) folder.getType());
            proc.setParamValue(5, folder.getDescription());
            proc.setParamValue(6, folder.getParentCode());
            proc.setParamValue(7, folder.getBitflags());
            proc.setParamValue(8, folder.getURL());
            proc.setParamValue(9, folder.getRelativePath());
            proc.setParamValue(10, session.getUserIDCode());
            if (proc.executeQuery(true) != 0) {
                return false;
            }
            if (isNew && proc.moveNext()) {
                folder.setFolderCode(proc.getLong(0));
            }
            return true;
        } catch (Throwable t) {
            UVCLogger.log(UVCLogger.ERROR, PROCEDURE + " failed: " + t);
            return false;
        } finally {
            proc.close();
        }
    }

    /**
     * Deletes the folder on the server (action 2 of the same procedure, keyed by the folder's code
     * and owner). showErrors lets the remote procedure tell the user when the server refuses.
     */
    public static boolean deleteFolder(GlobalPoolInterface session, GroupFolderData folder, boolean showErrors) {
        if (session.isWorkingOffline()) {
            return false;
        }
        RemoteProcedureInterface proc = session.getRemoteProcedure(PROCEDURE, 11, null);
        try {
            if (!showErrors) {
                proc.setShowWarningMessage(false);
            }
            proc.setParamValue(0, (short) 2);
            proc.setParamValue(1, folder.getFolderCode());
            proc.setParamValue(2, folder.getUserCode());
            proc.setParamValue(3, (short) folder.getRecordType().dbValue());
            proc.setParamValue(4, (short) folder.getType());
            proc.setParamValue(5, folder.getDescription());
            proc.setParamValue(6, folder.getParentCode());
            proc.setParamValue(7, folder.getBitflags());
            proc.setParamValue(8, folder.getURL());
            proc.setParamValue(9, folder.getRelativePath());
            proc.setParamValue(10, session.getUserIDCode());
            return proc.executeSql(2) == 0;
        } catch (Throwable t) {
            UVCLogger.log(UVCLogger.ERROR, PROCEDURE + " failed: " + t);
            return false;
        } finally {
            proc.close();
        }
    }
}
