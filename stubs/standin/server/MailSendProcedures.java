/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that write mail: compose, reply, drafts, templates, delayed sends, receipts, merge.
 */
package standin.server;

import static standin.server.Procedures.DENIED;
import static standin.server.Procedures.FAILED;
import static standin.server.Procedures.intValue;
import static standin.server.Procedures.status;

import java.sql.Timestamp;
import java.util.Map;

/**
 * The procedures of the mail jobs that write mail: compose, reply, drafts, templates, delayed sends, receipts, merge.
 * The client keeps the messages it writes in its local cache (MessageResultSet.storeMessageLocally) under its own codes;
 * what it tells the server about them lands in the rows kept per message code and owner: the e-mail recipients
 * (User_MessageEmailRecipients), the headers and Message-ID the SMTP send gave (User_MessageDetails,
 * User_MessageEmailDetails) and the delayed send date (User_Messages).
 */
final class MailSendProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailSendProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (item type 100, message code, folder owner, account, recipient type (0 all), addresses "a; b" as text, as HTML):
        // the e-mail recipients of the caller's message just saved (core.store.RecipientStore), one row per address
        procedures.put("GV_UserMessageEmailRecipients", (c, caller, p) -> {
            if (intValue(p[2]) != caller) {
                return status(DENIED);
            }
            int code = intValue(p[1]);
            ServerDatabase.update(c, "DELETE FROM User_MessageEmailRecipients WHERE UserCode = ? AND UserMessageCode = ?"
                + " AND (CAST(? AS INT) = 0 OR RecipientType = ?)", caller, code, p[4], p[4]);
            for (String address : String.valueOf(p[5]).split(";")) {
                if (!address.isBlank()) {
                    ServerDatabase.insert(c, "INSERT INTO User_MessageEmailRecipients (UserCode, UserMessageCode, RecipientType,"
                        + " RecipientUserName) VALUES (?, ?, ?, ?)", caller, code, p[4], address.trim());
                }
            }
            if (intValue(p[3]) != 0 && owner(c, code) == caller) {
                ServerDatabase.update(c, "UPDATE User_MessageEmailDetails SET AccountCode = ? WHERE UserMessageCode = ?", p[3], code);
            } else if (intValue(p[3]) != 0 && owner(c, code) == 0) {
                ServerDatabase.insert(c, "INSERT INTO User_MessageEmailDetails (UserMessageCode, UserCode, AccountCode, CreatedDate,"
                    + " LastModifiedDate) VALUES (?, ?, ?, ?, ?)", code, caller, p[3], now(), now());
            }
            return status(Procedures.OK);
        });

        // (0, message code, folder owner, Message-ID, header lines) after OutboxSender sent the caller's message by SMTP:
        // the message's headers and its Message-ID
        procedures.put("GV_UpdateOutgoingMessageHeaders_750", (c, caller, p) -> {
            int code = intValue(p[1]);
            int owner = owner(c, code);
            if (intValue(p[2]) != caller || owner != 0 && owner != caller) {
                return status(DENIED);
            }
            if (owner == 0) {
                ServerDatabase.insert(c, "INSERT INTO User_MessageEmailDetails (UserMessageCode, UserCode, MessageID, CreatedDate,"
                    + " LastModifiedDate) VALUES (?, ?, ?, ?, ?)", code, caller, p[3], now(), now());
            } else {
                ServerDatabase.update(c, "UPDATE User_MessageEmailDetails SET MessageID = ?, LastModifiedDate = ? WHERE UserMessageCode = ?",
                    p[3], now(), code);
            }
            if (ServerDatabase.update(c, "UPDATE User_MessageDetails SET MessageHeaders = ?, LastModifiedDate = ? WHERE UserCode = ?"
                    + " AND UserMessageCode = ?", p[4], now(), caller, code) == 0) {
                ServerDatabase.insert(c, "INSERT INTO User_MessageDetails (UserCode, UserMessageCode, MessageHeaders, CreatedDate,"
                    + " LastModifiedDate) VALUES (?, ?, ?, ?, ?)", caller, code, p[4], now(), now());
            }
            return status(Procedures.OK);
        });

        // (1 send later / 0 not, message code, folder owner, date, 0): the delayed send date of the caller's message;
        // failed when the server keeps no such message of the caller
        procedures.put("GV_UpdateUserMessageDelayedSendDate_790", (c, caller, p) -> {
            if (intValue(p[2]) != caller) {
                return status(DENIED);
            }
            Object date = intValue(p[0]) != 0 ? p[3] : null;
            return status(ServerDatabase.update(c, "UPDATE User_Messages SET DelayedSendDate = ?, LastModifiedDate = ? WHERE Code = ?"
                + " AND UserCode = ?", date, now(), p[1], caller) == 0 ? FAILED : Procedures.OK);
        });
    }

    /** The owner of the e-mail details kept for a message code, 0 when none are kept. */
    private static int owner(java.sql.Connection c, int code) throws java.sql.SQLException {
        return ServerDatabase.firstInt(c, "SELECT UserCode FROM User_MessageEmailDetails WHERE UserMessageCode = ?", code);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
