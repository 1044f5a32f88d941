// Stores and checks the files attached to mail messages; here: the version stamp (checksum) of a local file.
package messaging.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public final class MailItemStore {

    private MailItemStore() {
    }

    /**
     * The version stamp of a file: the CRC-32 of its bytes as a signed decimal int, so that it also reads
     * back with Integer.valueOf; null when the file cannot be read.
     */
    public static String checksumOf(File file) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return Integer.toString((int) crc.getValue());
    }

    /** The version stamp of a file (see checksumOf). */
    public static String checksum(File file) {
        return checksumOf(file);
    }

    /** The local table of the attachment rows (Code, TableRef, TableRefCode, Status: the attachment's flag bits; 128 deleted). */
    static final String TABLE = "UserMessageFileAttachments";

    /**
     * The attachment of a row of shared.query.MailIdQuery read from column first on (code, table
     * reference, row code, status bits, last change, file name, content id); null for a row without a code. The row is the
     * record of the stored file: its last change is the attachment's server stamp.
     */
    public static core.attachments.MessageAttachment readAttachment(com.uvc.database.ResultSetInterface rs, int first) {
        int code = rs.getLong(first);
        if (code == 0) {
            return null;
        }
        return new core.attachments.MessageAttachment(code, rs.getLong(first + 1), rs.getLong(first + 2), null, rs.getString(first + 5), 0,
                null, rs.getLong(first + 3) & 0x7f, 0, rs.getString(first + 6), null, 0, rs.getString(first + 4), 0, core.attachments.MessageAttachment.TYPE_FILE);
    }

    /** The folder the local copies of the attachments of a message are kept in: the storage folder, then the message code. */
    static File storeFolder(com.uvc.AppContext app, int messageCode) {
        common.UserPreferences prefs = (common.UserPreferences) app.getUserPreferenceData();
        return new File(prefs.storageDir, Integer.toString(messageCode));
    }

    /**
     * Stores an attachment of a saved message: its file is copied into the message's store folder
     * (keepLocal) and, with the session's local cache, a row of it is written (flag bits: 0x10 kept
     * locally, 0x20 waiting for upload). machineCode names this machine's copy; notify is kept for the
     * callers' form (UserPreferences.saveAttachment tells the listeners). True when stored.
     */
    public static boolean storeAttachment(core.attachments.MessageAttachment attachment, com.uvc.AppContext app,
                                          String machineCode, boolean keepLocal, boolean upload, boolean notify) {
        File source = attachment.getLocalFile();
        if (keepLocal && source != null) {
            File folder = storeFolder(app, attachment.getMessageCode());
            File copy = new File(folder, attachment.getFileName() != null ? attachment.getFileName() : source.getName());
            try {
                if (!copy.getCanonicalFile().equals(source.getCanonicalFile())) {
                    folder.mkdirs();
                    java.nio.file.Files.copy(source.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                attachment.setLocalPath(copy.getPath());
            } catch (IOException e) {
                com.uvc.utils.UVCLogger.logError(e, null, false);
                return false;
            }
        }
        com.uvc.services.GlobalPoolInterface pool = app.getGlobalPool();
        if (!pool.isLocalCachingEnabled()) {
            return true;
        }
        int flags = (attachment.getFlags() & 0x4f) | (keepLocal ? core.attachments.MessageAttachment.FLAG_STORED_LOCALLY : 0)
                | (upload ? core.attachments.MessageAttachment.FLAG_UPLOAD : 0);
        int code = attachment.getId() != 0 ? attachment.getId()
                : pool.getLocalDatabaseManager().getTableManager().getNextLocalIdentity(TABLE);
        attachment.setId(code);
        return code != 0 && update(pool, "MERGE INTO " + TABLE + " (Code, TableRef, TableRefCode, Status, FileName, LastModifiedDate, "
                + "localLastModifiedDate, ContentId) KEY (Code) VALUES (?, 100, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?)",
                code, attachment.getMessageCode(), flags, attachment.getFileName(), attachment.getContentId());
    }

    /**
     * Finds the local copy of an attachment that has lost its path: the file of its name in the
     * message's folder under storageDir. True when the attachment's file is there.
     */
    public static boolean checkAttachment(core.attachments.MessageAttachment attachment, String machineCode, String storageDir,
                                          com.uvc.AppContext app, boolean prompt, boolean quiet) {
        if (attachment.isStored()) {
            return true;
        }
        if (attachment.getFileName() != null) {
            File copy = new File(new File(storageDir, Integer.toString(attachment.getMessageCode())), attachment.getFileName());
            if (copy.isFile()) {
                attachment.setLocalPath(copy.getPath());
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the local copies of the attachments (checkAttachment); the rows of those whose file is gone
     * no longer say they are kept locally (bit 0x10 off, 0x2 on).
     */
    public static void refreshAttachments(com.uvc.AppContext app, String machineCode,
                                          core.attachments.MessageAttachment[] attachments, boolean notify) {
        common.UserPreferences prefs = (common.UserPreferences) app.getUserPreferenceData();
        for (core.attachments.MessageAttachment attachment : attachments) {
            if (attachment != null && attachment.isStoredLocally()
                    && !checkAttachment(attachment, machineCode, prefs.storageDir, app, false, true)
                    && attachment.getId() != 0 && app.getGlobalPool().isLocalCachingEnabled()) {
                update(app.getGlobalPool(), "UPDATE " + TABLE + " SET Status = BITOR(BITAND(Status, ?), ?), "
                        + "localLastModifiedDate = CURRENT_TIMESTAMP WHERE Code = ?",
                        ~core.attachments.MessageAttachment.FLAG_STORED_LOCALLY, core.attachments.MessageAttachment.FLAG_LOCAL_DELETED,
                        attachment.getId());
            }
        }
    }

    /**
     * Takes a local copy (path, its version stamp checksum) as the file to upload for the attachment:
     * the attachment points at it and the rows of the message's attachments wait for upload (bit 0x20).
     * No first-commit line names the server's file transfer; this is the local part.
     */
    public static void uploadLocalCopy(core.attachments.MessageAttachment attachment, com.uvc.AppContext app, String machineCode,
                                       String path, String checksum, int offset, int priority, boolean replace, boolean notify) {
        attachment.setLocalPath(path);
        if (app.getGlobalPool().isLocalCachingEnabled()) {
            update(app.getGlobalPool(), "UPDATE " + TABLE + " SET Status = BITOR(Status, ?), localLastModifiedDate = CURRENT_TIMESTAMP "
                    + "WHERE TableRef = 100 AND TableRefCode = ?", core.attachments.MessageAttachment.FLAG_UPLOAD, attachment.getMessageCode());
        }
    }

    /** Ends an upload: the attachment is complete (state 0) and the rows of its message no longer wait (bit 0x20 off). */
    public static void completeUpload(core.attachments.MessageAttachment attachment, com.uvc.AppContext app, boolean notify) {
        attachment.setState(0);
        ((common.UserPreferences) app.getUserPreferenceData()).setAttachmentFlag(attachment, false);
        if (app.getGlobalPool().isLocalCachingEnabled()) {
            update(app.getGlobalPool(), "UPDATE " + TABLE + " SET Status = BITAND(Status, ?), localLastModifiedDate = CURRENT_TIMESTAMP "
                    + "WHERE TableRef = 100 AND TableRefCode = ?", ~core.attachments.MessageAttachment.FLAG_UPLOAD, attachment.getMessageCode());
        }
    }

    /**
     * Records a change of an attachment: its local path (null: it keeps no local copy any more) and,
     * when given, that copy's version stamp checksum, and its flag bits (e.g. 0x2: the local file was
     * deleted) in its row of the local cache. offset and replace are kept for the callers' form;
     * notify tells the listeners of attachment changes (UserPreferences.changes). False when the row
     * could not be written.
     */
    public static boolean updateAttachment(core.attachments.MessageAttachment attachment, com.uvc.AppContext app,
                                           String machineCode, String path, String checksum, int offset, int flags,
                                           boolean replace, boolean notify) {
        attachment.setLocalPath(path);
        boolean ok = true;
        if (attachment.getId() != 0 && app.getGlobalPool().isLocalCachingEnabled()) {
            ok = update(app.getGlobalPool(), "UPDATE " + TABLE + " SET Status = ?, localLastModifiedDate = CURRENT_TIMESTAMP "
                    + "WHERE Code = ?", flags, attachment.getId());
        }
        if (notify) {
            ((common.UserPreferences) app.getUserPreferenceData()).changes.firePropertyChange("attachmentSaved", null, attachment);
        }
        return ok;
    }

    /**
     * Fetches an attachment's file into directory (the account's attachment folder): the copy kept in
     * the user's storage folder (checkAttachment) is put there by a client.attachments.AttachmentTask,
     * which points the attachment at it. The client has no access to the server's file store, so an
     * attachment whose file is only there keeps a null local path. overwrite replaces a file already in
     * directory; quiet is passed to checkAttachment. True when the attachment has its local file.
     */
    public static boolean fetchAttachment(core.attachments.MessageAttachment attachment, String machineCode, String directory,
                                          com.uvc.AppContext app, boolean overwrite, boolean quiet) {
        common.UserPreferences prefs = (common.UserPreferences) app.getUserPreferenceData();
        if (!checkAttachment(attachment, machineCode, prefs.storageDir, app, false, quiet)) {
            return false;
        }
        if (directory == null || attachment.getFileName() == null) {
            return true;
        }
        File target = com.uvc.utils.FileUtils.resolveFile(directory,
                com.uvc.utils.FileUtils.toSafeFileName(attachment.getFileName()), true);
        return new client.attachments.AttachmentTask(attachment, 0).run(target.getAbsolutePath(), overwrite);
    }

    /** Runs one statement with parameters (numbers, texts) on the local cache; false when it failed. */
    private static boolean update(com.uvc.services.GlobalPoolInterface pool, String sql, Object... values) {
        java.sql.Connection connection = pool.getLocalDatabaseManager().getPooledConnection(null, "MailItemStore");
        if (connection == null) {
            return false;
        }
        boolean ok = true;
        try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            com.uvc.utils.UVCLogger.logError(e, null, false);
            ok = false;
        }
        pool.getLocalDatabaseManager().releaseConnection(connection, ok);
        return ok;
    }

    /** The version stamp of a file (see checksumOf), as the importer records it. */
    public static String getMimeCode(File file) {
        return checksumOf(file);
    }
}
