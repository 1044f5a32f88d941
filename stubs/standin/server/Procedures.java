/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. It does the
 * work of the server's stored procedures that the client calls, on the stand-in's own database.
 */
package standin.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored procedures of the stand-in. Each runs SQL on the stand-in's database for the signed-in
 * caller with the parameters of the call; the rows of a GV_Select… procedure have the columns, in
 * order, of the client's matching local SELECT (app/mail/ops/ChatContactCache.java, MessageSecurityQuery.java,
 * MessageResultSet.java, EmailAccountCache.java).
 */
final class Procedures {

    static final int OK = 0;
    static final int FAILED = 1;
    static final int UNKNOWN_PROCEDURE = 2;
    static final int DENIED = 5;

    /** What a call gives back: a status, rows, and for an insert the new key. */
    static final class Result {
        int status = OK;
        int key;
        final List<Object[]> rows = new ArrayList<>();
    }

    interface Procedure {
        Result call(Connection c, int caller, Object[] p) throws SQLException;
    }

    private static final String CONTACT_COLUMNS_FROM = " Users.Code, Users.Handle, UserID, User_ChatContactProfileInstance.Status, ";

    private static final String[] ADDRESS_COLUMNS = {"City", "Province", "ProvinceText", "Country", "PhoneCountryCode", "Phone",
        "PhoneExt", "Phone2", "PhoneExt2", "Fax", "PhoneTemplate", "Email", "Url"};

    private final Map<String, Procedure> procedures = new HashMap<>();

    Procedures() {
        // (selectType, uvCode, password) -> the caller's contacts (flag 0) and the users who have the caller as a contact (flag 1)
        procedures.put("GV_SelectUserChatContacts_380", (c, caller, p) -> query(c,
            "SELECT CAST(0 AS SMALLINT)," + CONTACT_COLUMNS_FROM + "isBlocked, User_ChatContactPermissions.DisplayNameFlag,"
                + " User_ChatContactPermissions.DisplayName, ArchiveHistory, ContactPersonalDetailAccess, ContactHomeDetailAccess,"
                + " ContactBusinessDetailAccess, UVAddress2.Code, Users.Version, UserContact.Code, UserContact.Title, UserContact.Name, UserContact.Surname"
                + " FROM User_ChatContactProfileInstance"
                + " INNER JOIN UVAddress UVAddress2 ON User_ChatContactProfileInstance.UVAddressCode = UVAddress2.Code"
                + " INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode"
                + " AND User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode"
                + " INNER JOIN Users ON User_ChatContactProfileInstance.ContactUserCode = Users.Code"
                + " INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                + " WHERE (CAST(? AS INT) = 0 OR UVAddress2.Code = ?) AND UVAddress2.UserCode = ?"
                + " AND ((CAST(? AS INT) IN (0, 1) AND User_ChatContactProfileInstance.Status IN (0, 1, 2, 3))"
                + " OR (CAST(? AS INT) = 2 AND User_ChatContactProfileInstance.Status IN (0, 3)))"
                + " UNION"
                + " SELECT CAST(1 AS SMALLINT)," + CONTACT_COLUMNS_FROM
                + " CAST(0 AS SMALLINT), CAST(0 AS SMALLINT), '', CAST(0 AS SMALLINT), CAST(1 AS SMALLINT),"
                + " CAST(0 AS SMALLINT), CAST(0 AS SMALLINT), 0, Users.Version, UserContact.Code, UserContact.Title, UserContact.Name, UserContact.Surname"
                + " FROM User_ChatContactProfileInstance"
                + " INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode"
                + " AND User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode"
                + " INNER JOIN Users ON User_ChatContactProfileInstance.UserCode = Users.Code"
                + " INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                + " WHERE CAST(? AS INT) IN (0, 1, 3) AND User_ChatContactProfileInstance.ContactUserCode = ?"
                + " AND User_ChatContactProfileInstance.Status < 128",
            p[1], p[1], caller, p[0], p[0], p[0], caller));

        // (uvCode, password) -> the addresses of the caller's contacts that their permissions let the caller see
        procedures.put("GV_SelectUserChatContactAddresses_380", (c, caller, p) -> query(c,
            "SELECT User_ChatContactProfileInstance.ContactUserCode, UserAddress.TableRefCode, UserAddress.RecordType, UserAddress.City,"
                + " UserAddress.Province, UserAddress.ProvinceText, UserAddress.Country, UserAddress.PhoneCountryCode, UserAddress.Phone, UserAddress.PhoneExt,"
                + " UserAddress.Phone2, UserAddress.PhoneExt2, UserAddress.Fax, UserAddress.PhoneTemplate, UserAddress.Email, UserAddress.Url"
                + " FROM User_ChatContactProfileInstance"
                + " INNER JOIN UVAddress UVAddress2 ON User_ChatContactProfileInstance.UVAddressCode = UVAddress2.Code"
                + " INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode"
                + " AND User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode"
                + " INNER JOIN Users ON User_ChatContactProfileInstance.ContactUserCode = Users.Code"
                + " INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                + " INNER JOIN UserAddress ON UserContact.Code = UserAddress.TableRefCode WHERE UVAddress2.Status = 0 AND UserAddress.TableRef = 0"
                + " AND (CAST(? AS INT) = 0 OR UVAddress2.Code = ?) AND UVAddress2.UserCode = ?"
                + " AND ((UserAddress.RecordType = 0) OR (UserAddress.RecordType = 1 AND ContactHomeDetailAccess > 0)"
                + " OR (UserAddress.RecordType = 2 AND ContactBusinessDetailAccess > 0)) AND User_ChatContactProfileInstance.Status < 128",
            p[0], p[0], caller));

        // (selectType, uvCode, contactUserCode) -> the groups the caller put contacts in; 0 selects all
        procedures.put("GV_SelectUserChatCategory_380", (c, caller, p) -> query(c,
            "SELECT UVAddressCode, ContactUserCode, CategoryCode FROM User_ChatContactCategory WHERE UserCode = ?"
                + " AND (CAST(? AS INT) = 0 OR UVAddressCode = ?) AND (CAST(? AS INT) = 0 OR ContactUserCode = ?) AND Status < 128",
            caller, p[1], p[1], p[2], p[2]));

        // (selectType) -> the caller's groups
        procedures.put("GV_SelectUserGroups_320", (c, caller, p) -> query(c,
            "SELECT User_Category.Code, User_Category.UVAddressCode, User_Category.Description, User_Category.IndexOffset"
                + " FROM User_Category INNER JOIN UVAddress ON User_Category.UVAddressCode = UVAddress.Code"
                + " WHERE UVAddress.Status = 0 AND UVAddress.UserCode = ? AND User_Category.Status < 128",
            caller));

        // (selectType) -> the caller's messenger addresses
        procedures.put("GV_SelectUserActiveProfiles", (c, caller, p) -> query(c,
            "SELECT Code, UVAddress, OnlineStatus, IMType, IMPassword, IMServerAddress FROM UVAddress"
                + " WHERE Status = 0 AND UserCode = ? ORDER BY IMType, Code",
            caller));

        // (selectType, userCode, list) -> the rights other users gave the caller; only the caller's own code is answered
        procedures.put("GV_SelectUserChatContactAllPermissions_380", (c, caller, p) -> {
            if (intValue(p[1]) != caller) {
                return status(DENIED);
            }
            return query(c,
                "SELECT User_ChatContactProfileInstance.Code, User_ChatContactPermissions.UserCode, Users.Handle,"
                    + " User_ChatContactPermissions.ContactPersonalDetailAccess, User_ChatContactPermissions.ContactHomeDetailAccess,"
                    + " User_ChatContactPermissions.ContactBusinessDetailAccess, User_ChatContactPermissions.ContactCalendarModuleAccess,"
                    + " User_ChatContactPermissions.ContactABModuleAccess, User_ChatContactPermissions.ContactTaskModuleAccess,"
                    + " User_ChatContactPermissions.ContactNoteModuleAccess, User_ChatContactPermissions.ContactTabooModuleAccess,"
                    + " User_ChatContactPermissions.ContactProjectModuleAccess, User_ChatContactPermissions.ContactInboxModuleAccess,"
                    // an accepted user the caller hides itself from (GV_UpdateBlockUserFlag_380) has the status 3
                    + " CASE WHEN User_ChatContactProfileInstance.Status = 0 AND EXISTS (SELECT 1 FROM User_ChatContactPermissions B"
                    + " WHERE B.UserCode = ? AND B.ContactUserCode = User_ChatContactPermissions.UserCode AND B.isBlocked = 1)"
                    + " THEN CAST(3 AS SMALLINT) ELSE User_ChatContactProfileInstance.Status END,"
                    + " UserContact.Code, UserContact.TableRef, UserContact.Name, UserContact.Surname"
                    + " FROM User_ChatContactPermissions"
                    + " INNER JOIN User_ChatContactProfileInstance ON User_ChatContactPermissions.ProfileInstanceCode = User_ChatContactProfileInstance.Code"
                    + " INNER JOIN Users ON User_ChatContactPermissions.UserCode = Users.Code"
                    + " INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                    + " WHERE User_ChatContactPermissions.ContactUserCode = ? AND User_ChatContactPermissions.UserCode != User_ChatContactPermissions.ContactUserCode"
                    + " AND User_ChatContactProfileInstance.Status < 128",
                caller, caller);
        });

        // (action, userCode, contactCode, categoryCode, oldCategoryCode): 0 adds the contact to the group,
        // 1 moves it from the old group to the new one (0 for either: no group), 2 takes it out of the group
        procedures.put("GV_UserChatContactCategory_380", (c, caller, p) -> {
            int action = intValue(p[0]);
            int contact = intValue(p[2]);
            int category = intValue(p[3]);
            int uv = ServerDatabase.firstInt(c, "SELECT UVAddressCode FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", caller, contact);
            boolean ownGroup = action == 1 && category == 0 || ServerDatabase.firstInt(c, "SELECT User_Category.Code FROM User_Category INNER JOIN UVAddress ON User_Category.UVAddressCode = UVAddress.Code"
                + " WHERE User_Category.Code = ? AND UVAddress.UserCode = ?", category, caller) != 0;
            if (intValue(p[1]) != caller || uv == 0 || !ownGroup) {
                return status(DENIED);
            }
            if (action == 1 && category == 0) {
                ServerDatabase.update(c, "DELETE FROM User_ChatContactCategory WHERE UserCode = ? AND ContactUserCode = ? AND CategoryCode = ?", caller, contact, intValue(p[4]));
                return status(OK);
            }
            if (action == 1 && intValue(p[4]) != 0) {
                ServerDatabase.update(c, "UPDATE User_ChatContactCategory SET CategoryCode = ? WHERE UserCode = ? AND ContactUserCode = ? AND CategoryCode = ?",
                    category, caller, contact, intValue(p[4]));
                return status(OK);
            }
            if (action == 2) {
                ServerDatabase.update(c, "DELETE FROM User_ChatContactCategory WHERE UserCode = ? AND ContactUserCode = ? AND CategoryCode = ?", caller, contact, category);
                return status(OK);
            }
            if (ServerDatabase.firstInt(c, "SELECT Code FROM User_ChatContactCategory WHERE UserCode = ? AND ContactUserCode = ? AND CategoryCode = ? AND Status < 128",
                    caller, contact, category) == 0) {
                ServerDatabase.update(c, "INSERT INTO User_ChatContactCategory (UserCode, UVAddressCode, ContactUserCode, CategoryCode) VALUES (?, ?, ?, ?)",
                    caller, uv, contact, category);
            }
            return status(OK);
        });
        addSecurityProcedures();
        addPermissionProcedures();
        addFilterProcedures();
        addMailProcedures();
        addAccountProcedures();
        addUserProcedures();
        // the procedures of the later jobs, one class an area
        MailJobProcedures.register(procedures);
        MailFolderProcedures.register(procedures);
        MailSendProcedures.register(procedures);
        MailSyncProcedures.register(procedures);
        MailHistoryProcedures.register(procedures);
        ChatProcedures.register(procedures);
        ContactProcedures.register(procedures);
        PreferenceProcedures.register(procedures);
    }

    /**
     * The columns of a message row, in the order of the client's local folder queries (app/mail/ops/MessageResultSet); the
     * recipient flags carry a read receipt's answer (0x200 sent, 0x400 declined), kept in BitFlags2; the status has 0x20 (a
     * send later, which the outbox skips) while the message's delayed send date lies ahead.
     */
    static String messageColumns(String folder, String categories, String contacts, String received) {
        return "SELECT Code, FromUserCode, ToUserCode, Cmd, MessageDate, Subject, Handle, BitFlags,"
            + " CASE WHEN DelayedSendDate > CURRENT_TIMESTAMP THEN BITOR(Status, 32) ELSE Status END, " + folder + ", Priority,"
            + " AccountCode, CAST(NULL AS VARCHAR), " + categories + ", " + contacts + ", MessageSize, AttachmentsSize, BitFlags2, "
            + received + ", InReplyToCode, CAST(NULL AS TIMESTAMP),"
            + " CASE WHEN FollowUpFlag = 1 AND FollowUpDate IS NOT NULL AND FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 AS SMALLINT)"
            + " ELSE FollowUpFlag END, CAST(NULL AS VARCHAR), CAST(BITAND(BitFlags2, 1536) AS SMALLINT), CAST(NULL AS VARCHAR), CreatedDate,"
            + " RecipientName, BitFlags3"
            + " FROM User_Messages";
    }

    /** Messages the folder lists: plain ones (0, 1, 6, 7) and those of 100 and above. */
    private static final String MESSAGE_COMMANDS = " AND (Cmd IN (0, 1, 6, 7) OR Cmd >= 100)";

    /**
     * The procedures of the mail module's folders and messages (app/mail/ops/MessageResultSet). The stand-in keeps
     * each user's copy of a message (User_Messages.UserCode): the sender's copy lists in its sent folder
     * (FromMessageFolder; folder type by StatusFolderType: 256 outbox, 0 sent, 512 drafts, 768 templates), the
     * recipient's in its received folder (MessageFolder; the Inbox is folder 0); a deleted copy has StatusDeleted1 2
     * (sender) or StatusDeleted2 4 (recipient). Group-folder copies (User_MessageInstance) are not kept.
     */
    private void addMailProcedures() {
        // (0, folder type or 255 for a folder of the user's own, folder code, userCode) -> the caller's messages of the
        // folder, with the 28 columns of MessageData.fromDbRow
        procedures.put("GV_SelectUserMessages_800", (c, caller, p) -> {
            if (intValue(p[3]) != caller) {
                return status(DENIED);
            }
            int folderCode = intValue(p[2]);
            int type = folderCode == 0 ? intValue(p[1]) : 255;
            if (type == 5) {
                return query(c, messageColumns("CASE WHEN ToUserCode = ? THEN MessageFolder ELSE FromMessageFolder END",
                        "CASE WHEN ToUserCode = ? THEN CategoryLinks ELSE FromCategoryLinks END",
                        "CASE WHEN ToUserCode = ? THEN ContactLinks ELSE FromContactLinks END",
                        "CASE WHEN ToUserCode = ? THEN ReceivedDate ELSE CAST(NULL AS TIMESTAMP) END")
                        + " WHERE UserCode = ? AND ((FromUserCode = ? AND StatusDeleted1 = 2) OR (ToUserCode = ? AND StatusDeleted2 = 4))"
                        + MESSAGE_COMMANDS,
                    caller, caller, caller, caller, caller, caller, caller);
            }
            String sent = messageColumns("FromMessageFolder", "FromCategoryLinks", "FromContactLinks", "CAST(NULL AS TIMESTAMP)")
                + " WHERE UserCode = ? AND FromUserCode = ? AND FromMessageFolder = ? AND StatusDeleted1 = 0 AND (CAST(? AS INT) = 255"
                + " OR (CAST(? AS INT) = 0 AND StatusFolderType <= 256) OR (CAST(? AS INT) = 1 AND StatusFolderType = 256)"
                + " OR (CAST(? AS INT) = 2 AND StatusFolderType = 0) OR (CAST(? AS INT) = 3 AND StatusFolderType = 512)"
                + " OR (CAST(? AS INT) = 4 AND StatusFolderType = 768))" + MESSAGE_COMMANDS;
            Object[] sentParams = {caller, caller, folderCode, type, type, type, type, type, type};
            String received = messageColumns("MessageFolder", "CategoryLinks", "ContactLinks", "ReceivedDate")
                + " WHERE UserCode = ? AND ToUserCode = ? AND MessageFolder = ? AND StatusDeleted2 = 0"
                + " AND (CAST(? AS INT) = 255 OR (CAST(? AS INT) = 0 AND StatusFolderType <= 256))" + MESSAGE_COMMANDS;
            Object[] receivedParams = {caller, caller, folderCode, type, type};
            if (folderCode != 0) {
                Object[] both = Arrays.copyOf(sentParams, sentParams.length + receivedParams.length);
                System.arraycopy(receivedParams, 0, both, sentParams.length, receivedParams.length);
                return query(c, sent + " UNION ALL " + received, both);
            }
            return type == 0 ? query(c, received, receivedParams) : query(c, sent, sentParams);
        });

        // (folder type or 255, folder code, message codes "1,2,..." or null for the whole folder, userCode) -> the e-mail
        // recipients of the caller's messages: message, recipient type, contact code, folder 0, name, flags, status, user code
        procedures.put("GV_SelectUserMessageRecipients_550", (c, caller, p) -> {
            if (intValue(p[3]) != caller) {
                return status(DENIED);
            }
            String select = "SELECT R.UserMessageCode, R.RecipientType, R.RecipientCode, CAST(0 AS INT), R.RecipientUserName,"
                + " CAST(0 AS SMALLINT), R.Status, R.RecipientUserCode FROM User_MessageEmailRecipients R"
                + " INNER JOIN User_Messages M ON R.UserMessageCode = M.Code AND M.UserCode = R.UserCode"
                + " WHERE R.UserCode = ? AND R.Status < 128 AND ";
            if (p[2] != null) {
                List<Object> params = new ArrayList<>();
                params.add(caller);
                return query(c, select + "R.UserMessageCode IN (" + codeList(p[2], params) + ")", params.toArray());
            }
            int folderCode = intValue(p[1]);
            if (folderCode == 0 && intValue(p[0]) == 5) {
                return query(c, select + "((M.FromUserCode = ? AND M.StatusDeleted1 = 2) OR (M.ToUserCode = ? AND M.StatusDeleted2 = 4))",
                    caller, caller, caller);
            }
            return query(c, select + "((M.FromUserCode = ? AND M.FromMessageFolder = ? AND M.StatusDeleted1 = 0)"
                    + " OR (M.ToUserCode = ? AND M.MessageFolder = ? AND M.StatusDeleted2 = 0))",
                caller, caller, folderCode, caller, folderCode);
        });

        // (folder type, message code, userCode, folder code) -> the caller's message's details: body object, body, follow-up
        // note and date, headers, the details' created and modified dates, delayed-send date (none once due: the outbox
        // sends a message only without one), Message-ID, In-Reply-To, sender, message code, flags
        procedures.put("GV_SelectMessageDetails_550", (c, caller, p) -> intValue(p[2]) != caller ? status(DENIED) : query(c,
            "SELECT D.MessageObject, D.Message, F.FollowUpMessage, F.FollowUpDate, D.MessageHeaders, D.CreatedDate, D.LastModifiedDate,"
                + " CASE WHEN M.DelayedSendDate > CURRENT_TIMESTAMP THEN M.DelayedSendDate END, E.MessageID, E.InReplyTo, M.FromUserCode,"
                + " D.UserMessageCode, M.BitFlags2 FROM User_Messages M"
                + " LEFT JOIN User_MessageDetails D ON D.UserMessageCode = M.Code AND D.UserCode = M.UserCode"
                + " LEFT JOIN FollowUp F ON F.TableRef = 100 AND F.TableRefCode = M.Code AND F.UserCode = M.UserCode"
                + " LEFT JOIN User_MessageEmailDetails E ON E.UserMessageCode = M.Code"
                + " WHERE M.Code = ? AND M.UserCode = ?",
            p[1], caller));

        // (0, userCode, message codes "1,2,...", changed since or null) -> the bodies of the caller's messages for the
        // local cache: message code, body, headers, created and modified dates
        procedures.put("GV_SelectUserMessageDetails_550", (c, caller, p) -> {
            if (intValue(p[1]) != caller || p[2] == null) {
                return status(DENIED);
            }
            List<Object> params = new ArrayList<>();
            params.add(caller);
            String codes = codeList(p[2], params);
            params.add(p[3]);
            params.add(p[3]);
            return query(c, "SELECT UserMessageCode, Message, MessageHeaders, CreatedDate, LastModifiedDate FROM User_MessageDetails"
                    + " WHERE UserCode = ? AND UserMessageCode IN (" + codes + ")"
                    + " AND (CAST(? AS TIMESTAMP) IS NULL OR LastModifiedDate > CAST(? AS TIMESTAMP))",
                params.toArray());
        });

        // (folder type or 255, folder code, message code, add, flags, folder's user): sets (add) or clears the flags of the
        // caller's copy of the message in that folder (GV_UpdateUserMessageFlags_550: BitFlags, e.g. 0x80 read;
        // ..Flags2_550: BitFlags2, where 0x2000 also sets 0x4000); answers the time of the change as a row
        procedures.put("GV_UpdateUserMessageFlags_550", (c, caller, p) -> updateFlags(c, caller, p, "BitFlags"));
        procedures.put("GV_UpdateUserMessageFlags2_550", (c, caller, p) -> updateFlags(c, caller, p, "BitFlags2"));

        // (module, user codes "1,2,..."): the users whose folders the caller's module shows now
        procedures.put("GV_UpdateActiveModuleUsers_470", (c, caller, p) -> {
            ServerDatabase.update(c, "MERGE INTO ActiveModuleUsers (UserCode, ModuleCode, UserCodes) KEY (UserCode, ModuleCode) VALUES (?, ?, ?)",
                caller, intValue(p[0]), p[1]);
            return status(OK);
        });

        // (action 0 insert / 1 update, code, userCode, module (table), type, name, parent, bits, URL, path, caller): one
        // of the caller's own folders; an insert answers the new code as a row
        procedures.put("GV_GroupFolders_550", (c, caller, p) -> {
            if (intValue(p[2]) != caller || intValue(p[10]) != caller) {
                return status(DENIED);
            }
            Result r = new Result();
            if (intValue(p[0]) == 2) {
                // action 2 deletes the folder (shared.store.FolderStore.deleteFolder)
                return status(ServerDatabase.update(c, "UPDATE GroupFolders SET Status = 128 WHERE Code = ? AND UserCode = ? AND Status < 128",
                    p[1], caller) == 0 ? FAILED : OK);
            }
            if ((p[8] == null || p[8].toString().isEmpty()) && ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM GroupFolders WHERE UserCode = ?"
                    + " AND TableRef = ? AND ParentCode = ? AND UPPER(Description) = UPPER(?) AND Code <> ? AND COALESCE(Url, '') = ''"
                    + " AND Status < 128", caller, p[3], p[6], p[5], p[1]) > 0) {
                // a folder of the user's own (no IMAP location) of that name already lies in the same folder; the IMAP
                // server names its folders itself
                return status(FAILED);
            }
            int stored = p[8] == null || p[8].toString().isEmpty() ? 0 : ServerDatabase.firstInt(c, "SELECT Code FROM GroupFolders"
                + " WHERE UserCode = ? AND TableRef = ? AND Url = ? AND RelativePath = ? AND Status < 128", caller, p[3], p[8], p[9]);
            if (intValue(p[0]) == 0 && stored != 0) {
                // each folder sync sends the IMAP folders it finds as new: one stored under that location is the same folder
                r.rows.add(new Object[] {stored});
            } else if (intValue(p[0]) == 0) {
                r.key = ServerDatabase.insert(c, "INSERT INTO GroupFolders (UserCode, TableRef, Type, Description, ParentCode, BitFlags, Url,"
                    + " RelativePath) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", caller, p[3], p[4], p[5], p[6], p[7], p[8], p[9]);
                r.rows.add(new Object[] {r.key});
            } else if (ServerDatabase.update(c, "UPDATE GroupFolders SET TableRef = ?, Type = ?, Description = ?, ParentCode = ?, BitFlags = ?,"
                    + " Url = ?, RelativePath = ? WHERE Code = ? AND UserCode = ? AND Status < 128",
                    p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[1], caller) == 0) {
                return status(FAILED);
            }
            return r;
        });

        // (0) -> the chat lines kept for the caller while it was offline: code, sender
        procedures.put("GV_SelectUserChatLineOfflineMessages_910", (c, caller, p) -> query(c,
            "SELECT Code, SenderUserCode FROM User_ChatLineOfflineMessages WHERE UserCode = ? AND Status = 0 ORDER BY Code",
            caller));
    }

    private static Result updateFlags(Connection c, int caller, Object[] p, String column) throws SQLException {
        if (intValue(p[5]) != caller) {
            return status(DENIED);
        }
        int folderCode = intValue(p[1]);
        int type = folderCode == 0 ? intValue(p[0]) : 255;
        int code = intValue(p[2]);
        int mask = intValue(p[4]) & 0xFFFF;
        try (PreparedStatement select = ServerDatabase.prepare(c, "SELECT " + column + " FROM User_Messages WHERE Code = ? AND UserCode = ?"
                + " AND (((CAST(? AS INT) IN (0, 5, 255)) AND ToUserCode = ? AND MessageFolder = ?)"
                + " OR ((CAST(? AS INT) IN (1, 2, 3, 4, 5, 255)) AND FromUserCode = ? AND FromMessageFolder = ?))",
                code, caller, type, caller, folderCode, type, caller, folderCode);
             ResultSet r = select.executeQuery()) {
            if (!r.next()) {
                return status(FAILED);
            }
            int flags = r.getInt(1);
            int value = intValue(p[3]) != 0 ? flags | mask : flags & ~mask;
            if (column.equals("BitFlags2") && mask == 0x2000) {
                value |= 0x4000;
            }
            Object stored = column.equals("BitFlags") ? (Object) (short) value : (Object) value;
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            ServerDatabase.update(c, "UPDATE User_Messages SET " + column + " = ?, LastModifiedDate = ? WHERE Code = ? AND UserCode = ?",
                stored, now, code, caller);
            Result result = new Result();
            result.rows.add(new Object[] {now});
            return result;
        }
    }

    private static final String ACCOUNT_COLUMNS = "Code, UserCode, AccountType, Name, Organization, EmailName, EmailAddress,"
        + " ReplyEmailAddress, IncomingServerAddress, OutgoingServerAddress, UserName, UserPassword, RememberPassword, SPASecureLogin,"
        + " OutgoingServerLoginType, OutgoingServerUserName, OutgoingServerUserPassword, OutgoingServerRememberPassword,"
        + " OutgoingServerSPASecureLogin, IncomingServerPort, IncomingUseSSL, OutgoingServerPort, OutgoingUseSSL, LeaveCopyOnServer,"
        + " RemoveCopyAfterNumDays, RemoveCopyFlags, SyncPeriod, ConnectionTimeout, BlockRemoteImages, DefaultAttachmentFolder,"
        + " PromptAttachmentFolder, ReturnReceiptFlags, ApplySignature, Status, S.LastMessageUID, S.LastSyncTime, 300000,"
        + " UVCProxyType, EnableSpamFilter, SpamFilterBitFlags, LastModifiedDate, IndexOffset, DraftFolderCode, DraftFolderPath,"
        + " TemplateFolderCode, TemplateFolderPath, DeletedItemsFolderPath, ArchivesFolderCode, ArchivesFolderPath, SentItemsFolderCode,"
        + " SentItemsFolderPath, VacationResponderActive, VacationResponderStartDate, VacationResponderStopDate, VacationResponderSubject,"
        + " VacationResponderText, VacationResponderFlags, ApplySignatureReply, ApplySignatureForward";

    /**
     * The procedures of the e-mail accounts. app/mail/ops/EmailAccountCache names none: its base class
     * (com.uvc.records.query.CachedQuery) reads query i through "EmailAccountCache_i" with the parameters
     * (queryType, accountCode, folderCode, message codes, sort options), the columns of its local query i.
     */
    private void addAccountProcedures() {
        // -> the caller's accounts (account code 0: all), the 59 columns of MessageContent.loadFromResultSet
        procedures.put("EmailAccountCache_0", (c, caller, p) -> query(c,
            "SELECT " + ACCOUNT_COLUMNS + " FROM User_EmailAccounts LEFT JOIN User_EmailAccountSyncDetails S ON Code = S.EmailAccountCode"
                + " WHERE (CAST(? AS INT) = 0 OR Code = ?) AND UserCode = ? AND Status < 128",
            p[1], p[1], caller));

        // -> the server ids of the messages of one of the caller's accounts: id, created, message code
        procedures.put("EmailAccountCache_1", (c, caller, p) -> query(c,
            "SELECT E.MessageUID, E.CreatedDate, E.UserMessageCode FROM User_MessageEmailDetails E"
                + " INNER JOIN User_EmailAccounts A ON E.AccountCode = A.Code"
                + " WHERE E.AccountCode = ? AND A.UserCode = ? AND E.MessageUID IS NOT NULL AND E.Status = 0",
            p[1], caller));

        // -> the same for the account's messages in one of the caller's folders, with the messages' flags
        procedures.put("EmailAccountCache_2", (c, caller, p) -> query(c,
            "SELECT E.MessageUID, E.CreatedDate, E.UserMessageCode, M.BitFlags FROM User_MessageEmailDetails E"
                + " INNER JOIN User_EmailAccounts A ON E.AccountCode = A.Code INNER JOIN User_Messages M ON M.Code = E.UserMessageCode"
                + " WHERE E.AccountCode = ? AND A.UserCode = ? AND M.UserCode = ? AND E.MessageUID IS NOT NULL AND M.MessageFolder = ?"
                + " AND M.StatusDeleted2 = 0",
            p[1], caller, caller, p[2]));

        // -> the caller's received messages of the codes: code, date, subject, sender, received, server id, Message-ID
        procedures.put("EmailAccountCache_3", (c, caller, p) -> {
            if (p[3] == null) {
                return status(FAILED);
            }
            List<Object> params = new ArrayList<>();
            String codes = codeList(p[3], params);
            params.add(caller);
            params.add(caller);
            return query(c, "SELECT M.Code, M.MessageDate, M.Subject, M.Handle, E.ReceivedDate, E.MessageUID, E.MessageID FROM User_Messages M"
                    + " LEFT JOIN User_MessageEmailDetails E ON M.Code = E.UserMessageCode WHERE M.Code IN (" + codes + ")"
                    + " AND M.ToUserCode = ? AND M.UserCode = ?",
                params.toArray());
        });

        // (0) -> the accounts of the users who let the caller see their mail (inbox access): code, owner, type, name,
        // sender name, address
        procedures.put("GV_SelectUserEmailAccountsForSharedQueues_800", (c, caller, p) -> query(c,
            "SELECT A.Code, A.UserCode, A.AccountType, A.Name, A.EmailName, A.EmailAddress FROM User_EmailAccounts A"
                + " INNER JOIN User_ChatContactPermissions P ON P.UserCode = A.UserCode AND P.ContactUserCode = ?"
                + " WHERE P.ContactInboxModuleAccess > 0 AND A.UserCode <> ? AND A.Status < 128 ORDER BY A.UserCode, A.IndexOffset",
            caller, caller));
    }

    /** The procedures of the user's own record. */
    private void addUserProcedures() {
        // (0, userCode, handle, display name): the caller's new handle (refused when another user has it) and public name
        procedures.put("GV_UpdateUserHandle_320", (c, caller, p) -> {
            String handle = p[2] == null ? "" : p[2].toString().trim();
            if (intValue(p[1]) != caller || handle.isEmpty()) {
                return status(DENIED);
            }
            int owner = ServerDatabase.userCode(c, handle);
            if (owner != 0 && owner != caller) {
                return status(FAILED);
            }
            String old = ServerDatabase.firstString(c, "SELECT Handle FROM Users WHERE Code = ?", caller);
            ServerDatabase.update(c, "UPDATE Users SET Handle = ?, DisplayName = ?, Version = Version + 1 WHERE Code = ?",
                handle, p[3] == null ? "" : p[3], caller);
            // the messenger address named after the handle follows it
            ServerDatabase.update(c, "UPDATE UVAddress SET UVAddress = ? WHERE UserCode = ? AND UVAddress = ?", handle, caller, old);
            return status(OK);
        });
    }

    /** Parameter marks for a list of codes "1,2,3" (each code is added to params); a code that is no number fails. */
    static String codeList(Object codes, List<Object> params) {
        StringBuilder marks = new StringBuilder();
        for (String code : codes.toString().split(",")) {
            if (code.trim().isEmpty()) {
                continue;
            }
            params.add(Integer.parseInt(code.trim()));
            marks.append(marks.length() > 0 ? ", ?" : "?");
        }
        if (marks.length() == 0) {
            // no code: a list that matches nothing
            params.add(0);
            return "?";
        }
        return marks.toString();
    }

    /** The procedures of the mail module's security settings (app/mail/ops/MessageSecurityQuery.java). */
    private void addSecurityProcedures() {
        // (selectType, code, userCode) -> the caller's signatures; code 0 selects all
        procedures.put("GV_SelectUserMessageSignatures_420", (c, caller, p) -> intValue(p[2]) != caller ? status(DENIED) : query(c,
            "SELECT Code, UserCode, TableRef, TableRefCode, Description, SignatureText, BitFlags, IndexOffset, CreatedDate,"
                + " LastModifiedDate, SignatureTemplateCode FROM User_MessageSignatures WHERE UserCode = ?"
                + " AND (CAST(? AS INT) = 0 OR Code = ?) AND Status < 128",
            caller, p[1], p[1]));

        // (selectType, userCode) -> the caller's trusted and blocked senders
        procedures.put("GV_SelectUserMessageTrustedSource_730", (c, caller, p) -> intValue(p[1]) != caller ? status(DENIED) : query(c,
            "SELECT Code, Type, RecipientType, SourceUserCode, EmailAddress, Status FROM User_MessageTrustedSource"
                + " WHERE UserCode = ? AND Status < 128",
            caller));

        // (action 0 insert / 1 update / 2 delete, code, type, owner, name, text, sequence, revision, status[, template])
        Procedure signatures = (c, caller, p) -> {
            int action = intValue(p[0]);
            int code = intValue(p[1]);
            if (intValue(p[3]) != caller) {
                return status(DENIED);
            }
            Result r = new Result();
            if (action == 0) {
                r.key = ServerDatabase.insert(c, "INSERT INTO User_MessageSignatures (UserCode, TableRef, TableRefCode, Description,"
                    + " SignatureText, BitFlags, IndexOffset, Status, SignatureTemplateCode, CreatedDate, LastModifiedDate)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
                    caller, p[2], p[3], p[4], p[5], p[6], p[7], p[8], p.length > 9 ? p[9] : 0);
            } else if (action == 1) {
                ServerDatabase.update(c, "UPDATE User_MessageSignatures SET TableRef = ?, Description = ?, SignatureText = ?, BitFlags = ?,"
                    + " IndexOffset = ?, Status = ?, SignatureTemplateCode = ?, LastModifiedDate = CURRENT_TIMESTAMP WHERE Code = ? AND UserCode = ?",
                    p[2], p[4], p[5], p[6], p[7], p[8], p.length > 9 ? p[9] : 0, code, caller);
            } else {
                ServerDatabase.update(c, "UPDATE User_MessageSignatures SET Status = 128, LastModifiedDate = CURRENT_TIMESTAMP"
                    + " WHERE Code = ? AND UserCode = ?", code, caller);
            }
            return r;
        };
        procedures.put("GV_UserMessageSignatures_790", signatures);
        procedures.put("GV_UserMessageSignatures_420", signatures);

        // (action 0 insert / 1 update, code, userCode, type, trust level, group, e-mail address, status)
        procedures.put("GV_UserMessageTrustedSource_730", (c, caller, p) -> {
            if (intValue(p[2]) != caller) {
                return status(DENIED);
            }
            Result r = new Result();
            if (intValue(p[0]) == 0) {
                r.key = ServerDatabase.insert(c, "INSERT INTO User_MessageTrustedSource (UserCode, Type, RecipientType, SourceUserCode,"
                    + " EmailAddress, Status) VALUES (?, ?, ?, ?, ?, ?)", caller, p[3], p[4], p[5], p[6], p[7]);
            } else {
                ServerDatabase.update(c, "UPDATE User_MessageTrustedSource SET Type = ?, RecipientType = ?, SourceUserCode = ?,"
                    + " EmailAddress = ?, Status = ? WHERE Code = ? AND UserCode = ?", p[3], p[4], p[5], p[6], p[7], p[1], caller);
            }
            return r;
        });
    }

    /**
     * The procedures of a contact's permissions and shared folders (app/contacts), of one contact's entry and of
     * invitations. A user's request to see the caller's information is that user's entry for the caller
     * (User_ChatContactProfileInstance: 0 accepted, 1 waiting, 2 denied, 4 granted unasked); what the caller grants
     * a user is the caller's User_ChatContactPermissions row for that user.
     */
    private void addPermissionProcedures() {
        // (selectType, uvCode, contactUserCode) -> the caller's entry for the contact with the columns of
        // GV_SelectUserChatContacts_380, then the contact's personal, home and business address (the UserAddress columns of
        // GV_SelectUserChatContactAddresses_380 from City on); home and business only when the permissions show them;
        // selectType 2 (a request that came in) adds the contact's own entry for the caller (ContactProcedures.SINGLE_REQUEST)
        procedures.put("GV_SelectUserChatSingleContact_380", (c, caller, p) -> query(c,
            "SELECT CAST(0 AS SMALLINT)," + CONTACT_COLUMNS_FROM + "isBlocked, User_ChatContactPermissions.DisplayNameFlag,"
                + " User_ChatContactPermissions.DisplayName, ArchiveHistory, ContactPersonalDetailAccess, ContactHomeDetailAccess,"
                + " ContactBusinessDetailAccess, UVAddress2.Code, Users.Version, UserContact.Code, UserContact.Title, UserContact.Name,"
                + " UserContact.Surname, " + addressColumns("A0") + ", " + addressColumns("A1") + ", " + addressColumns("A2")
                + " FROM User_ChatContactProfileInstance"
                + " INNER JOIN UVAddress UVAddress2 ON User_ChatContactProfileInstance.UVAddressCode = UVAddress2.Code"
                + " INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode"
                + " AND User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode"
                + " INNER JOIN Users ON User_ChatContactProfileInstance.ContactUserCode = Users.Code"
                + " INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                + " LEFT JOIN UserAddress A0 ON A0.TableRef = 0 AND A0.TableRefCode = UserContact.Code AND A0.RecordType = 0"
                + " LEFT JOIN UserAddress A1 ON A1.TableRef = 0 AND A1.TableRefCode = UserContact.Code AND A1.RecordType = 1 AND ContactHomeDetailAccess > 0"
                + " LEFT JOIN UserAddress A2 ON A2.TableRef = 0 AND A2.TableRefCode = UserContact.Code AND A2.RecordType = 2 AND ContactBusinessDetailAccess > 0"
                + " WHERE (CAST(? AS INT) = 0 OR UVAddress2.Code = ?) AND UVAddress2.UserCode = ? AND User_ChatContactProfileInstance.ContactUserCode = ?"
                + " AND ((CAST(? AS INT) IN (0, 1) AND User_ChatContactProfileInstance.Status IN (0, 1, 2, 3))"
                + " OR (CAST(? AS INT) = 2 AND User_ChatContactProfileInstance.Status IN (0, 3)))" + ContactProcedures.SINGLE_REQUEST,
            p[1], p[1], caller, p[2], p[0], p[0], p[0], p[2], caller));

        // (selectType, userCode) -> 2: the user's request to see the caller's information with what the caller grants it;
        // 3: the caller's entry for the user with what the user grants the caller. Columns: request, the granting user,
        // notes, status, personal/home/business detail and calendar/address book/task/note/taboo/project/inbox access
        procedures.put("GV_SelectUserChatContactPermissions_380", (c, caller, p) -> {
            int type = intValue(p[0]);
            if (type != 2 && type != 3) {
                return status(FAILED);
            }
            return query(c,
                "SELECT User_ChatContactProfileInstance.Code, User_ChatContactProfileInstance.ContactUserCode, COALESCE(Description, ''),"
                    + " User_ChatContactProfileInstance.Status, ContactPersonalDetailAccess, ContactHomeDetailAccess, ContactBusinessDetailAccess,"
                    + " ContactCalendarModuleAccess, ContactABModuleAccess, ContactTaskModuleAccess, ContactNoteModuleAccess,"
                    + " ContactTabooModuleAccess, ContactProjectModuleAccess, ContactInboxModuleAccess"
                    + " FROM User_ChatContactProfileInstance LEFT JOIN User_ChatContactPermissions"
                    + " ON User_ChatContactPermissions.UserCode = User_ChatContactProfileInstance.ContactUserCode"
                    + " AND User_ChatContactPermissions.ContactUserCode = User_ChatContactProfileInstance.UserCode"
                    + " WHERE User_ChatContactProfileInstance.UserCode = ? AND User_ChatContactProfileInstance.ContactUserCode = ?"
                    + " AND User_ChatContactProfileInstance.Status < 128",
                type == 2 ? p[1] : caller, type == 2 ? caller : p[1]);
        });

        // (action, request, contactCode, userCode, personal, home, business access, notes, status, calendar, address book, task,
        // note, taboo, project, inbox access): what the caller grants the user; 1 approves the user's request, 5 updates,
        // 10 grants a user who has not asked (its request is made with the status sent). 2 (ChatContactList.denyContact,
        // removeContact: userCode is the caller, the status 2) denies the user's request with that status and takes the
        // user off the caller's list. 0, 11, 3 and 4 (the caller's own entries) are ContactProcedures.ownEntry's.
        procedures.put("GV_UserChatContact_380", (c, caller, p) -> {
            int action = intValue(p[0]);
            int user = intValue(p[3]);
            if (action == 2) {
                if (intValue(p[2]) != caller || user == 0 || user == caller) {
                    return status(DENIED);
                }
                ServerDatabase.update(c, "UPDATE User_ChatContactProfileInstance SET Status = ? WHERE UserCode = ? AND ContactUserCode = ?"
                    + " AND Status < 128", p[8], user, caller);
                ServerDatabase.update(c, "UPDATE User_ChatContactProfileInstance SET Status = 128 WHERE UserCode = ? AND ContactUserCode = ?",
                    caller, user);
                ServerDatabase.update(c, "UPDATE User_ChatContactCategory SET Status = 128 WHERE UserCode = ? AND ContactUserCode = ?",
                    caller, user);
                return status(OK);
            }
            if (action == 0 || action == 3 || action == 4 || action == 11) {
                return ContactProcedures.ownEntry(c, caller, action, p);
            }
            if (action != 1 && action != 5 && action != 10) {
                return status(FAILED);
            }
            int request = ServerDatabase.firstInt(c, "SELECT Code FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", user, caller);
            int uv = ServerDatabase.firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ? AND Status = 0 ORDER BY Code", user);
            if (request == 0 && action == 10 && uv != 0) {
                request = ServerDatabase.insert(c, "INSERT INTO User_ChatContactProfileInstance (UserCode, ContactUserCode, UVAddressCode, Status)"
                    + " VALUES (?, ?, ?, ?)", user, caller, uv, p[8]);
            } else if (request == 0 || (action != 10 && intValue(p[1]) != request)) {
                return status(DENIED);
            } else {
                ServerDatabase.update(c, "UPDATE User_ChatContactProfileInstance SET Status = ? WHERE Code = ?", p[8], request);
            }
            Object[] grant = {p[4], p[5], p[6], p[7], p[9], p[10], p[11], p[12], p[13], p[14], p[15], caller, user, request};
            if (ServerDatabase.update(c, "UPDATE User_ChatContactPermissions SET ContactPersonalDetailAccess = ?, ContactHomeDetailAccess = ?,"
                    + " ContactBusinessDetailAccess = ?, Description = COALESCE(?, Description), ContactCalendarModuleAccess = ?,"
                    + " ContactABModuleAccess = ?, ContactTaskModuleAccess = ?, ContactNoteModuleAccess = ?, ContactTabooModuleAccess = ?,"
                    + " ContactProjectModuleAccess = ?, ContactInboxModuleAccess = ? WHERE UserCode = ? AND ContactUserCode = ?",
                    Arrays.copyOf(grant, 13)) == 0) {
                ServerDatabase.update(c, "INSERT INTO User_ChatContactPermissions (ContactPersonalDetailAccess, ContactHomeDetailAccess,"
                    + " ContactBusinessDetailAccess, Description, ContactCalendarModuleAccess, ContactABModuleAccess, ContactTaskModuleAccess,"
                    + " ContactNoteModuleAccess, ContactTabooModuleAccess, ContactProjectModuleAccess, ContactInboxModuleAccess, UserCode,"
                    + " ContactUserCode, ProfileInstanceCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", grant);
            }
            return status(OK);
        });

        // (mode 9, folderCode, userCode) -> the caller's grants of its folders (0: all) to the user: code, folder, permission
        // bits, permission type, the folder's module (-1 for a folder the stand-in does not hold)
        procedures.put("GV_SelectAllGroupPermissions_550", (c, caller, p) -> intValue(p[0]) != 9 ? status(FAILED) : query(c,
            "SELECT GroupPermissions.Code, GroupCode, PermissionBits, PermissionType, COALESCE(GroupFolders.TableRef, CAST(-1 AS SMALLINT))"
                + " FROM GroupPermissions LEFT JOIN GroupFolders ON GroupPermissions.GroupCode = GroupFolders.Code"
                + " WHERE OwnerUserCode = ? AND GroupPermissions.UserCode = ? AND (CAST(? AS INT) = 0 OR GroupCode = ?)"
                + " AND GroupPermissions.Status < 128",
            caller, p[2], p[1], p[1]));

        // (action 0 insert / 1 update / 2 delete, code, folderCode, userCode, permission bits, permission type, ownerCode, text)
        procedures.put("GV_GroupPermissions_550", (c, caller, p) -> {
            if (intValue(p[6]) != caller) {
                return status(DENIED);
            }
            Result r = new Result();
            int action = intValue(p[0]);
            if (action == 0) {
                r.key = ServerDatabase.insert(c, "INSERT INTO GroupPermissions (GroupCode, UserCode, OwnerUserCode, PermissionBits, PermissionType)"
                    + " VALUES (?, ?, ?, ?, ?)", p[2], p[3], caller, p[4], p[5]);
            } else if (action == 1) {
                ServerDatabase.update(c, "UPDATE GroupPermissions SET PermissionBits = ?, PermissionType = ? WHERE Code = ? AND OwnerUserCode = ?",
                    p[4], p[5], p[1], caller);
            } else {
                ServerDatabase.update(c, "UPDATE GroupPermissions SET Status = 128 WHERE Code = ? AND OwnerUserCode = ?", p[1], caller);
            }
            return r;
        });

        // (action 0, tableRef, record code, recipient type, recipient user, recipient e-mail, request type, date, status,
        // message code, flags): the caller asks a user to take one of its records (an address-book contact: table 0, request 100)
        procedures.put("GV_Invitation_710", (c, caller, p) -> {
            if (intValue(p[0]) != 0) {
                return status(FAILED);
            }
            Result r = new Result();
            r.key = ServerDatabase.insert(c, "INSERT INTO Invitation (UserCode, TableRef, TableRefCode, RecipientType, RecipientUserCode, EmailAddress,"
                + " RequestType, InvitationDate, Status, MessageCode, BitFlags) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                caller, p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10]);
            return r;
        });
    }

    /**
     * The procedures of the user's saved filters (app/chat/prefs/FilterSaveTask, SaveActionsTask, model/db/ActionQuery):
     * a filter (rule, quick action, search folder) with its conditions and actions. Deleting a filter deletes them too.
     */
    private void addFilterProcedures() {
        String typeMatch = " (CAST(? AS INT) = 100 OR F.Type = ?) AND F.Status < 128";
        // (userCode, type; 100 all types) -> the caller's filters, conditions and actions, with the columns of ActionQuery
        procedures.put("GV_SelectFilters_470", (c, caller, p) -> intValue(p[0]) != caller ? status(DENIED) : query(c,
            "SELECT F.Code, F.Type, F.Description, F.Shortcut, F.IndexOffset, F.MatchMode, F.Disabled, F.LastModifiedDate"
                + " FROM User_MessageFilters F WHERE F.UserCode = ? AND" + typeMatch + " ORDER BY F.IndexOffset, F.Code",
            caller, p[1], p[1]));
        procedures.put("GV_SelectFilterRules_470", (c, caller, p) -> intValue(p[0]) != caller ? status(DENIED) : query(c,
            "SELECT R.Code, R.FilterCode, R.RuleField, R.SecondValue, R.RuleCondition, R.RuleValue FROM User_MessageFilterRules R"
                + " INNER JOIN User_MessageFilters F ON R.FilterCode = F.Code WHERE R.UserCode = ? AND R.Status < 128 AND"
                + typeMatch + " ORDER BY R.Code",
            caller, p[1], p[1]));
        procedures.put("GV_SelectUserMessageFilterActions_420", (c, caller, p) -> intValue(p[0]) != caller ? status(DENIED) : query(c,
            "SELECT A.Code, A.FilterCode, A.ActionType, A.Parameter, A.Properties FROM User_MessageFilterActions A"
                + " INNER JOIN User_MessageFilters F ON A.FilterCode = F.Code WHERE A.UserCode = ? AND A.Status < 128 AND"
                + typeMatch + " ORDER BY A.Code",
            caller, p[1], p[1]));

        // (action 0 insert / 1 update / 2 delete, code, userCode, type, folder, name, shortcut, order, match mode, disabled)
        procedures.put("GV_Filters_470", (c, caller, p) -> {
            if (intValue(p[2]) != caller) {
                return status(DENIED);
            }
            Result r = new Result();
            int action = intValue(p[0]);
            if (action == 0) {
                r.key = ServerDatabase.insert(c, "INSERT INTO User_MessageFilters (UserCode, Type, FolderCode, Description, Shortcut,"
                    + " IndexOffset, MatchMode, Disabled, LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                    caller, p[3], p[4], p[5], p[6], p[7], p[8], p[9]);
            } else if (action == 1) {
                ServerDatabase.update(c, "UPDATE User_MessageFilters SET Type = ?, FolderCode = ?, Description = ?, Shortcut = ?,"
                    + " IndexOffset = ?, MatchMode = ?, Disabled = ?, LastModifiedDate = CURRENT_TIMESTAMP WHERE Code = ? AND UserCode = ?",
                    p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[1], caller);
            } else {
                ServerDatabase.update(c, "UPDATE User_MessageFilters SET Status = 128, LastModifiedDate = CURRENT_TIMESTAMP"
                    + " WHERE Code = ? AND UserCode = ?", p[1], caller);
                ServerDatabase.update(c, "UPDATE User_MessageFilterRules SET Status = 128 WHERE FilterCode = ? AND UserCode = ?", p[1], caller);
                ServerDatabase.update(c, "UPDATE User_MessageFilterActions SET Status = 128 WHERE FilterCode = ? AND UserCode = ?", p[1], caller);
            }
            return r;
        });

        // (action 0 insert / 1 update / 2 delete, code, userCode, filterCode, field, value, comparison, second value, flags)
        procedures.put("GV_FilterRules_470", (c, caller, p) -> filterPart(c, caller, p,
            "INSERT INTO User_MessageFilterRules (UserCode, FilterCode, RuleField, RuleValue, RuleCondition, SecondValue, BitFlags)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)",
            "UPDATE User_MessageFilterRules SET RuleField = ?, RuleValue = ?, RuleCondition = ?, SecondValue = ?, BitFlags = ?"
                + " WHERE Code = ? AND UserCode = ?",
            "UPDATE User_MessageFilterRules SET Status = 128 WHERE Code = ? AND UserCode = ?"));

        // (action 0 insert / 1 update / 2 delete, code, userCode, filterCode, action type, parameter, properties)
        procedures.put("GV_UserMessageFilterActions_420", (c, caller, p) -> filterPart(c, caller, p,
            "INSERT INTO User_MessageFilterActions (UserCode, FilterCode, ActionType, Parameter, Properties) VALUES (?, ?, ?, ?, ?)",
            "UPDATE User_MessageFilterActions SET ActionType = ?, Parameter = ?, Properties = ? WHERE Code = ? AND UserCode = ?",
            "UPDATE User_MessageFilterActions SET Status = 128 WHERE Code = ? AND UserCode = ?"));
    }

    /**
     * Inserts (into one of the caller's filters), updates or deletes a condition or action of the caller; p holds the
     * action, code, user, filter and then the values of the insert's columns after FilterCode.
     */
    private static Result filterPart(Connection c, int caller, Object[] p, String insert, String update, String delete) throws SQLException {
        if (intValue(p[2]) != caller) {
            return status(DENIED);
        }
        Result r = new Result();
        int action = intValue(p[0]);
        Object[] values = Arrays.copyOfRange(p, 4, p.length);
        if (action == 0) {
            if (ServerDatabase.firstInt(c, "SELECT Code FROM User_MessageFilters WHERE Code = ? AND UserCode = ? AND Status < 128", p[3], caller) == 0) {
                return status(DENIED);
            }
            Object[] row = new Object[values.length + 2];
            row[0] = caller;
            row[1] = p[3];
            System.arraycopy(values, 0, row, 2, values.length);
            r.key = ServerDatabase.insert(c, insert, row);
        } else if (action == 1) {
            Object[] row = Arrays.copyOf(values, values.length + 2);
            row[values.length] = p[1];
            row[values.length + 1] = caller;
            ServerDatabase.update(c, update, row);
        } else {
            ServerDatabase.update(c, delete, p[1], caller);
        }
        return r;
    }

    private static String addressColumns(String table) {
        return table + "." + String.join(", " + table + ".", ADDRESS_COLUMNS);
    }

    /** Runs the named procedure for the caller; an unknown name or a failing statement gives its status. */
    Result call(Connection c, int caller, String name, Object[] params) {
        Procedure procedure = procedures.get(name);
        if (procedure == null) {
            System.err.println("stand-in: no procedure " + name);
            return status(UNKNOWN_PROCEDURE);
        }
        try {
            return procedure.call(c, caller, params);
        } catch (SQLException | RuntimeException e) {
            System.err.println("stand-in: " + name + " failed: " + e);
            return status(FAILED);
        }
    }

    static Result status(int status) {
        Result r = new Result();
        r.status = status;
        return r;
    }

    static int intValue(Object value) {
        return value == null ? 0 : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static Result query(Connection c, String sql, Object... params) throws SQLException {
        Result result = new Result();
        try (PreparedStatement p = ServerDatabase.prepare(c, sql, params); ResultSet r = p.executeQuery()) {
            int columns = r.getMetaData().getColumnCount();
            while (r.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    Object value = r.getObject(i + 1);
                    if (value instanceof java.sql.Clob) {
                        value = r.getString(i + 1);
                    } else if (value instanceof java.sql.Blob) {
                        value = r.getBytes(i + 1);
                    }
                    row[i] = value;
                }
                result.rows.add(row);
            }
        }
        return result;
    }
}
