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

    // The other User_EmailAccounts columns (options holds Status); fields in the SELECT's order.
    public String accountName;
    public String organization;
    /** The sender name shown with the address (EmailName). */
    public String displayName;
    public String replyAddress;
    public String outgoingServer;
    public String password;
    public boolean rememberPassword;
    public boolean secureAuth;
    /** 0 no SMTP login, 1 same login as incoming, 2 own login. */
    public int outgoingAuthMode;
    public String outgoingUserName;
    public String outgoingPassword;
    public boolean rememberOutgoingPassword;
    public boolean useTls;
    public int incomingPort;
    public boolean incomingSsl;
    public int outgoingPort;
    public boolean outgoingSsl;
    public boolean leaveOnServer;
    public int removeAfterDays;
    /** Bit 1 remove after removeAfterDays, bit 2 remove when deleted here. */
    public int deleteFlags;
    /** Minutes between checks for new mail; 0 none. */
    public int checkInterval;
    public int timeout;
    /** Bit 1: remote images are not loaded. */
    public int blockRemoteImages;
    public String attachmentFolder;
    public boolean promptAttachmentFolder;
    /** Read receipts (bits 0-1): 0 never, 1 ask, 2 always. */
    public int receiptMode;
    public int signatureId;
    public String lastMessageUid;
    public java.util.Date lastSyncDate;
    public int maxMessageSize;
    /** UVCProxyType: bit 1 mail is fetched through the UVC server, bit 8 sent through its SMTP. */
    public int outgoingFlags;
    public boolean junkFilter;
    public int spamFilterFlags;
    public java.util.Date lastModified;
    public int indexOffset;
    public int draftFolderCode;
    public String draftFolderPath;
    public int templateFolderCode;
    public String templateFolderPath;
    public String deletedFolderPath;
    public int archiveFolderCode;
    public String archivePath;
    /** The IMAP folder this account files junk mail in (the folder tree shows it with the junk icon); none is stored with the account yet. */
    public String junkPath;
    public int sentItemsFolderCode;
    public String sentItemsPath;
    /** The vacation responder: on, its period, subject and text. */
    public boolean enabled;
    public java.util.Date startDate;
    public java.util.Date endDate;
    public String subject;
    public String body;
    public int vacationFlags;
    public int replySignatureId;
    public int forwardSignatureId;

    /** While a folder-list sync of this account runs; the lock wakes the syncs waiting for it. */
    public boolean folderSyncRunning;
    public final com.uvc.CompletionSignal folderSyncLock = new com.uvc.CompletionSignal();
    public java.util.Date lastFolderSync;

    /** The UID lists of the account's folders kept by the mail sync, by folder code (0: the account). */
    private final java.util.HashMap<Integer, SyncConnection> syncConnections = new java.util.HashMap<>();

    /** The UID list of the folder (null: the account as a whole), made on first use. */
    public synchronized SyncConnection getSyncConnection(com.uvc.data.GroupFolderData folder) {
        int key = folder == null ? 0 : folder.getFolderCode();
        return syncConnections.computeIfAbsent(key, k -> new SyncConnection(this, folder));
    }

    /** Messages sent with this account in the running send pass. */
    public int sentCount;

    /**
     * A server or error text about this account for the user: the account's passwords, when they
     * appear in it, are masked; null reads as "".
     */
    public String formatMessage(String text) {
        if (text == null) {
            return "";
        }
        String out = text;
        for (String secret : new String[] { password, outgoingPassword }) {
            if (secret != null && secret.length() > 0) {
                out = out.replace(secret, "****");
            }
        }
        return out;
    }

    /** The account can be synchronised: switched on, with an incoming server and a user name. */
    public boolean validate() {
        return isEnabled() && incomingHost != null && incomingHost.trim().length() > 0
                && userName != null && userName.trim().length() > 0;
    }

    /** A sync of the account starts now (the time the auto-sync counts from). */
    public void beginSync() {
        lastSyncDate = new java.util.Date();
    }

    /** Status bit: the account is switched off. */
    public static final int OPTION_DISABLED = 1;
    /** Status bit: the user's default account, whose folders stand first in the folder tree. */
    public static final int OPTION_DEFAULT = 2;

    public MessageContent() {
    }

    public MessageContent(int accountCode, int ownerCode, String emailAddress, int accountType, int options) {
        this.accountCode = accountCode;
        this.ownerCode = ownerCode;
        this.emailAddress = emailAddress == null ? "" : emailAddress;
        this.accountType = accountType;
        this.options = options;
    }

    /** A copy of the account's settings (the sync state of the copy starts afresh). */
    public MessageContent(MessageContent other) {
        accountCode = other.accountCode;
        ownerCode = other.ownerCode;
        accountType = other.accountType;
        accountName = other.accountName;
        organization = other.organization;
        displayName = other.displayName;
        emailAddress = other.emailAddress;
        replyAddress = other.replyAddress;
        incomingHost = other.incomingHost;
        outgoingServer = other.outgoingServer;
        userName = other.userName;
        password = other.password;
        rememberPassword = other.rememberPassword;
        secureAuth = other.secureAuth;
        outgoingAuthMode = other.outgoingAuthMode;
        outgoingUserName = other.outgoingUserName;
        outgoingPassword = other.outgoingPassword;
        rememberOutgoingPassword = other.rememberOutgoingPassword;
        useTls = other.useTls;
        incomingPort = other.incomingPort;
        incomingSsl = other.incomingSsl;
        outgoingPort = other.outgoingPort;
        outgoingSsl = other.outgoingSsl;
        leaveOnServer = other.leaveOnServer;
        removeAfterDays = other.removeAfterDays;
        deleteFlags = other.deleteFlags;
        checkInterval = other.checkInterval;
        timeout = other.timeout;
        blockRemoteImages = other.blockRemoteImages;
        attachmentFolder = other.attachmentFolder;
        promptAttachmentFolder = other.promptAttachmentFolder;
        receiptMode = other.receiptMode;
        signatureId = other.signatureId;
        options = other.options;
        lastMessageUid = other.lastMessageUid;
        lastSyncDate = other.lastSyncDate;
        maxMessageSize = other.maxMessageSize;
        outgoingFlags = other.outgoingFlags;
        junkFilter = other.junkFilter;
        spamFilterFlags = other.spamFilterFlags;
        lastModified = other.lastModified;
        indexOffset = other.indexOffset;
        draftFolderCode = other.draftFolderCode;
        draftFolderPath = other.draftFolderPath;
        templateFolderCode = other.templateFolderCode;
        templateFolderPath = other.templateFolderPath;
        deletedFolderPath = other.deletedFolderPath;
        archiveFolderCode = other.archiveFolderCode;
        archivePath = other.archivePath;
        junkPath = other.junkPath;
        sentItemsFolderCode = other.sentItemsFolderCode;
        sentItemsPath = other.sentItemsPath;
        enabled = other.enabled;
        startDate = other.startDate;
        endDate = other.endDate;
        subject = other.subject;
        body = other.body;
        vacationFlags = other.vacationFlags;
        replySignatureId = other.replySignatureId;
        forwardSignatureId = other.forwardSignatureId;
    }

    /** A copy of the account's settings, as the copy constructor makes it. */
    @Override
    public MessageContent clone() {
        return new MessageContent(this);
    }

    /** Reads the current row of the account query (EmailAccountCache, query 0). */
    public void loadFrom(com.uvc.database.ResultSetInterface rs) {
        loadFromResultSet(rs);
    }

    /** Reads the current row of the account query, column by column; false when the row cannot be read. */
    public boolean loadFromResultSet(com.uvc.database.ResultSetInterface rs) {
        try {
            accountCode = rs.getLong(0);
            ownerCode = rs.getLong(1);
            accountType = rs.getShort(2);
            accountName = rs.getString(3);
            organization = rs.getString(4);
            displayName = rs.getString(5);
            emailAddress = rs.getStringNoNull(6);
            replyAddress = rs.getString(7);
            incomingHost = rs.getStringNoNull(8);
            outgoingServer = rs.getString(9);
            userName = rs.getStringNoNull(10);
            password = decryptPassword(rs.getString(11));
            rememberPassword = rs.getBoolean(12);
            secureAuth = rs.getBoolean(13);
            outgoingAuthMode = rs.getShort(14);
            outgoingUserName = rs.getString(15);
            outgoingPassword = decryptPassword(rs.getString(16));
            rememberOutgoingPassword = rs.getBoolean(17);
            useTls = rs.getBoolean(18);
            incomingPort = rs.getLong(19);
            incomingSsl = rs.getBoolean(20);
            outgoingPort = rs.getLong(21);
            outgoingSsl = rs.getBoolean(22);
            leaveOnServer = rs.getBoolean(23);
            removeAfterDays = rs.getShort(24);
            deleteFlags = rs.getShort(25);
            checkInterval = rs.getLong(26);
            timeout = rs.getLong(27);
            blockRemoteImages = rs.getShort(28);
            attachmentFolder = rs.getString(29);
            promptAttachmentFolder = rs.getBoolean(30);
            receiptMode = rs.getShort(31);
            signatureId = rs.getLong(32);
            options = rs.getShort(33);
            lastMessageUid = rs.getString(34);
            lastSyncDate = rs.getDate(35);
            maxMessageSize = rs.getLong(36);
            outgoingFlags = rs.getShort(37);
            junkFilter = rs.getBoolean(38);
            spamFilterFlags = rs.getLong(39);
            lastModified = rs.getDate(40);
            indexOffset = rs.getShort(41);
            draftFolderCode = rs.getLong(42);
            draftFolderPath = rs.getString(43);
            templateFolderCode = rs.getLong(44);
            templateFolderPath = rs.getString(45);
            deletedFolderPath = rs.getString(46);
            archiveFolderCode = rs.getLong(47);
            archivePath = rs.getString(48);
            sentItemsFolderCode = rs.getLong(49);
            sentItemsPath = rs.getString(50);
            enabled = rs.getBoolean(51);
            startDate = rs.getDate(52);
            endDate = rs.getDate(53);
            subject = rs.getString(54);
            body = rs.getString(55);
            vacationFlags = rs.getLong(56);
            replySignatureId = rs.getLong(57);
            forwardSignatureId = rs.getLong(58);
            return true;
        } catch (RuntimeException e) {
            com.uvc.utils.UVCLogger.logError(e, "MessageContent.loadFromResultSet: " + e, false);
            return false;
        }
    }

    /** Stored passwords are encrypted with the owner's code (as the account saver writes them). */
    private String decryptPassword(String stored) {
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        try {
            return crypto.cipher.MessageCipher.decrypt(stored, ownerCode, 0, 2);
        } catch (RuntimeException e) {
            com.uvc.utils.UVCLogger.logError(e, "decrypt password failed: " + e, false);
            return stored;
        }
    }

    /**
     * A reason a person can act on for the failure error (an exception's text) of this account's
     * servers: the sign-in was refused, the server is unknown, refused or did not answer, the
     * secure connection failed; else the error itself.
     */
    public String describeError(String error) {
        String text = error == null ? "" : error;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        String bundle = "Resources/Messenger/LocaleInfo";
        String server = incomingHost != null ? incomingHost : "";
        if (lower.contains("authenticationfailed") || lower.contains("authentication failed") || lower.contains("login failed")
                || lower.contains("invalid credentials") || lower.contains("[auth")) {
            return com.uvc.utils.LocaleUtils.getString(bundle, "The_user_name_or_password_was_not_accepted") + " (" + userName + ")";
        }
        if (lower.contains("unknownhost")) {
            return com.uvc.utils.LocaleUtils.getString(bundle, "The_server_name_is_unknown") + ": " + server;
        }
        if (lower.contains("connection refused") || lower.contains("connectexception")) {
            return com.uvc.utils.LocaleUtils.getString(bundle, "The_server_refused_the_connection") + ": " + server + ":" + incomingPort;
        }
        if (lower.contains("timed out") || lower.contains("timeout")) {
            return com.uvc.utils.LocaleUtils.getString(bundle, "The_server_did_not_answer_in_time") + ": " + server;
        }
        if (lower.contains("ssl") || lower.contains("handshake") || lower.contains("certificate")) {
            return com.uvc.utils.LocaleUtils.getString(bundle, "The_secure_connection_failed") + ": " + text;
        }
        return text;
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

    public String getAddress() {
        return emailAddress;
    }

    /** The sender name that goes with the address. */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * How the account is named to the user: its name, with the address in angle brackets when
     * withAddress and the name is not the address itself; fallback when the account has neither.
     */
    public String labelFor(String fallback, boolean withAddress) {
        String name = getAccountName();
        if (name == null || name.length() == 0) {
            return fallback;
        }
        if (withAddress && emailAddress != null && emailAddress.length() > 0 && !name.equals(emailAddress)) {
            return name + " <" + emailAddress + ">";
        }
        return name;
    }

    /** The account's name, or its address when it has none. */
    public String getAccountName() {
        return accountName != null && accountName.length() > 0 ? accountName : emailAddress;
    }

    /** The account is not switched off (Status); not the vacation responder's enabled. */
    public boolean isEnabled() {
        return (options & OPTION_DISABLED) == 0;
    }

    /** Mail of this account is fetched through the UVC server rather than by the client. */
    public boolean isProxyEnabled() {
        return (outgoingFlags & 1) != 0;
    }

    /** Mail of this account is sent through the UVC server's SMTP. */
    public boolean isUvcSmtp() {
        return (outgoingFlags & 8) != 0;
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
