/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that read mail: folders' lists, the pane, message windows, delete, move, flags, categories, follow-up, printing.
 */
package standin.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The procedures of the mail jobs that read mail: folders' lists, the pane, message windows, delete, move, flags,
 * categories, follow-up, printing. They work on the caller's copies of messages (User_Messages.UserCode, see
 * Procedures.addMailProcedures): a received copy lies in MessageFolder (deleted: StatusDeleted2 4), a sent one in
 * FromMessageFolder (deleted: StatusDeleted1 2); a copy emptied from Deleted Items carries 4100 or 2050.
 */
final class MailJobProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    /** The columns of User_Messages after Code, copied by a copy to another folder. */
    private static final String MESSAGE_COPY_COLUMNS = "UserCode, FromUserCode, ToUserCode, Cmd, MessageDate, Subject, Handle,"
        + " RecipientName, BitFlags, BitFlags2, BitFlags3, Status, StatusDeleted1, StatusDeleted2, StatusFolderType, MessageFolder,"
        + " FromMessageFolder, Priority, AccountCode, CategoryLinks, FromCategoryLinks, ContactLinks, FromContactLinks, MessageSize,"
        + " AttachmentsSize, InReplyToCode, FollowUpFlag, FollowUpDate, DelayedSendDate, ReceivedDate, CreatedDate, LastModifiedDate";

    private MailJobProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (folder type, message codes "1,2,...", userCode) -> the caller's messages of the codes, with the columns of
        // the local MESSAGE_BY_CODE_QUERIES
        procedures.put("GV_SelectUserMessagesByCode_550", (c, caller, p) -> {
            if (Procedures.intValue(p[2]) != caller || p[1] == null) {
                return Procedures.status(Procedures.DENIED);
            }
            List<Object> params = new ArrayList<>(List.of(caller, caller, caller));
            String codes = Procedures.codeList(p[1], params);
            params.add(caller);
            params.add(caller);
            params.add(caller);
            return Procedures.query(c, Procedures.messageColumns("CASE WHEN ToUserCode = ? THEN MessageFolder ELSE FromMessageFolder END",
                    "CASE WHEN ToUserCode = ? THEN CategoryLinks ELSE FromCategoryLinks END",
                    "CASE WHEN ToUserCode = ? THEN ContactLinks ELSE FromContactLinks END", "ReceivedDate")
                    + " WHERE Code IN (" + codes + ") AND UserCode = ? AND (FromUserCode = ? OR ToUserCode = ?)",
                params.toArray());
        });

        // (folder type, message code, Message-ID, in-reply-to code, handle, userCode) -> the caller's message of the code
        // (or of the Message-ID) and its replies, with the e-mail details, the columns of the local THREAD_QUERIES
        procedures.put("GV_SelectUserMessagesByThread_740", (c, caller, p) -> {
            if (Procedures.intValue(p[5]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            String select = "SELECT M.Code, M.FromUserCode, M.ToUserCode, M.Cmd, M.MessageDate, M.Subject, M.Handle, M.BitFlags, M.Status,"
                + " CASE WHEN M.ToUserCode = ? THEN M.MessageFolder ELSE M.FromMessageFolder END, M.Priority, E.AccountCode, E.MessageID,"
                + " CASE WHEN M.ToUserCode = ? THEN M.CategoryLinks ELSE M.FromCategoryLinks END,"
                + " CASE WHEN M.ToUserCode = ? THEN M.ContactLinks ELSE M.FromContactLinks END, M.MessageSize, M.AttachmentsSize,"
                + " M.BitFlags2, E.ReceivedDate, M.InReplyToCode, CAST(NULL AS TIMESTAMP),"
                + " CASE WHEN M.FollowUpFlag = 1 AND M.FollowUpDate IS NOT NULL AND M.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 AS SMALLINT)"
                + " ELSE M.FollowUpFlag END, E.InReplyTo, CAST(0 AS SMALLINT), E.MessageUID, M.CreatedDate, M.RecipientName, M.BitFlags3"
                + " FROM User_Messages M LEFT JOIN User_MessageEmailDetails E ON M.Code = E.UserMessageCode AND E.UserCode = M.UserCode"
                + " WHERE M.UserCode = ? AND ";
            List<Object> params = new ArrayList<>(List.of(caller, caller, caller, caller));
            String sql = select;
            int code = Procedures.intValue(p[1]);
            if (code != 0) {
                sql += "M.Code = ?";
                params.add(code);
            } else if (p[2] != null && !p[2].toString().isEmpty()) {
                sql += "E.MessageID = ?";
                params.add(p[2].toString());
            } else {
                sql += "M.Code = 0";
            }
            int inReplyTo = Procedures.intValue(p[3]);
            if (inReplyTo != 0) {
                sql += " UNION " + select + "M.InReplyToCode = ?";
                params.addAll(List.of(caller, caller, caller, caller, inReplyTo));
            }
            return Procedures.query(c, sql, params.toArray());
        });

        // (0 received / 1 sent, message code, folder code, folder's user): moves the caller's copy to Deleted Items;
        // answers the time of the change as a row
        procedures.put("GV_DeleteUserMessage_550", (c, caller, p) -> {
            if (Procedures.intValue(p[3]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            boolean received = Procedures.intValue(p[0]) == 0;
            int changed = ServerDatabase.update(c, received
                    ? "UPDATE User_Messages SET Status = Status + 4, StatusDeleted2 = 4, LastModifiedDate = ? WHERE Code = ? AND UserCode = ?"
                        + " AND ToUserCode = ? AND MessageFolder = ? AND StatusDeleted2 = 0"
                    : "UPDATE User_Messages SET Status = Status + 2, StatusDeleted1 = 2, LastModifiedDate = ? WHERE Code = ? AND UserCode = ?"
                        + " AND FromUserCode = ? AND FromMessageFolder = ? AND StatusDeleted1 = 0",
                now, p[1], caller, caller, p[2]);
            return changed == 0 ? Procedures.status(Procedures.FAILED) : timeRow(now);
        });

        // (folder type, message codes, folder code, folder's user, hard): moves the caller's copies of the folder to
        // Deleted Items, or (hard) deletes them for good (emptying Deleted Items)
        procedures.put("GV_DeleteUserMessages_550", (c, caller, p) -> {
            if (Procedures.intValue(p[3]) != caller || p[1] == null) {
                return Procedures.status(Procedures.DENIED);
            }
            boolean hard = Procedures.intValue(p[4]) != 0;
            int sent = hard ? 2050 : 2;
            int received = hard ? 4100 : 4;
            Timestamp now = new Timestamp(System.currentTimeMillis());
            updateCodes(c, "UPDATE User_Messages SET Status = Status - StatusDeleted1 + ?, StatusDeleted1 = ?, LastModifiedDate = ?"
                + " WHERE UserCode = ? AND FromUserCode = ? AND FromMessageFolder = ? AND StatusDeleted1 <> ? AND Code IN",
                p[1], sent, sent, now, caller, caller, p[2], sent);
            updateCodes(c, "UPDATE User_Messages SET Status = Status - StatusDeleted2 + ?, StatusDeleted2 = ?, LastModifiedDate = ?"
                + " WHERE UserCode = ? AND ToUserCode = ? AND MessageFolder = ? AND StatusDeleted2 <> ? AND Code IN",
                p[1], received, received, now, caller, caller, p[2], received);
            return timeRow(now);
        });

        // (0, message codes, userCode, folder code): brings the caller's deleted copies back into the folder
        procedures.put("GV_DeleteUserMessagesUndelete_550", (c, caller, p) -> {
            if (Procedures.intValue(p[2]) != caller || p[1] == null) {
                return Procedures.status(Procedures.DENIED);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            updateCodes(c, "UPDATE User_Messages SET Status = Status - 2, StatusDeleted1 = 0, FromMessageFolder = ?, LastModifiedDate = ?"
                + " WHERE UserCode = ? AND FromUserCode = ? AND StatusDeleted1 = 2 AND Code IN", p[1], p[3], now, caller, caller);
            updateCodes(c, "UPDATE User_Messages SET Status = Status - 4, StatusDeleted2 = 0, MessageFolder = ?, LastModifiedDate = ?"
                + " WHERE UserCode = ? AND ToUserCode = ? AND StatusDeleted2 = 4 AND Code IN", p[1], p[3], now, caller, caller);
            return timeRow(now);
        });

        // (folder type (1 outbox), message codes, separator, copy, folder code, target folder code, target folder's user):
        // moves the caller's copies from the folder to the target folder (an outbox message becomes sent), or copies them
        procedures.put("GV_MoveUserMessageToFolder_550", (c, caller, p) -> {
            if (Procedures.intValue(p[6]) != caller || p[1] == null) {
                return Procedures.status(Procedures.DENIED);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            int from = Procedures.intValue(p[4]);
            int to = Procedures.intValue(p[5]);
            if (Procedures.intValue(p[3]) != 0) {
                List<Object> params = new ArrayList<>(List.of(caller, caller, from, caller, from));
                String codes = Procedures.codeList(p[1], params);
                for (Object[] row : Procedures.query(c, "SELECT Code FROM User_Messages WHERE UserCode = ? AND ((ToUserCode = ? AND MessageFolder = ?"
                        + " AND StatusDeleted2 = 0) OR (FromUserCode = ? AND FromMessageFolder = ? AND StatusDeleted1 = 0)) AND Code IN (" + codes + ")",
                        params.toArray()).rows) {
                    copyMessage(c, caller, Procedures.intValue(row[0]), to, now);
                }
                return timeRow(now);
            }
            if (Procedures.intValue(p[0]) == 1) {
                updateCodes(c, "UPDATE User_Messages SET StatusFolderType = 0, Status = Status - 256, LastModifiedDate = ?"
                    + " WHERE StatusFolderType = 256 AND UserCode = ? AND FromUserCode = ? AND Code IN", p[1], now, caller, caller);
                return timeRow(now);
            }
            updateCodes(c, "UPDATE User_Messages SET MessageFolder = ?, LastModifiedDate = ? WHERE UserCode = ? AND ToUserCode = ?"
                + " AND MessageFolder = ? AND StatusDeleted2 = 0 AND Code IN", p[1], to, now, caller, caller, from);
            updateCodes(c, "UPDATE User_Messages SET FromMessageFolder = ?, LastModifiedDate = ? WHERE UserCode = ? AND FromUserCode = ?"
                + " AND FromMessageFolder = ? AND StatusDeleted1 = 0 AND Code IN", p[1], to, now, caller, caller, from);
            return timeRow(now);
        });

        // (150 received / 151 sent, message code, categories, folder's user, folder code): the categories of the caller's copy
        procedures.put("GV_UpdateInPlaceName_550", (c, caller, p) -> {
            int type = Procedures.intValue(p[0]);
            if (Procedures.intValue(p[3]) != caller || (type != 150 && type != 151)) {
                return Procedures.status(Procedures.DENIED);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            int changed = ServerDatabase.update(c, type == 150
                    ? "UPDATE User_Messages SET CategoryLinks = ?, LastModifiedDate = ? WHERE Code = ? AND UserCode = ? AND ToUserCode = ? AND MessageFolder = ?"
                    : "UPDATE User_Messages SET FromCategoryLinks = ?, LastModifiedDate = ? WHERE Code = ? AND UserCode = ? AND FromUserCode = ?"
                        + " AND FromMessageFolder = ?",
                p[2], now, p[1], caller, caller, p[4]);
            return changed == 0 ? Procedures.status(Procedures.FAILED) : timeRow(now);
        });

        // (table ref (100: a message), item code, follow-up flag, due date, note, item's owner): the caller's follow-up of
        // an item, the FollowUp row the message details read (no flag and no date: none); a message's flag and date go to
        // its row as well; failed when the caller keeps no such message
        procedures.put("GV_UpdateFollowUp", (c, caller, p) -> {
            int ref = Procedures.intValue(p[0]);
            if (Procedures.intValue(p[5]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            short flag = (short) Procedures.intValue(p[2]);
            if (ref == 100 && ServerDatabase.update(c, "UPDATE User_Messages SET FollowUpFlag = ?, FollowUpDate = ?, LastModifiedDate = ?"
                    + " WHERE Code = ? AND UserCode = ?", flag, p[3], now, p[1], caller) == 0) {
                return Procedures.status(Procedures.FAILED);
            }
            ServerDatabase.update(c, "DELETE FROM FollowUp WHERE UserCode = ? AND TableRef = ? AND TableRefCode = ?", caller, ref, p[1]);
            if (flag != 0 || p[3] != null) {
                ServerDatabase.update(c, "INSERT INTO FollowUp (UserCode, TableRef, TableRefCode, FollowUpMessage, FollowUpDate)"
                    + " VALUES (?, ?, ?, ?, ?)", caller, ref, p[1], p[4], p[3]);
            }
            return timeRow(now);
        });

        // (1 new / 0, message code, folder's user, server UID, account code, folder code): the IMAP UID the caller's copy
        // has in its account's folder after a move or copy there
        procedures.put("GV_UpdateUserMessageUID_790", (c, caller, p) -> {
            int code = Procedures.intValue(p[1]);
            if (Procedures.intValue(p[2]) != caller || ServerDatabase.firstInt(c, "SELECT Code FROM User_Messages WHERE Code = ? AND UserCode = ?",
                    code, caller) == 0 || ServerDatabase.firstInt(c, "SELECT Code FROM User_EmailAccounts WHERE Code = ? AND UserCode = ?",
                    p[4], caller) == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            String uid = String.valueOf(((Number) p[3]).longValue());
            if (ServerDatabase.update(c, "UPDATE User_MessageEmailDetails SET MessageUID = ?, AccountCode = ?, LastModifiedDate = ?"
                    + " WHERE UserMessageCode = ? AND UserCode = ?", uid, p[4], now, code, caller) == 0) {
                ServerDatabase.update(c, "INSERT INTO User_MessageEmailDetails (UserMessageCode, UserCode, AccountCode, MessageUID, CreatedDate,"
                    + " LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?)", code, caller, p[4], uid, now, now);
            }
            return Procedures.status(Procedures.OK);
        });

        // (0 nothing fetched / 1 fetched / 2 errors only, account code, server's last id, last message UID, counts...,
        // error text, constraints): the result of a sync of one of the caller's accounts (EmailAccountCache.runUpdateProcedure)
        procedures.put("EmailAccountCache_Update", (c, caller, p) -> {
            int account = Procedures.intValue(p[1]);
            if (ServerDatabase.firstInt(c, "SELECT Code FROM User_EmailAccounts WHERE Code = ? AND UserCode = ?", account, caller) == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            if (ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM User_EmailAccountSyncDetails WHERE EmailAccountCode = ?", account) == 0) {
                ServerDatabase.update(c, "INSERT INTO User_EmailAccountSyncDetails (EmailAccountCode) VALUES (?)", account);
            }
            if (Procedures.intValue(p[0]) == 2) {
                ServerDatabase.update(c, "UPDATE User_EmailAccountSyncDetails SET LastSyncErrorCode = ? WHERE EmailAccountCode = ?", p[7], account);
            } else {
                ServerDatabase.update(c, "UPDATE User_EmailAccountSyncDetails SET LastMessageUID = ?, LastSyncTime = ?, LastSyncErrorCode = ?"
                    + " WHERE EmailAccountCode = ?", p[3], new Timestamp(System.currentTimeMillis()), p[7], account);
            }
            return Procedures.status(Procedures.OK);
        });
    }

    private static Procedures.Result timeRow(Timestamp now) {
        Procedures.Result r = new Procedures.Result();
        r.rows.add(new Object[] {now});
        return r;
    }

    /** Runs an update whose SQL ends in "Code IN" over the codes "1,2,...", after the other parameters. */
    private static int updateCodes(Connection c, String sql, Object codes, Object... params) throws SQLException {
        List<Object> all = new ArrayList<>(List.of(params));
        String marks = Procedures.codeList(codes, all);
        return ServerDatabase.update(c, sql + " (" + marks + ")", all.toArray());
    }

    /** Copies the caller's message (row, body, recipients) into the caller's folder; the copy is the caller's side of it. */
    private static void copyMessage(Connection c, int caller, int code, int folder, Timestamp now) throws SQLException {
        // the received side of the copy lies in the folder when the caller received it, else its sent side
        int copy = ServerDatabase.insert(c, "INSERT INTO User_Messages (" + MESSAGE_COPY_COLUMNS + ") SELECT "
            + MESSAGE_COPY_COLUMNS.replace(" MessageFolder, FromMessageFolder,", " CASE WHEN ToUserCode = ? THEN ? ELSE MessageFolder END,"
                + " CASE WHEN ToUserCode = ? THEN FromMessageFolder ELSE ? END,")
            + " FROM User_Messages WHERE Code = ? AND UserCode = ?", caller, folder, caller, folder, code, caller);
        ServerDatabase.update(c, "UPDATE User_Messages SET CreatedDate = ?, LastModifiedDate = ? WHERE Code = ?", now, now, copy);
        ServerDatabase.update(c, "INSERT INTO User_MessageDetails (UserCode, UserMessageCode, Message, MessageHeaders, MessageObject, CreatedDate,"
            + " LastModifiedDate) SELECT UserCode, ?, Message, MessageHeaders, MessageObject, ?, ? FROM User_MessageDetails"
            + " WHERE UserCode = ? AND UserMessageCode = ?", copy, now, now, caller, code);
        ServerDatabase.update(c, "INSERT INTO User_MessageEmailRecipients (UserCode, UserMessageCode, RecipientType, RecipientUserCode,"
            + " RecipientCode, RecipientUserName, Status) SELECT UserCode, ?, RecipientType, RecipientUserCode, RecipientCode,"
            + " RecipientUserName, Status FROM User_MessageEmailRecipients WHERE UserCode = ? AND UserMessageCode = ?", copy, caller, code);
    }
}
