/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs that write mail: compose, reply, drafts, templates, delayed sends, receipts, merge.
 */
package standin.server;

import static standin.server.Procedures.DENIED;
import static standin.server.Procedures.FAILED;
import static standin.server.Procedures.intValue;
import static standin.server.Procedures.status;

import crypto.cipher.MessageCipher;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messenger.protocol.ChannelRequest;

/**
 * The procedures of the mail jobs that write mail: compose, reply, drafts, templates, delayed sends, receipts, merge.
 * The client keeps the messages it writes in its local cache (MessageResultSet.storeMessageLocally) under its own codes;
 * what it tells the server about them lands in the rows kept per message code and owner: the e-mail recipients
 * (User_MessageEmailRecipients), the headers and Message-ID the SMTP send gave (User_MessageDetails,
 * User_MessageEmailDetails) and the delayed send date (User_Messages). A message sent to users is copied into each user
 * recipient's Inbox as the server relays it (messageCopies).
 */
final class MailSendProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {};

    private MailSendProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (item type 100, message code, folder owner, account, recipient type (0 all), addresses "a; b" as text, as HTML):
        // the e-mail recipients of the caller's message just saved (core.store.RecipientStore), one row per address; "all"
        // are kept as To (5: the e-mail types are 5 To, 6 Cc, 7 Bcc; below 5 a row names a messenger user)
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
                        + " RecipientUserName) VALUES (?, ?, ?, ?)", caller, code, intValue(p[4]) == 0 ? 5 : p[4], address.trim());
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

    /**
     * A message a user sends users (MessageData.sendInstantMessage, type 200: the packet names the sender's stored copy, see
     * MessageSendTask) is kept in each user recipient's Inbox (folder 0, unread) as a copy of the sender's message with its
     * body: the packet's destination (its code goes into the packet) and, for a message to several (flag 0x10000), each other
     * user of its recipients blob (encrypted with the sender's code), whose packets come back to be delivered. Nothing
     * happens for any other packet.
     */
    static List<ChannelRequest> messageCopies(ServerDatabase database, ChannelRequest request) {
        List<ChannelRequest> others = new ArrayList<>();
        try (Connection c = database.open()) {
            if (request.dbCode == 0 || ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND UserCode = ?"
                    + " AND FromUserCode = ? AND Cmd = ?", request.dbCode, request.srcUserId, request.srcUserId, request.cmd) == 0) {
                return others;
            }
            Set<Integer> users = new LinkedHashSet<>();
            users.add(request.destUserId);
            // the blob's entries: "type\tuser\tname" for a user, "type\tuser\tcontact\taddress" for an e-mail address
            List<String[]> recipients = new ArrayList<>();
            if ((request.flags & 0x10000) != 0 && request.recipientsBlob != null) {
                byte[] blob = MessageCipher.decrypt(request.recipientsBlob.getBytes(StandardCharsets.UTF_8), request.srcUserId, 0, 4);
                for (String line : new String(blob, StandardCharsets.UTF_8).split("\r")) {
                    String[] entry = line.split("\t", 4);
                    if (entry.length >= 3) {
                        recipients.add(entry);
                        if (Integer.parseInt(entry[0]) < 5) {
                            users.add(Integer.parseInt(entry[1].trim()));
                        }
                    }
                }
            }
            int sent = request.dbCode;
            Timestamp now = now();
            keepRecipients(c, request.srcUserId, sent, recipients, true);
            for (int user : users) {
                if (user == request.srcUserId || ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM Users WHERE Code = ?", user) == 0) {
                    continue;
                }
                int code = ServerDatabase.insert(c, "INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, Cmd, MessageDate, Subject,"
                    + " Handle, RecipientName, BitFlags, BitFlags2, Priority, MessageSize, AttachmentsSize, ReceivedDate, CreatedDate,"
                    + " LastModifiedDate) SELECT ?, FromUserCode, ?, Cmd, MessageDate, Subject, Handle, RecipientName, BITAND(BitFlags, ?),"
                    + " BitFlags2, Priority, MessageSize, AttachmentsSize, ?, ?, ? FROM User_Messages WHERE Code = ?",
                    user, user, ~0x80, now, now, now, sent);
                ServerDatabase.update(c, "INSERT INTO User_MessageDetails (UserCode, UserMessageCode, Message, MessageHeaders, MessageObject,"
                    + " CreatedDate, LastModifiedDate) SELECT ?, ?, Message, MessageHeaders, MessageObject, ?, ? FROM User_MessageDetails"
                    + " WHERE UserMessageCode = ? AND UserCode = ?", user, code, now, now, sent, request.srcUserId);
                keepRecipients(c, user, code, recipients, false);
                if (user == request.destUserId) {
                    request.dbCode = code;
                } else {
                    ChannelRequest copy = new ChannelRequest();
                    copy.load(request);
                    copy.destUserId = user;
                    copy.dbCode = code;
                    others.add(copy);
                }
            }
        } catch (SQLException e) {
            System.err.println("stand-in: " + e);
        }
        return others;
    }

    /**
     * The recipients of a message to several as its owner's client reads them (MessageData.buildRecipients): a user with
     * its code as the recipient code, an e-mail address with its contact and user; the sender's own message has its e-mail
     * recipients already (GV_UserMessageEmailRecipients), so it gets the users only.
     */
    private static void keepRecipients(Connection c, int owner, int code, List<String[]> recipients, boolean usersOnly)
            throws SQLException {
        for (String[] r : recipients) {
            int type = Integer.parseInt(r[0]);
            if (type < 5) {
                ServerDatabase.insert(c, "INSERT INTO User_MessageEmailRecipients (UserCode, UserMessageCode, RecipientType, RecipientCode,"
                    + " RecipientUserName) VALUES (?, ?, ?, ?, ?)", owner, code, type, Integer.parseInt(r[1].trim()), r[2]);
            } else if (!usersOnly && r.length == 4) {
                ServerDatabase.insert(c, "INSERT INTO User_MessageEmailRecipients (UserCode, UserMessageCode, RecipientType, RecipientCode,"
                    + " RecipientUserCode, RecipientUserName) VALUES (?, ?, ?, ?, ?, ?)", owner, code, type, Integer.parseInt(r[2].trim()),
                    Integer.parseInt(r[1].trim()), r[3]);
            }
        }
    }

    /** The owner of the e-mail details kept for a message code, 0 when none are kept. */
    private static int owner(java.sql.Connection c, int code) throws java.sql.SQLException {
        return ServerDatabase.firstInt(c, "SELECT UserCode FROM User_MessageEmailDetails WHERE UserMessageCode = ?", code);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
