/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that sync mail: send and receive, background sync, downloads, attachments.
 */
package standin.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The procedures of the mail jobs that sync mail: send and receive, background sync, downloads, attachments. */
final class MailSyncProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {
        // group-folder copies of messages are not kept: the table is there, empty, for the client's cache load
        "CREATE TABLE IF NOT EXISTS User_MessageInstance (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " UserMessageCode INT NOT NULL, RecipientType SMALLINT NOT NULL, RecipientCode INT NOT NULL,"
            + " MessageGroupCode INT DEFAULT 0 NOT NULL, RecipientName VARCHAR(1024), BitFlags INT DEFAULT 0 NOT NULL,"
            + " Status INT DEFAULT 0 NOT NULL, StatusDeleted1 INT DEFAULT 0 NOT NULL, StatusDeleted2 INT DEFAULT 0 NOT NULL,"
            + " CategoryLinks VARCHAR(1024), ContactLinks VARCHAR(1024), CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP)",
        // the message flags the client's cache keeps as columns of their own
        "ALTER TABLE User_Messages ADD COLUMN IF NOT EXISTS StatusEncrypted SMALLINT DEFAULT 0 NOT NULL",
        "ALTER TABLE User_Messages ADD COLUMN IF NOT EXISTS StatusSpam SMALLINT DEFAULT 0 NOT NULL",
        "ALTER TABLE User_Messages ADD COLUMN IF NOT EXISTS StatusBodyNotFetched SMALLINT DEFAULT 0 NOT NULL"
    };

    private MailSyncProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // com.uvc.records.query.CachedQuery writes an account through "EmailAccountCache_Update" in two forms:
        // (cmd, account, column names, values) sets the named columns of one of the caller's accounts (names and
        // values joined by CR); (cmd 0 nothing fetched / 1 fetched / 2 errors, account, last server id, last
        // message UID, fetched, deleted, errors, error text, constraints) keeps the result of a sync in the
        // account's sync details, as the client's own EmailAccountCache.runUpdateProcedure does locally
        procedures.put("EmailAccountCache_Update", (c, caller, p) -> {
            int account = Procedures.intValue(p[1]);
            if (ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM User_EmailAccounts WHERE Code = ? AND UserCode = ? AND Status < 128",
                    account, caller) == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            if (p.length == 4) {
                return updateColumns(c, account, String.valueOf(p[2]), String.valueOf(p[3]));
            }
            int cmd = Procedures.intValue(p[0]);
            if (ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM User_EmailAccountSyncDetails WHERE EmailAccountCode = ?", account) == 0) {
                ServerDatabase.update(c, "INSERT INTO User_EmailAccountSyncDetails (EmailAccountCode) VALUES (?)", account);
            }
            if (cmd == 0 || cmd == 1) {
                ServerDatabase.update(c, "UPDATE User_EmailAccountSyncDetails SET LastMessageUID = ?, LastSyncTime = ?, LastSyncErrorCode = ?"
                    + " WHERE EmailAccountCode = ?", p[3], new Timestamp(System.currentTimeMillis()), p[7], account);
            } else if (cmd == 2) {
                ServerDatabase.update(c, "UPDATE User_EmailAccountSyncDetails SET LastSyncErrorCode = ? WHERE EmailAccountCode = ?", p[7], account);
            } else {
                return Procedures.status(Procedures.FAILED);
            }
            return Procedures.status(Procedures.OK);
        });

        // data.sql.EncryptedResultSet loads a table of the client's local cache through "EncryptedResultSet_Load":
        // (table, userCode, column names joined by ",") -> the caller's rows (UserCode) of the stand-in's table of that
        // name, with those columns in that order; a table without a UserCode column or a name it lacks fails
        procedures.put("EncryptedResultSet_Load", (c, caller, p) -> {
            String table = String.valueOf(p[0]);
            String columns = String.valueOf(p[2]);
            if (Procedures.intValue(p[1]) != caller || !table.matches("\\w+") || !columns.matches("\\w+(,\\w+)*")) {
                return Procedures.status(Procedures.DENIED);
            }
            try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(), "USERCODE")) {
                if (!rs.next()) {
                    return Procedures.status(Procedures.DENIED);
                }
            }
            return Procedures.query(c, "SELECT " + columns + " FROM " + table + " WHERE UserCode = ?", caller);
        });

        // a message of the caller saved by app/messenger/ui/MessageData.saveMessageRemote (received mail, see saveMessage)
        procedures.put("GV_AddUpdateUserMessage", MailSyncProcedures::saveMessage);
    }

    /**
     * (code 0 new / message, folder, sender, receiver, sent, subject, sender text, flags, account, body, headers, server UID,
     * Message-ID, size, reply-to code, delivery flags, send-later date, status flags, priority, received) -> the code of the caller's message: a
     * new one, or the one given, updated. A new message of an account whose server UID the caller's account already holds is
     * not stored again. A mail from outside (sender 0 or -1, kept as -1) lands in the received folder, one the caller writes (sender
     * the caller) in its sent folder, of the folder type its delivery flags carry (0x100 outbox, 0x200 drafts, 0x300
     * templates, none sent), as the client's own offline copy (MessageResultSet.addUpdateMessage) keeps it.
     */
    private static Procedures.Result saveMessage(Connection c, int caller, Object[] p) throws SQLException {
        int code = Procedures.intValue(p[0]);
        int folder = Procedures.intValue(p[1]);
        int account = Procedures.intValue(p[8]);
        if (account != 0 && ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM User_EmailAccounts WHERE Code = ? AND UserCode = ?",
                account, caller) == 0) {
            return Procedures.status(Procedures.DENIED);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // 0x20 (send later) the server derives from the delayed send date (Procedures.messageColumns)
        int delivery = p.length > 15 ? Procedures.intValue(p[15]) & ~0x20 : 0;
        Object later = p.length > 16 ? p[16] : null;
        int status = p.length > 17 ? Procedures.intValue(p[17]) : 0;
        int priority = p.length > 18 ? Procedures.intValue(p[18]) : 1;
        // the date the mail came in as the client read it (an imported mail's own date), else now
        Object receivedAt = p.length > 19 && p[19] != null ? p[19] : now;
        Procedures.Result r = new Procedures.Result();
        if (code == 0) {
            if (account != 0 && p[11] != null) {
                code = ServerDatabase.firstInt(c, "SELECT UserMessageCode FROM User_MessageEmailDetails WHERE AccountCode = ? AND UserCode = ?"
                    + " AND MessageUID = ? AND Status = 0", account, caller, p[11]);
            }
            if (code == 0) {
                int sender = Procedures.intValue(p[2]);
                boolean received = sender != caller;
                Object sent = p[4] == null ? now : p[4];
                code = ServerDatabase.insert(c, "INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, MessageDate, Subject, Handle,"
                    + " BitFlags, BitFlags2, Status, StatusFolderType, MessageFolder, FromMessageFolder, AccountCode, MessageSize,"
                    + " InReplyToCode, DelayedSendDate, ReceivedDate, CreatedDate, LastModifiedDate, Priority) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,"
                    + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", caller, sender == 0 ? -1 : sender, received ? caller : Procedures.intValue(p[3]), sent,
                    p[5], p[6], (short) Procedures.intValue(p[7]), status, delivery, received ? 0 : delivery & 0x300, received ? folder : 0,
                    received ? 0 : folder, account, Procedures.intValue(p[13]), Procedures.intValue(p[14]), later, receivedAt, now, now, priority);
                ServerDatabase.update(c, "INSERT INTO User_MessageDetails (UserCode, UserMessageCode, Message, MessageHeaders, CreatedDate,"
                    + " LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?)", caller, code, p[9], p[10], now, now);
                if (account != 0) {
                    ServerDatabase.update(c, "INSERT INTO User_MessageEmailDetails (UserMessageCode, UserCode, AccountCode, MessageUID, MessageID,"
                        + " ReceivedDate, CreatedDate, LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", code, caller, account, p[11], p[12],
                        receivedAt, now, now);
                }
            }
        } else if (ServerDatabase.update(c, "UPDATE User_Messages SET Subject = ?, Handle = ?, BitFlags = ?, MessageSize = ?, Status = ?,"
                + " StatusFolderType = CASE WHEN FromUserCode = -1 THEN StatusFolderType ELSE ? END, DelayedSendDate = ?, LastModifiedDate = ?,"
                + " Priority = ? WHERE Code = ? AND UserCode = ?", p[5], p[6], (short) Procedures.intValue(p[7]), Procedures.intValue(p[13]),
                delivery, delivery & 0x300, later, now, priority, code, caller) == 0) {
            return Procedures.status(Procedures.FAILED);
        } else {
            ServerDatabase.update(c, "UPDATE User_MessageDetails SET Message = ?, LastModifiedDate = ? WHERE UserCode = ? AND UserMessageCode = ?",
                p[9], now, caller, code);
        }
        r.key = code;
        r.rows.add(new Object[] {code});
        return r;
    }

    /** Sets the named columns of the account row; a name that is no column of User_EmailAccounts (or is its key or owner) fails. */
    private static Procedures.Result updateColumns(Connection c, int account, String names, String values) throws SQLException {
        String[] n = names.split("\r", -1);
        String[] v = values.split("\r", -1);
        if (n.length != v.length) {
            return Procedures.status(Procedures.FAILED);
        }
        Set<String> columns = new HashSet<>();
        try (ResultSet r = c.getMetaData().getColumns(null, null, "USER_EMAILACCOUNTS", null)) {
            while (r.next()) {
                columns.add(r.getString("COLUMN_NAME").toUpperCase());
            }
        }
        StringBuilder sql = new StringBuilder("UPDATE User_EmailAccounts SET ");
        Object[] params = new Object[n.length + 2];
        for (int i = 0; i < n.length; i++) {
            String name = n[i].trim().toUpperCase();
            if (!columns.contains(name) || name.equals("CODE") || name.equals("USERCODE")) {
                return Procedures.status(Procedures.FAILED);
            }
            sql.append(i > 0 ? ", " : "").append(name).append(" = ?");
            params[i] = v[i];
        }
        sql.append(", LastModifiedDate = ? WHERE Code = ?");
        params[n.length] = new Timestamp(System.currentTimeMillis());
        params[n.length + 1] = account;
        ServerDatabase.update(c, sql.toString(), params);
        return Procedures.status(Procedures.OK);
    }
}
