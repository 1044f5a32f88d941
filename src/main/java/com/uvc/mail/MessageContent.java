// An e-mail account of a user: its code, owner, address and kind (0 POP, 1 IMAP, 2 Gmail over IMAP).
package com.uvc.mail;

public class MessageContent {

    public int accountCode;
    public int ownerCode;
    public String emailAddress = "";
    public int accountType;
    public int options;
    /** Server of the incoming mail and the user name there. */
    public String incomingHost = "";
    public String userName = "";

    /** Option bit: the user's default account, whose folders stand first in the folder tree. */
    public static final int OPTION_DEFAULT = 1;

    public MessageContent() {
    }

    public MessageContent(int accountCode, int ownerCode, String emailAddress, int accountType, int options) {
        this.accountCode = accountCode;
        this.ownerCode = ownerCode;
        this.emailAddress = emailAddress == null ? "" : emailAddress;
        this.accountType = accountType;
        this.options = options;
    }

    public boolean isImap() {
        return accountType == 1 || accountType == 2;
    }

    /** The account's server URL, as its IMAP folders carry it: imap://user@host. */
    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUrl() {
        return "imap://" + userName + "@" + incomingHost;
    }

    /** The user's default account: its IMAP folders stand at the root ahead of the other accounts'. */
    public boolean isInbox() {
        return (options & OPTION_DEFAULT) != 0;
    }

    /** Only IMAP accounts hold folders on the server; a POP account has just its inbox. */
    public boolean hasFolderSupport() {
        return isImap();
    }

    /** The same account: same code and owner. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MessageContent && ((MessageContent) o).accountCode == accountCode
                && ((MessageContent) o).ownerCode == ownerCode;
    }

    @Override
    public int hashCode() {
        return accountCode * 31 + ownerCode;
    }

    @Override
    public String toString() {
        return emailAddress;
    }
}
