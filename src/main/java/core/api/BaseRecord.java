package core.api;

/**
 * A file-transfer record: its state, the user code of the other side, the transfer's id,
 * the file's name and size. Chat file transfers extend it (app.model.ContactRecord).
 */
public class BaseRecord {

    private final int state;
    private final int userCode;
    private final String transferId;
    private final String fileName;
    private final long size;

    public BaseRecord(int state, int userCode, String transferId, String fileName, long size) {
        this.state = state;
        this.userCode = userCode;
        this.transferId = transferId;
        this.fileName = fileName;
        this.size = size;
    }

    private volatile TransferProgress progress;

    /** The running transfer of this record, or null before it starts. */
    public TransferProgress getProgress() {
        return progress;
    }

    public void setProgress(TransferProgress progress) {
        this.progress = progress;
    }

    /** The user code of the other side of the transfer. */
    public int getUserCode() {
        return userCode;
    }

    public String getTransferId() {
        return transferId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }
}
