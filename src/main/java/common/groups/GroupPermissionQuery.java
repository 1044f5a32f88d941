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

    /**
     * Whether the signed-in user may change or delete the folder: always a folder of the user's own;
     * another user's folder only when ownerOnly is false and the folder was shared with a permission.
     */
    public static boolean hasPermission(com.uvc.services.GlobalPoolInterface pool, com.uvc.data.GroupFolderData folder,
                                        boolean ownerOnly) {
        if (folder.getUserCode() == pool.getUserIDCode()) {
            return true;
        }
        return !ownerOnly && folder.getPermissionType() != 0;
    }

    /**
     * Deletes the folder on the server through the folder procedure (shared.store.FolderStore): action
     * 2 after its 0 insert and 1 update is an inference, no first-commit line deletes a folder by name.
     * showErrors lets the procedure tell the user when the server refuses. True when deleted.
     */
    public static boolean removeGroup(com.uvc.services.GlobalPoolInterface pool, com.uvc.data.GroupFolderData folder,
                                      boolean showErrors) {
        if (pool.isWorkingOffline()) {
            return false;
        }
        RemoteProcedureInterface procedure = pool.getRemoteProcedure(shared.store.FolderStore.PROCEDURE, 11, null);
        try {
            if (!showErrors) {
                procedure.setShowWarningMessage(false);
            }
            procedure.setParamValue(0, (short) 2);
            procedure.setParamValue(1, folder.getFolderCode());
            procedure.setParamValue(2, folder.getUserCode());
            procedure.setParamValue(3, (short) folder.getRecordType().dbValue());
            procedure.setParamValue(4, (short) folder.getType());
            procedure.setParamValue(5, folder.getDescription());
            procedure.setParamValue(6, folder.getParentCode());
            procedure.setParamValue(7, folder.getBitflags());
            procedure.setParamValue(8, folder.getURL());
            procedure.setParamValue(9, folder.getRelativePath());
            procedure.setParamValue(10, pool.getUserIDCode());
            return procedure.executeQuery(true) == 0;
        } finally {
            procedure.close();
        }
    }

    /**
     * The server procedure that stores one per-folder setting of a user (UserColorsAndSettingsData);
     * its name is inferred from the record's name (no first-commit line names it).
     */
    public static final String SETTINGS_PROCEDURE = "GV_UserColorsAndSettings_550";

    /**
     * Stores the per-folder setting (e.g. kind 100, a folder's new-item count) of the folder owner
     * userCode on the server, so the user's other sessions read it. showErrors lets the procedure
     * tell the user when the server refuses. True when stored; false offline.
     */
    public static boolean send(com.uvc.services.GlobalPoolInterface pool, com.uvc.data.UserColorsAndSettingsData setting,
                               int userCode, boolean showErrors) {
        if (pool.isWorkingOffline()) {
            return false;
        }
        RemoteProcedureInterface procedure = pool.getRemoteProcedure(SETTINGS_PROCEDURE, 5, null);
        try {
            if (!showErrors) {
                procedure.setShowWarningMessage(false);
            }
            procedure.setParamValue(0, pool.getUserIDCode());
            procedure.setParamValue(1, (short) setting.getSettingType());
            procedure.setParamValue(2, userCode);
            procedure.setParamValue(3, setting.getFolderCode());
            procedure.setParamValue(4, setting.getValue());
            return procedure.executeQuery(true) == 0;
        } catch (Throwable t) {
            com.uvc.utils.UVCLogger.log(com.uvc.utils.UVCLogger.ERROR, SETTINGS_PROCEDURE + " failed: " + t);
            return false;
        } finally {
            procedure.close();
        }
    }

    /**
     * After folders were added or removed: the user's cached message tables, which hang on the
     * folders, are marked for reload (the folder lists are read again through UserPreferences.reloadFolders,
     * whose listeners call loadGroupFolders).
     */
    public static void refreshGroups(com.uvc.services.GlobalPoolInterface pool, int userCode) {
        app.mail.ops.MessageResultSet.markTablesDirty(pool, userCode);
    }

    /**
     * The server procedure that lists the signed-in user's own folders of a module; its name is inferred
     * from GV_GroupFolders_550 that stores them (no first-commit line names it).
     */
    public static final String FOLDERS_PROCEDURE = "GV_SelectGroupFolders_550";

    /**
     * Loads the signed-in user's own folders of the module (rows: code, owner, type, name, parent, bits,
     * URL, IMAP path) into the preferences' setGroupFolderData, with the owner's full right (2), and keeps them
     * in the local cache's GroupFolders. Offline they are read from there; when the server does not answer,
     * the folders kept stay.
     */
    public static void loadGroupFolders(com.uvc.services.GlobalPoolInterface pool, common.UserPreferences preferences,
                                        com.uvc.data.GroupFolderData.RecordType type) {
        if (pool.isWorkingOffline()) {
            localFolders(pool, preferences, type, null);
            return;
        }
        RemoteProcedureInterface procedure = pool.getRemoteProcedure(FOLDERS_PROCEDURE, 2, null);
        try {
            procedure.setParamValue(0, pool.getUserIDCode());
            procedure.setParamValue(1, (short) type.dbValue());
            if (procedure.executeQuery(true) != 0) {
                return;
            }
            java.util.List<com.uvc.data.GroupFolderData> folders = readFolders(procedure, type);
            preferences.setGroupFolderData(type, folders);
            localFolders(pool, preferences, type, folders);
        } finally {
            procedure.close();
        }
    }

    /** The folder rows (code, owner, type, name, parent, bits, URL, IMAP path), each with the owner's full right (2). */
    private static java.util.List<com.uvc.data.GroupFolderData> readFolders(ResultSetInterface rows,
                                                                            com.uvc.data.GroupFolderData.RecordType type) {
        java.util.List<com.uvc.data.GroupFolderData> folders = new java.util.ArrayList<>();
        while (rows.moveNext()) {
            com.uvc.data.GroupFolderData folder = new com.uvc.data.GroupFolderData(rows.getLong(0), rows.getLong(1),
                    rows.getShort(2), rows.getStringNoNull(3), rows.getLong(4), type);
            folder.setBitflags(rows.getLong(5));
            folder.setURL(rows.getStringNoNull(6));
            folder.setRelativePath(rows.getStringNoNull(7));
            folder.setPermissionType(2);
            folders.add(folder);
        }
        return folders;
    }

    /**
     * With local caching on: stores the folders loaded online in place of the user's rows of the module in GroupFolders,
     * or (folders null, offline) reads those rows into the preferences as loadGroupFolders does.
     */
    private static void localFolders(com.uvc.services.GlobalPoolInterface pool, common.UserPreferences preferences,
                                     com.uvc.data.GroupFolderData.RecordType type, java.util.List<com.uvc.data.GroupFolderData> folders) {
        java.sql.Connection connection = pool.isLocalCachingEnabled()
                ? pool.getLocalDatabaseManager().getPooledConnection(null, "GroupPermissionQuery.localFolders") : null;
        if (connection == null) {
            return;
        }
        boolean ok = true;
        try (java.sql.PreparedStatement delete = connection.prepareStatement("DELETE FROM GroupFolders WHERE UserCode = ? AND TableRef = ?");
             java.sql.PreparedStatement insert = connection.prepareStatement("INSERT INTO GroupFolders (Code, UserCode, TableRef, Type,"
                     + " Description, ParentCode, BitFlags, Url, RelativePath) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
             java.sql.PreparedStatement query = connection.prepareStatement("SELECT Code, UserCode, Type, Description, ParentCode,"
                     + " BitFlags, Url, RelativePath FROM GroupFolders WHERE UserCode = ? AND TableRef = ? ORDER BY ParentCode, Code")) {
            if (folders != null) {
                delete.setInt(1, pool.getUserIDCode());
                delete.setInt(2, type.dbValue());
                delete.executeUpdate();
                for (com.uvc.data.GroupFolderData folder : folders) {
                    insert.setInt(1, folder.getFolderCode());
                    insert.setInt(2, folder.getUserCode());
                    insert.setInt(3, type.dbValue());
                    insert.setInt(4, folder.getType());
                    insert.setString(5, folder.getDescription());
                    insert.setInt(6, folder.getParentCode());
                    insert.setInt(7, folder.getBitflags());
                    insert.setString(8, folder.getURL());
                    insert.setString(9, folder.getRelativePath());
                    insert.executeUpdate();
                }
            } else {
                query.setInt(1, pool.getUserIDCode());
                query.setInt(2, type.dbValue());
                com.uvc.database.SqlResultSet rows = new com.uvc.database.SqlResultSet() {
                    {
                        resultSet = query.executeQuery();
                    }
                };
                try {
                    preferences.setGroupFolderData(type, readFolders(rows, type));
                } finally {
                    rows.close();
                }
            }
        } catch (java.sql.SQLException e) {
            com.uvc.utils.UVCLogger.logError(e, "local database: folders", false);
            ok = false;
        }
        pool.getLocalDatabaseManager().releaseConnection(connection, ok);
    }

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
