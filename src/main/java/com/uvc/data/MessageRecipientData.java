// A recipient (or sender) of a message: a user of the program (recipient types 0-4, keyed by user code)
// or an e-mail address (types 5 and up, with the address-book contact it came from, if any).
package com.uvc.data;

public class MessageRecipientData {

    private final int recipientType;
    private final int userCode;
    private final int contactCode;
    private final String emailAddress;

    /** A user of the program; the address is the user's address on the server. */
    public MessageRecipientData(int recipientType, UserInfoData userInfo) {
        this.recipientType = recipientType;
        this.userCode = userInfo == null ? 0 : userInfo.getUserCode();
        this.contactCode = 0;
        String address = userInfo == null ? null : userInfo.getUVAddress();
        this.emailAddress = address == null ? "" : address;
    }

    /** An e-mail recipient: the user it belongs to (0 if none), its address-book contact and the address. */
    public MessageRecipientData(int recipientType, int userCode, int contactCode, String emailAddress) {
        this.recipientType = recipientType;
        this.userCode = userCode;
        this.contactCode = contactCode;
        this.emailAddress = emailAddress == null ? "" : emailAddress;
    }

    /** Types 0-4 are users of the program, 5 and up e-mail addresses. */
    public boolean isUVCRecipient() {
        return recipientType < 5;
    }

    /** Types 0-4 are users of the program, 5 and up e-mail addresses (15 is Bcc). */
    public int getRecipientType() {
        return recipientType;
    }

    public int getUserCode() {
        return userCode;
    }

    public int getContactCode() {
        return contactCode;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /** The same user of the program (same user code), or the same e-mail address (ignoring case). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageRecipientData)) {
            return false;
        }
        MessageRecipientData other = (MessageRecipientData) o;
        if (isUVCRecipient() != other.isUVCRecipient()) {
            return false;
        }
        return isUVCRecipient() ? userCode == other.userCode : emailAddress.equalsIgnoreCase(other.emailAddress);
    }

    @Override
    public int hashCode() {
        return isUVCRecipient() ? userCode : emailAddress.toLowerCase().hashCode();
    }
}
