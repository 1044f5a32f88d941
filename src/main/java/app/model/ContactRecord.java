package app.model;

import core.api.BaseRecord;

public class ContactRecord extends BaseRecord {
    private String name;
    private String subtitle;
    private String title;
    private int pageIndex;
    private int pageSize;
    private int flags = 0;

    public ContactRecord(int pageSize, int pageIndex, int flags, String title, String text, long timestamp, String contexte) {
        super(0, flags, title, text, timestamp);
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.title = contexte;
    }

    public ContactRecord(String name, String subtitle, String title, String header, String text, long timestamp) {
        super(0, 0, header, text, timestamp);
        this.name = name;
        this.subtitle = subtitle;
        this.title = title;
    }

    public void setPage(int size, int index) {
        this.pageIndex = index;
        this.pageSize = size;
    }

    public int getPageSize() { return this.pageSize; }
    public int getPageIndex() { return this.pageIndex; }
    public int getFlags() { return this.flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public String getTitle() { return this.title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return this.subtitle; }
    public String getName() { return this.name; }

    /** The running file transfer of this record (also its progress), or null. */
    private volatile client.transfer.FileTransferTask transfer;

    public client.transfer.FileTransferTask getTransfer() { return this.transfer; }
    public void setTransfer(client.transfer.FileTransferTask transfer) { this.transfer = transfer; }

    /** The transfer's state: cancelled, the file it wrote or sent, its error code; null before it starts. */
    public client.transfer.FileTransferTask getTransferInfo() { return this.transfer; }

    /** The path of the file: the file sent (the sender's record keeps its path as the file name). */
    public String getFilePath() { return getFileName(); }

    public java.io.File getFile() { return this.transfer != null ? this.transfer.getFile() : new java.io.File(getFilePath()); }
}
