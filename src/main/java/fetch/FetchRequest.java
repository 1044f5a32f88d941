// A follow-up request for one item (for mail: a message, table reference 100): the follow-up flag
// (index, 0 = none), the due date and note, and the item's subject. It is the row of the FollowUp
// table of the item. fetch.service.MessageFetcher carries it out and leaves its result and state
// in it.
package fetch;

import java.util.Date;

public class FetchRequest {

    private final int code;
    private final int userCode;
    private final int tableRef;
    private final int itemCode;
    private int index;
    private Date date;
    private String note;
    private final String subject;
    private int type;
    private int mode;
    private int result;
    private int state;
    private Object handler;

    /**
     * code: the request's own code (0: new); userCode: the owner of the item's folder; tableRef: the
     * kind of item (100: message); itemCode: the item's code; index: the follow-up flag.
     */
    public FetchRequest(int code, int userCode, int tableRef, int itemCode, int index, Date date, String note,
            String subject) {
        this.code = code;
        this.userCode = userCode;
        this.tableRef = tableRef;
        this.itemCode = itemCode;
        this.index = index;
        this.date = date;
        this.note = note;
        this.subject = subject;
    }

    public int getCode() {
        return code;
    }

    public int getUserCode() {
        return userCode;
    }

    /** The user code of the folder that holds the item (its owner). */
    public int getFolderCode() {
        return userCode;
    }

    public int getTableRef() {
        return tableRef;
    }

    public int getItemCode() {
        return itemCode;
    }

    /** The follow-up flag: 0 none, 1 flagged, 2 completed. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSubject() {
        return subject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** What MessageFetcher returned for it (0: nothing done). */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /** 1 while the item has a follow-up stored, else 0 (set by MessageFetcher). */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Object getHandler() {
        return handler;
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }
}
