/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The real server
 * of the program cannot be had; this one keeps its data in its own H2 database.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's H2 database: creates its tables (the server tables that the client's procedures
 * read, with the columns of the client's local copies, plus the users' passwords) and fills users,
 * their messenger address, a "Contacts" group, an e-mail account at the run's mail server and their contact
 * lists from the users file; then
 * gives each user its extra mail folders (SEED_FOLDERS) and, while the database holds no messages,
 * the first messages between the users (SEED_MESSAGES).
 */
final class ServerDatabase {

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS Users (Code INT AUTO_INCREMENT PRIMARY KEY, Handle VARCHAR(64) NOT NULL UNIQUE,"
            + " UserID VARCHAR(64), Password VARCHAR(128), Version INT DEFAULT 1 NOT NULL)",
        "CREATE TABLE IF NOT EXISTS UserContact (Code INT AUTO_INCREMENT PRIMARY KEY, TableRef SMALLINT NOT NULL,"
            + " TableRefCode INT NOT NULL, Title VARCHAR(32) DEFAULT '', Name VARCHAR(64), Surname VARCHAR(64))",
        "CREATE TABLE IF NOT EXISTS UserAddress (Code INT AUTO_INCREMENT PRIMARY KEY, TableRef SMALLINT NOT NULL,"
            + " TableRefCode INT NOT NULL, RecordType SMALLINT NOT NULL, City VARCHAR(64), Province VARCHAR(64),"
            + " ProvinceText VARCHAR(64), Country VARCHAR(64), PhoneCountryCode VARCHAR(8), Phone VARCHAR(32),"
            + " PhoneExt VARCHAR(8), Phone2 VARCHAR(32), PhoneExt2 VARCHAR(8), Fax VARCHAR(32),"
            + " PhoneTemplate VARCHAR(32), Email VARCHAR(128), Url VARCHAR(128))",
        "CREATE TABLE IF NOT EXISTS UVAddress (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " UVAddress VARCHAR(128), OnlineStatus SMALLINT DEFAULT 0, IMType SMALLINT DEFAULT 0,"
            + " IMPassword VARCHAR(256), IMServerAddress VARCHAR(128), Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_ChatContactProfileInstance (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " UserCode INT NOT NULL, ContactUserCode INT NOT NULL, UVAddressCode INT NOT NULL,"
            + " Status SMALLINT DEFAULT 0, UNIQUE (UserCode, ContactUserCode))",
        "CREATE TABLE IF NOT EXISTS User_ChatContactPermissions (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " UserCode INT NOT NULL, ContactUserCode INT NOT NULL, ProfileInstanceCode INT NOT NULL,"
            + " DisplayNameFlag SMALLINT DEFAULT 0, DisplayName VARCHAR(128) DEFAULT '', isBlocked SMALLINT DEFAULT 0,"
            + " ArchiveHistory SMALLINT DEFAULT 0, ContactPersonalDetailAccess SMALLINT DEFAULT 1,"
            + " ContactHomeDetailAccess SMALLINT DEFAULT 0, ContactBusinessDetailAccess SMALLINT DEFAULT 0,"
            + " ContactCalendarModuleAccess SMALLINT DEFAULT 0, ContactABModuleAccess SMALLINT DEFAULT 0,"
            + " ContactTaskModuleAccess SMALLINT DEFAULT 0, ContactNoteModuleAccess SMALLINT DEFAULT 0,"
            + " ContactTabooModuleAccess SMALLINT DEFAULT 0, ContactProjectModuleAccess SMALLINT DEFAULT 0,"
            + " ContactInboxModuleAccess SMALLINT DEFAULT 0, UNIQUE (UserCode, ContactUserCode))",
        "CREATE TABLE IF NOT EXISTS User_Category (Code INT AUTO_INCREMENT PRIMARY KEY, UVAddressCode INT NOT NULL,"
            + " Description VARCHAR(128), IndexOffset INT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_ChatContactCategory (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " UserCode INT NOT NULL, UVAddressCode INT NOT NULL, ContactUserCode INT NOT NULL,"
            + " CategoryCode INT NOT NULL, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_MessageSignatures (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " TableRef SMALLINT, TableRefCode INT, Description VARCHAR(255), SignatureText CLOB, BitFlags SMALLINT DEFAULT 0,"
            + " IndexOffset SMALLINT DEFAULT 0, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, SignatureTemplateCode INT DEFAULT 0,"
            + " Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_MessageTrustedSource (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " Type SMALLINT, RecipientType SMALLINT, SourceUserCode INT, EmailAddress VARCHAR(255), Status SMALLINT DEFAULT 0)",
        "ALTER TABLE User_ChatContactPermissions ADD COLUMN IF NOT EXISTS Description VARCHAR(255) DEFAULT ''",
        // the users' folders, which the folder procedures fill. Codes start at 100: the client reads a
        // parent code below 10 as a built-in folder type
        "CREATE TABLE IF NOT EXISTS GroupFolders (Code INT AUTO_INCREMENT(100) PRIMARY KEY, UserCode INT NOT NULL, TableRef SMALLINT NOT NULL,"
            + " Description VARCHAR(128), Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS GroupPermissions (Code INT AUTO_INCREMENT PRIMARY KEY, GroupCode INT NOT NULL, UserCode INT NOT NULL,"
            + " OwnerUserCode INT NOT NULL, PermissionBits SMALLINT DEFAULT 0, PermissionType SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS Invitation (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, TableRef SMALLINT,"
            + " TableRefCode INT, RecipientType SMALLINT, RecipientUserCode INT, EmailAddress VARCHAR(255), RequestType SMALLINT,"
            + " InvitationDate TIMESTAMP, Status SMALLINT DEFAULT 0, MessageCode INT DEFAULT 0, BitFlags SMALLINT DEFAULT 0)",
        // the users' saved filters (rules, quick actions, search folders), their conditions and actions
        "CREATE TABLE IF NOT EXISTS User_MessageFilters (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, Type SMALLINT DEFAULT 0,"
            + " FolderCode INT DEFAULT 0, Description VARCHAR(255), Shortcut VARCHAR(64), IndexOffset SMALLINT DEFAULT 0,"
            + " MatchMode SMALLINT DEFAULT 0, Disabled SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0, LastModifiedDate TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS User_MessageFilterRules (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, FilterCode INT NOT NULL,"
            + " RuleField SMALLINT DEFAULT 0, RuleValue VARCHAR(1024), RuleCondition SMALLINT DEFAULT 0, SecondValue VARCHAR(1024),"
            + " BitFlags SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_MessageFilterActions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, FilterCode INT NOT NULL,"
            + " ActionType SMALLINT DEFAULT 0, Parameter VARCHAR(1024), Properties SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        // the public display name (GV_UpdateUserHandle_320)
        "ALTER TABLE Users ADD COLUMN IF NOT EXISTS DisplayName VARCHAR(128) DEFAULT ''",
        // a folder's kind, parent, bits and IMAP location (GV_GroupFolders_550)
        "ALTER TABLE GroupFolders ADD COLUMN IF NOT EXISTS Type SMALLINT DEFAULT 255",
        "ALTER TABLE GroupFolders ADD COLUMN IF NOT EXISTS ParentCode INT DEFAULT 0",
        "ALTER TABLE GroupFolders ADD COLUMN IF NOT EXISTS BitFlags INT DEFAULT 0",
        "ALTER TABLE GroupFolders ADD COLUMN IF NOT EXISTS Url VARCHAR(255) DEFAULT ''",
        "ALTER TABLE GroupFolders ADD COLUMN IF NOT EXISTS RelativePath VARCHAR(255) DEFAULT ''",
        // the users' messages: one row per owner (UserCode), with the columns of the client's local copy
        "CREATE TABLE IF NOT EXISTS User_Messages (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " FromUserCode INT NOT NULL, ToUserCode INT NOT NULL, Cmd INT DEFAULT 0 NOT NULL, MessageDate TIMESTAMP,"
            + " Subject VARCHAR(1024), Handle VARCHAR(1024), RecipientName VARCHAR(1024), BitFlags SMALLINT DEFAULT 0 NOT NULL,"
            + " BitFlags2 INT DEFAULT 0 NOT NULL, BitFlags3 INT DEFAULT 0 NOT NULL, Status INT DEFAULT 0 NOT NULL,"
            + " StatusDeleted1 INT DEFAULT 0 NOT NULL, StatusDeleted2 INT DEFAULT 0 NOT NULL, StatusFolderType INT DEFAULT 0 NOT NULL,"
            + " MessageFolder INT DEFAULT 0 NOT NULL, FromMessageFolder INT DEFAULT 0 NOT NULL, Priority SMALLINT DEFAULT 0 NOT NULL,"
            + " AccountCode INT DEFAULT 0 NOT NULL, CategoryLinks VARCHAR(1024), FromCategoryLinks VARCHAR(1024),"
            + " ContactLinks VARCHAR(1024), FromContactLinks VARCHAR(1024), MessageSize INT DEFAULT 0 NOT NULL,"
            + " AttachmentsSize INT DEFAULT 0 NOT NULL, InReplyToCode INT DEFAULT 0 NOT NULL, FollowUpFlag SMALLINT DEFAULT 0 NOT NULL,"
            + " FollowUpDate TIMESTAMP, DelayedSendDate TIMESTAMP, ReceivedDate TIMESTAMP, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS User_MessageDetails (UserCode INT NOT NULL, UserMessageCode INT NOT NULL, Message CLOB,"
            + " MessageHeaders CLOB, MessageObject BLOB, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, PRIMARY KEY (UserCode, UserMessageCode))",
        "CREATE TABLE IF NOT EXISTS User_MessageEmailDetails (UserMessageCode INT PRIMARY KEY, UserCode INT NOT NULL,"
            + " AccountCode INT DEFAULT 0 NOT NULL, MessageUID VARCHAR(255), MessageID VARCHAR(255), InReplyTo VARCHAR(255),"
            + " ContentType VARCHAR(255), Status INT DEFAULT 0 NOT NULL, ReceivedDate TIMESTAMP, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS User_MessageEmailRecipients (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " UserMessageCode INT NOT NULL, RecipientType SMALLINT NOT NULL, RecipientUserCode INT DEFAULT 0 NOT NULL,"
            + " RecipientCode INT DEFAULT 0 NOT NULL, RecipientUserName VARCHAR(1024), Status INT DEFAULT 0 NOT NULL)",
        "CREATE TABLE IF NOT EXISTS FollowUp (UserCode INT NOT NULL, TableRef SMALLINT NOT NULL, TableRefCode INT NOT NULL,"
            + " FollowUpMessage VARCHAR(1024), FollowUpDate TIMESTAMP, PRIMARY KEY (UserCode, TableRef, TableRefCode))",
        // the users' e-mail accounts, with the columns of the client's local copy
        "CREATE TABLE IF NOT EXISTS User_EmailAccounts (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " AccountType SMALLINT DEFAULT 0 NOT NULL, Name VARCHAR(255), Organization VARCHAR(255), EmailName VARCHAR(255),"
            + " EmailAddress VARCHAR(255), ReplyEmailAddress VARCHAR(255), IncomingServerAddress VARCHAR(255), OutgoingServerAddress VARCHAR(255),"
            + " UserName VARCHAR(255), UserPassword VARCHAR(255), RememberPassword SMALLINT DEFAULT 0 NOT NULL,"
            + " SPASecureLogin SMALLINT DEFAULT 0 NOT NULL, OutgoingServerLoginType SMALLINT DEFAULT 0 NOT NULL,"
            + " OutgoingServerUserName VARCHAR(255), OutgoingServerUserPassword VARCHAR(255),"
            + " OutgoingServerRememberPassword SMALLINT DEFAULT 0 NOT NULL, OutgoingServerSPASecureLogin SMALLINT DEFAULT 0 NOT NULL,"
            + " IncomingServerPort INT DEFAULT 0 NOT NULL, IncomingUseSSL SMALLINT DEFAULT 0 NOT NULL, OutgoingServerPort INT DEFAULT 0 NOT NULL,"
            + " OutgoingUseSSL SMALLINT DEFAULT 0 NOT NULL, LeaveCopyOnServer SMALLINT DEFAULT 0 NOT NULL,"
            + " RemoveCopyAfterNumDays SMALLINT DEFAULT 0 NOT NULL, RemoveCopyFlags SMALLINT DEFAULT 0 NOT NULL,"
            + " SyncPeriod INT DEFAULT 0 NOT NULL, ConnectionTimeout INT DEFAULT 0 NOT NULL, BlockRemoteImages SMALLINT DEFAULT 0 NOT NULL,"
            + " DefaultAttachmentFolder VARCHAR(255), PromptAttachmentFolder SMALLINT DEFAULT 0 NOT NULL,"
            + " ReturnReceiptFlags SMALLINT DEFAULT 0 NOT NULL, ApplySignature INT DEFAULT 0 NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL,"
            + " UVCProxyType SMALLINT DEFAULT 0 NOT NULL, EnableSpamFilter SMALLINT DEFAULT 0 NOT NULL, SpamFilterBitFlags INT DEFAULT 0 NOT NULL,"
            + " LastModifiedDate TIMESTAMP, IndexOffset SMALLINT DEFAULT 0 NOT NULL, DraftFolderCode INT DEFAULT 0 NOT NULL,"
            + " DraftFolderPath VARCHAR(255), TemplateFolderCode INT DEFAULT 0 NOT NULL, TemplateFolderPath VARCHAR(255),"
            + " DeletedItemsFolderPath VARCHAR(255), ArchivesFolderCode INT DEFAULT 0 NOT NULL, ArchivesFolderPath VARCHAR(255),"
            + " SentItemsFolderCode INT DEFAULT 0 NOT NULL, SentItemsFolderPath VARCHAR(255), VacationResponderActive SMALLINT DEFAULT 0 NOT NULL,"
            + " VacationResponderStartDate TIMESTAMP, VacationResponderStopDate TIMESTAMP, VacationResponderSubject VARCHAR(255),"
            + " VacationResponderText VARCHAR(4096), VacationResponderFlags INT DEFAULT 0 NOT NULL, ApplySignatureReply INT DEFAULT 0 NOT NULL,"
            + " ApplySignatureForward INT DEFAULT 0 NOT NULL)",
        "CREATE TABLE IF NOT EXISTS User_EmailAccountSyncDetails (EmailAccountCode INT PRIMARY KEY, LastMessageUID VARCHAR(255),"
            + " LastSyncTime TIMESTAMP, LastSyncErrorCode VARCHAR(4096))",
        // the users whose folders a user's module shows (GV_UpdateActiveModuleUsers_470)
        "CREATE TABLE IF NOT EXISTS ActiveModuleUsers (UserCode INT NOT NULL, ModuleCode SMALLINT NOT NULL, UserCodes VARCHAR(4096),"
            + " PRIMARY KEY (UserCode, ModuleCode))",
        // chat lines kept for a user who was offline (GV_SelectUserChatLineOfflineMessages_910)
        "CREATE TABLE IF NOT EXISTS User_ChatLineOfflineMessages (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " SenderUserCode INT NOT NULL, MessageText VARCHAR(4096), MessageDate TIMESTAMP, Status SMALLINT DEFAULT 0)"
    };

    /**
     * Mail the database starts with (once, while it holds no messages): sender, recipient, subject, body, read,
     * minutes ago. The recipient gets it in the Inbox, the sender in Sent Items.
     */
    private static final Object[][] SEED_MESSAGES = {
        {"bob", "ann", "Lunch on Friday?", "Hi Ann,\r\n\r\nshall we have lunch on Friday at noon?\r\n\r\nBob", false, 90},
        {"carl", "ann", "Project notes", "Ann,\r\n\r\nthe notes from Monday's meeting are in the shared folder.\r\n\r\nCarl", true, 1500},
        {"ann", "bob", "Re: Lunch on Friday?", "Friday at noon is fine.\r\n\r\nAnn", true, 60}
    };

    /** The mail folders each user starts with besides the client's own standard ones: name (inbox module, table 5). */
    private static final String[] SEED_FOLDERS = {"Junk"};

    /** The ports of the run's mail server (stubs/standin/mail) that the seeded e-mail accounts point at. */
    static int smtpPort = 3025;
    static int imapPort = 3143;

    private final String url;

    ServerDatabase(File folder) throws SQLException {
        folder.mkdirs();
        url = "jdbc:h2:file:" + new File(folder, "standin").getAbsolutePath();
        try (Connection c = open(); Statement s = c.createStatement()) {
            for (String[] schema : new String[][] {SCHEMA, MailJobProcedures.SCHEMA, MailFolderProcedures.SCHEMA,
                MailSendProcedures.SCHEMA, MailSyncProcedures.SCHEMA, MailHistoryProcedures.SCHEMA, ChatProcedures.SCHEMA, ContactProcedures.SCHEMA,
                PreferenceProcedures.SCHEMA}) {
                for (String ddl : schema) {
                    s.execute(ddl);
                }
            }
        }
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Reads the users file and makes the database hold its users, addresses, groups and contacts. */
    void loadUsers(File usersFile) throws IOException, SQLException {
        List<String[]> users = new ArrayList<>();
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] f = trimmed.split("\\s+");
            if (f.length < 6) {
                throw new IOException(usersFile + ": a line needs 6 fields: " + line);
            }
            users.add(f);
        }
        try (Connection c = open()) {
            c.setAutoCommit(false);
            // a user is known by its first handle (UserID): the handle it signs in with may have been changed since
            for (String[] f : users) {
                int code = codeOfUserId(c, f[0]);
                if (code == 0) {
                    update(c, "INSERT INTO Users (Handle, UserID, Password) VALUES (?, ?, ?)", f[0], f[0], f[1]);
                    code = codeOfUserId(c, f[0]);
                    update(c, "INSERT INTO UserContact (TableRef, TableRefCode, Name, Surname) VALUES (1, ?, ?, ?)", code, f[2], f[3]);
                    int contact = firstInt(c, "SELECT Code FROM UserContact WHERE TableRef = 1 AND TableRefCode = ?", code);
                    update(c, "INSERT INTO UserAddress (TableRef, TableRefCode, RecordType, Email) VALUES (0, ?, 0, ?)", contact, f[4]);
                    update(c, "INSERT INTO UVAddress (UserCode, UVAddress) VALUES (?, ?)", code, f[0]);
                    int uv = firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ?", code);
                    update(c, "INSERT INTO User_Category (UVAddressCode, Description) VALUES (?, 'Contacts')", uv);
                    // an IMAP account (type 1) at the run's mail server on this machine, login the e-mail address
                    update(c, "INSERT INTO User_EmailAccounts (UserCode, AccountType, Name, EmailName, EmailAddress, IncomingServerAddress,"
                        + " OutgoingServerAddress, UserName, UserPassword, RememberPassword, OutgoingServerLoginType, IncomingServerPort,"
                        + " OutgoingServerPort, LeaveCopyOnServer, LastModifiedDate) VALUES (?, 1, ?, ?, ?, '127.0.0.1', '127.0.0.1', ?, ?, 1, 1, ?, ?, 1, ?)",
                        code, f[4], f[2] + " " + f[3], f[4], f[4], crypto.cipher.MessageCipher.encrypt(f[1], code, 0, 2), imapPort, smtpPort,
                        new java.sql.Timestamp(System.currentTimeMillis()));
                } else {
                    update(c, "UPDATE Users SET Password = ? WHERE Code = ?", f[1], code);
                }
            }
            for (String[] f : users) {
                if (f[5].equals("-")) {
                    continue;
                }
                int code = codeOfUserId(c, f[0]);
                int uv = firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ? ORDER BY Code", code);
                int group = firstInt(c, "SELECT Code FROM User_Category WHERE UVAddressCode = ? ORDER BY Code", uv);
                for (String handle : f[5].split(",")) {
                    int other = codeOfUserId(c, handle);
                    if (other == 0 || firstInt(c, "SELECT Code FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", code, other) != 0) {
                        continue;
                    }
                    update(c, "INSERT INTO User_ChatContactProfileInstance (UserCode, ContactUserCode, UVAddressCode) VALUES (?, ?, ?)", code, other, uv);
                    int instance = firstInt(c, "SELECT Code FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", code, other);
                    update(c, "INSERT INTO User_ChatContactPermissions (UserCode, ContactUserCode, ProfileInstanceCode) VALUES (?, ?, ?)", code, other, instance);
                    update(c, "INSERT INTO User_ChatContactCategory (UserCode, UVAddressCode, ContactUserCode, CategoryCode) VALUES (?, ?, ?, ?)", code, uv, other, group);
                }
            }
            seedMail(c);
            c.commit();
        }
    }

    /**
     * Gives each user of the file its extra mail folders, and the users their first messages while the
     * database holds none (a message whose users are not in the file is left out).
     */
    private static void seedMail(Connection c) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT Code FROM Users"); ResultSet r = p.executeQuery()) {
            List<Integer> codes = new ArrayList<>();
            while (r.next()) {
                codes.add(r.getInt(1));
            }
            for (int code : codes) {
                for (String folder : SEED_FOLDERS) {
                    if (firstInt(c, "SELECT Code FROM GroupFolders WHERE UserCode = ? AND TableRef = 5 AND Description = ?", code, folder) == 0) {
                        update(c, "INSERT INTO GroupFolders (UserCode, TableRef, Type, Description, ParentCode) VALUES (?, 5, 255, ?, 0)",
                            code, folder);
                    }
                }
            }
        }
        if (firstInt(c, "SELECT COUNT(*) FROM User_Messages") != 0) {
            return;
        }
        for (Object[] m : SEED_MESSAGES) {
            int from = codeOfUserId(c, (String) m[0]);
            int to = codeOfUserId(c, (String) m[1]);
            if (from == 0 || to == 0) {
                continue;
            }
            java.sql.Timestamp date = new java.sql.Timestamp(System.currentTimeMillis() - 60000L * (Integer) m[5]);
            String body = (String) m[3];
            // the recipient's copy, in its Inbox (folder 0); read messages carry bit 0x80
            insertMessage(c, to, from, to, m, (short) ((Boolean) m[4] ? 0x80 : 0), date, body);
            // the sender's copy, in its Sent Items (sent folder 0, folder type 0 = sent)
            insertMessage(c, from, from, to, m, (short) 0x80, date, body);
        }
    }

    private static void insertMessage(Connection c, int owner, int from, int to, Object[] m, short flags, java.sql.Timestamp date,
                                      String body) throws SQLException {
        String sender = firstString(c, "SELECT Handle FROM Users WHERE Code = ?", from);
        String recipient = firstString(c, "SELECT Handle FROM Users WHERE Code = ?", to);
        int code = insert(c, "INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, Cmd, MessageDate, Subject, Handle, RecipientName,"
            + " BitFlags, MessageFolder, FromMessageFolder, StatusFolderType, MessageSize, ReceivedDate, CreatedDate, LastModifiedDate)"
            + " VALUES (?, ?, ?, 0, ?, ?, ?, ?, ?, 0, 0, 0, ?, ?, ?, ?)",
            owner, from, to, date, m[2], sender, recipient, flags, body.length(), date, date, date);
        update(c, "INSERT INTO User_MessageDetails (UserCode, UserMessageCode, Message, CreatedDate, LastModifiedDate) VALUES (?, ?, ?, ?, ?)",
            owner, code, body, date, date);
    }

    /** The code of the user whose first handle (UserID) is userId; 0 for none. */
    static int codeOfUserId(Connection c, String userId) throws SQLException {
        return firstInt(c, "SELECT Code FROM Users WHERE UserID = ?", userId);
    }

    static String firstString(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, params); ResultSet r = p.executeQuery()) {
            return r.next() ? r.getString(1) : null;
        }
    }

    static int userCode(Connection c, String handle) throws SQLException {
        return firstInt(c, "SELECT Code FROM Users WHERE Handle = ?", handle);
    }

    static int firstInt(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, params); ResultSet r = p.executeQuery()) {
            return r.next() ? r.getInt(1) : 0;
        }
    }

    static int update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, params)) {
            return p.executeUpdate();
        }
    }

    /** Runs an insert and returns the key the database gave the new row. */
    static int insert(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                p.setObject(i + 1, params[i]);
            }
            p.executeUpdate();
            try (ResultSet keys = p.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement p = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            p.setObject(i + 1, params[i]);
        }
        return p;
    }
}
