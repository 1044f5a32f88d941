package app.model;

import core.api.BaseRecord;

public class ContactRecord extends BaseRecord {
    private String name;
    private String subtitle;
    private String title;
    private int pageIndex;
    private int pageSize;
    private int flags = 0;

    public ContactRecord(int pageIndex, int pageSize, int flags, String title, String text, long timestamp, String contexte) {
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

    public void setPage(int index, int size) {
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
}
