// The follow-up mark of a message being written: the flag (0 none), the due date and a note.
package followup;

import java.util.Date;

public class FollowUpInfo {

    private int flag;
    private Date date;
    private String note;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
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
}
