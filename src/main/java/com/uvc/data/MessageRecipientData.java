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

    /** full: the whole address text ("Name <address>"); otherwise its name part, or the address when it has none. */
    public String toString(boolean full) {
        if (full) {
            return emailAddress;
        }
        int lt = emailAddress.indexOf('<');
        String name = lt > 0 ? emailAddress.substring(0, lt).trim() : "";
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        return name.length() > 0 ? name : emailAddress;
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

    /** The recipients as one text, separated by ", " (see toString(full)); null without an array. */
    public static String getRecipientStr(MessageRecipientData[] recipients, boolean full) {
        if (recipients == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (MessageRecipientData recipient : recipients) {
            if (recipient == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(recipient.toString(full));
        }
        return text.toString();
    }

    /** Whether one of the recipients is an e-mail address (email) or a user of the program (not email). */
    public static boolean hasRecipientType(MessageRecipientData[] recipients, boolean email) {
        if (recipients != null) {
            for (MessageRecipientData recipient : recipients) {
                if (recipient != null && recipient.isUVCRecipient() != email) {
                    return true;
                }
            }
        }
        return false;
    }
}
