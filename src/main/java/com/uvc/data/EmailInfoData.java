// An e-mail address of a contact as the address lists offer it: the contact's codes, the contact's
// name, the name the lists show, the address, its kind, and whether it is the primary or a blocked one.
package com.uvc.data;

import javax.swing.Icon;

import model.EmailType;

public class EmailInfoData {

    /** What kind of address the record holds. */
    public enum EmailInfoType {
        EMAIL
    }

    private final int userCode;
    private final int ownerCode;
    private final int contactCode;
    private final int folderCode;
    private final String contactName;
    private String name;
    private final String email;
    private final EmailInfoType infoType;
    private final EmailType emailType;
    private final boolean primary;
    private final boolean blocked;
    private Icon icon;

    /** An address of a contact of the contact list, of the kind emailType (home, work ...). */
    public EmailInfoData(int userCode, int ownerCode, int contactCode, int folderCode, String contactName, String name,
            String email, EmailType emailType, boolean primary, boolean blocked) {
        this(userCode, ownerCode, contactCode, folderCode, contactName, name, email, EmailInfoType.EMAIL, emailType,
                primary, blocked);
    }

    /** An address of the kind infoType, not bound to a contact-list entry. */
    public EmailInfoData(int userCode, int ownerCode, int contactCode, int folderCode, String contactName, String name,
            String email, EmailInfoType infoType, boolean primary, boolean blocked) {
        this(userCode, ownerCode, contactCode, folderCode, contactName, name, email, infoType, EmailType.DEFAULT,
                primary, blocked);
    }

    private EmailInfoData(int userCode, int ownerCode, int contactCode, int folderCode, String contactName, String name,
            String email, EmailInfoType infoType, EmailType emailType, boolean primary, boolean blocked) {
        this.userCode = userCode;
        this.ownerCode = ownerCode;
        this.contactCode = contactCode;
        this.folderCode = folderCode;
        this.contactName = contactName;
        this.name = name;
        this.email = email == null ? "" : email;
        this.infoType = infoType;
        this.emailType = emailType;
        this.primary = primary;
        this.blocked = blocked;
    }

    /** The user the address belongs to (0: none). */
    public int getUserCode() {
        return userCode;
    }

    /** The address-book contact the address belongs to (0: none). */
    public int getContactCode() {
        return contactCode;
    }

    /** The contact's name. */
    public String getContactName() {
        return contactName;
    }

    /** The address itself. */
    public String getEmail() {
        return email;
    }

    /** The name the lists show for the address. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return name;
    }
}
