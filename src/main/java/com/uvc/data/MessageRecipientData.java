// A recipient (or sender) of a message: a user of the program (recipient types 0-4, keyed by user code)
// or an e-mail address (types 5 and up, with the address-book contact it came from, if any).
package com.uvc.data;

public class MessageRecipientData implements Comparable<MessageRecipientData> {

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

    /** The same recipient (user, contact and address) under another recipient type. */
    public MessageRecipientData(int recipientType, MessageRecipientData recipient) {
        this(recipientType, recipient.userCode, recipient.contactCode, recipient.emailAddress);
    }

    /** An e-mail recipient taken from a contact's address record. */
    public MessageRecipientData(int recipientType, EmailInfoData emailInfo) {
        this(recipientType, emailInfo.getUserCode(), emailInfo.getContactCode(), emailInfo.getEmail());
    }

    /** An e-mail recipient: the user it belongs to (0 if none), its address-book contact and the address. */
    public MessageRecipientData(int recipientType, int userCode, int contactCode, String emailAddress) {
        this.recipientType = recipientType;
        this.userCode = userCode;
        this.contactCode = contactCode;
        this.emailAddress = emailAddress == null ? "" : emailAddress;
    }

    /** An e-mail recipient with the name shown for it: the address text becomes "name" <address>. */
    public MessageRecipientData(int recipientType, int userCode, int contactCode, String emailAddress, String name) {
        this(recipientType, userCode, contactCode, name == null || name.trim().length() == 0 || emailAddress == null
                || emailAddress.indexOf('<') >= 0 ? emailAddress : "\"" + name.trim() + "\" <" + emailAddress + ">");
    }

    /** The name part of the address text, or the address when it has none (as toString(false)). */
    public String getName() {
        return toString(false);
    }

    /** Whether the address text carries a name in front of the address. */
    public boolean isNameSet() {
        int lt = emailAddress.indexOf('<');
        return lt > 0 && emailAddress.substring(0, lt).replace("\"", "").trim().length() > 0;
    }

    /**
     * Whether the recipient goes into a message's recipient list: a type below 15 (Bcc stays out) and,
     * for a user of the program, a user code, for an e-mail recipient, an address.
     */
    public boolean isValidRecipient() {
        if (recipientType < 0 || recipientType >= 15) {
            return false;
        }
        return isUVCRecipient() ? userCode > 0 : emailAddress.trim().length() > 0;
    }

    /** The key of the user's encrypted messages, as set by whoever knows it (0, the default key, else). */
    private int privateKey;

    public int getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(int privateKey) {
        this.privateKey = privateKey;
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

    /** The text a chip or menu shows for the recipient: as toString(false). */
    @Override
    public String toString() {
        return toString(false);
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

    /** Recipients sort (MessageData.buildRecipients) by their type (To, Cc, Bcc), then by the text shown, ignoring case. */
    @Override
    public int compareTo(MessageRecipientData other) {
        int byType = Integer.compare(recipientType, other.recipientType);
        return byType != 0 ? byType : toString(false).compareToIgnoreCase(other.toString(false));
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

    /**
     * Splits "Name <address>" into {name, address}: the name as written (quotes kept, null when there is
     * none) and the address without its angle brackets; a bare address gives {null, address}.
     */
    public static String[] splitNameEmail(String address) {
        String text = address == null ? "" : address.trim();
        int lt = text.lastIndexOf('<');
        int gt = text.lastIndexOf('>');
        if (lt < 0 || gt < lt) {
            return new String[] {null, text};
        }
        String name = text.substring(0, lt).trim();
        return new String[] {name.isEmpty() ? null : name, text.substring(lt + 1, gt).trim()};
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
