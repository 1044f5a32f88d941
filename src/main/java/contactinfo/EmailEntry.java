// An e-mail address of a contact: its kind, and whether it is blocked or the primary address.
package contactinfo;

import model.EmailType;

public class EmailEntry extends ContactEntry {

    private final EmailType emailType;
    private final boolean blocked;
    private final boolean primary;

    public EmailEntry(ContactInfoNodeType entryType, Object value, EmailType emailType, boolean blocked, boolean primary) {
        super(entryType, value);
        this.emailType = emailType;
        this.blocked = blocked;
        this.primary = primary;
    }

    public EmailType getEmailType() {
        return emailType;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isPrimary() {
        return primary;
    }
}
