// A file attached to a mail message: its file name, where the file lies on this machine, and the
// account it goes out with.
package core.attachments;

import messaging.store.MailItemStore;

import java.io.File;

public class MessageAttachment {

    /** Flag bit: the attachment's file was deleted from this machine. */
    public static final int FLAG_LOCAL_DELETED = 0x2;
    /** Flag bit: the attachment keeps a copy on this machine. */
    public static final int FLAG_STORED_LOCALLY = 0x10;
    /** Flag bit: the file still has to go up to the server. */
    public static final int FLAG_UPLOAD = 0x20;
    /** Type of a file attached to a message. */
    public static final int TYPE_FILE = 16;
    /** Type of a file shown inline in the message body. */
    public static final int TYPE_INLINE = 20;

    private final String name;
    private String localPath;
    private final int accountCode;
    private int code;
    private int tableRef = 100;
    private int messageCode;
    private String mimeType;
    private long size;
    private String localStamp;
    private int flags;
    private String contentId;
    private int userCode;
    private String serverStamp;
    private int status;
    private int type = TYPE_FILE;
    private int ownerCode;
    private int folderCode;
    private String description;
    private String messageId;
    private int uploadAttempts;
    private Object content;

    /** An attachment of a local file, sent with the given account. */
    public MessageAttachment(String name, String localPath, int accountCode) {
        this.name = name;
        this.localPath = localPath;
        this.accountCode = accountCode;
    }

    /**
     * An attachment row: its server code, the table it hangs on (100: messages) and the row code there,
     * MIME type, file name and size, the version stamp of the local copy, flags, the account, the MIME
     * content id (null when none), the local path, the owning user, the version stamp on the server,
     * the status (0: complete) and the type (TYPE_FILE or TYPE_INLINE).
     */
    public MessageAttachment(int code, int tableRef, int messageCode, String mimeType, String name, long size,
            String localStamp, int flags, int accountCode, String contentId, String localPath, int userCode,
            String serverStamp, int status, int type) {
        this(name, localPath, accountCode);
        this.code = code;
        this.tableRef = tableRef;
        this.messageCode = messageCode;
        this.mimeType = mimeType;
        this.size = size;
        this.localStamp = localStamp;
        this.flags = flags;
        this.contentId = contentId;
        this.userCode = userCode;
        this.ownerCode = userCode;
        this.serverStamp = serverStamp;
        this.status = status;
        this.type = type;
    }

    /** A new attachment record of the same file for the row messageCode of table tableRef; not yet on the server. */
    MessageAttachment copyFor(int tableRef, int messageCode) {
        return new MessageAttachment(0, tableRef, messageCode, mimeType, name, size, localStamp, flags, accountCode,
                contentId, localPath, userCode, null, 0, type);
    }

    /** The attachment's code on the server, 0 while it has none. */
    public int getId() {
        return code;
    }

    /** The attachment's code on the server, 0 while it has none. */
    public int getFileCode() {
        return code;
    }

    /** The code of the attachment's stored row, once MailItemStore.storeAttachment has written it. */
    public void setId(int code) {
        this.code = code;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    /** Ties the attachment to a message: a description, the user, the owner and the folder. */
    public void bindToMessage(String description, int userCode, int ownerCode, int folderCode) {
        this.description = description;
        this.userCode = userCode;
        this.ownerCode = ownerCode;
        this.folderCode = folderCode;
    }

    /** Prepares a first upload: the message's subject, its owner and folder user, and its message id. */
    public void initFrom(String subject, int userCode, int ownerCode, Object messageId) {
        this.description = subject;
        this.userCode = userCode;
        this.ownerCode = ownerCode;
        this.messageId = messageId != null ? messageId.toString() : null;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The MIME type, which the importer carries over into the stored copy. */
    public String getItemCode() {
        return mimeType;
    }

    public String getFileName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getFlags() {
        return flags;
    }

    /** The MIME content id an HTML body refers to ("cid:"), or null. */
    public String getContentId() {
        return contentId;
    }

    /** The version stamp of the copy on the server. */
    public String getServerStamp() {
        return serverStamp;
    }

    /** The server's record of the file (its version stamp), or null when the server has no copy. */
    public Object getServerRecord() {
        return serverStamp;
    }

    /** The status of the attachment row (0: complete). */
    public int getStatus() {
        return status;
    }

    /** The status of the attachment row on the server: 0 while it is not available there. */
    public int getAvailability() {
        return status;
    }

    public void setState(int status) {
        this.status = status;
    }

    /** True while a transfer of the attachment is still running or queued. */
    public boolean isPending() {
        return status != 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** True for a file attached to the message (not shown inline). */
    public boolean isAttachment() {
        return type == TYPE_FILE;
    }

    /** True for a file shown inside the message body. */
    public boolean isEmbedded() {
        return type == TYPE_INLINE || contentId != null;
    }

    /** True when the server holds the attachment (it has a server code). */
    public boolean isOnServer() {
        return code != 0;
    }

    /** True when the server's copy is the same version as the local one. */
    public boolean isUploaded() {
        return serverStamp != null && serverStamp.equals(localStamp);
    }

    /** True when the file still has to go up to the server. */
    public boolean isPendingUpload() {
        return (flags & FLAG_UPLOAD) != 0 && !isUploaded();
    }

    /** True when the local copy and the server's copy are different versions. */
    public boolean isStale() {
        return localStamp != null && serverStamp != null && !localStamp.equals(serverStamp);
    }

    /** True when the attachment keeps a copy on this machine. */
    public boolean isStoredLocally() {
        return (flags & FLAG_STORED_LOCALLY) != 0 && (flags & FLAG_LOCAL_DELETED) == 0;
    }

    /** True when the attachment's local file is there. */
    public boolean isStored() {
        return localPath != null && new File(localPath).isFile();
    }

    /** True when a local path is known. */
    public boolean isLocal() {
        return localPath != null;
    }

    /** True when the local path is known and its copy's version stamp differs from the server's (isStale). */
    public boolean hasLocalCopy() {
        return localPath != null && isStale();
    }

    /** True when the local file is there and still the version that was stored. */
    public boolean isSaved() {
        return isStored() && !isLocallyModified();
    }

    /** True when the local file was changed after it was stored (its checksum differs from the stamp). */
    public boolean isLocallyModified() {
        if (localPath == null || localStamp == null) {
            return false;
        }
        File file = new File(localPath);
        return file.isFile() && !localStamp.equals(MailItemStore.checksumOf(file));
    }

    /** The local file, or null when there is no local copy. */
    public File getLocalFile() {
        if (localPath == null) {
            return null;
        }
        File file = new File(localPath);
        return file.isFile() ? file : null;
    }

    /** Where the file lies on this machine, or null. */
    public String getStoragePath() {
        return localPath;
    }

    /** Where the file lies on this machine, or null. */
    public String getFilePath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setPath(String localPath) {
        this.localPath = localPath;
    }

    /** The file's bytes once loaded, or null. */
    public Object getContent() {
        return content;
    }

    public int getUploadAttempts() {
        return uploadAttempts;
    }

    /** Where the file lies on this machine, or null when it has no local copy. */
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public String toString() {
        return name;
    }
}
