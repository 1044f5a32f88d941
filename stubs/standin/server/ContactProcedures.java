/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the contact-list jobs.
 */
package standin.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messenger.protocol.ChannelRequest;

import static standin.server.Procedures.DENIED;
import static standin.server.Procedures.FAILED;
import static standin.server.Procedures.OK;
import static standin.server.Procedures.intValue;
import static standin.server.Procedures.query;
import static standin.server.Procedures.status;

/**
 * The procedures of the contact-list jobs (app/contacts, app/contacts2/ChatContactList, app/chat/prefs): the
 * directory search, a user's code by its address, a contact's display name, blocking, the caller's groups, its
 * messenger addresses, its contacts' public IM addresses, a contact's broadcast, the pictures of users and the
 * address-book contacts of the address-book stand-in.
 */
final class ContactProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {
        // a user's broadcast while it lasts: the host its media goes out from and the mode (GV_SelectBroadcastInfo_2)
        "CREATE TABLE IF NOT EXISTS User_Broadcast (UserCode INT PRIMARY KEY, Host VARCHAR(128), Mode SMALLINT DEFAULT 0)",
        // pictures of users (Type 15, RecordCode the user) and of address-book contacts (Type 0) (GV_SelectBlobAttachment)
        "CREATE TABLE IF NOT EXISTS BlobAttachment (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, RecordCode INT NOT NULL,"
            + " Type SMALLINT NOT NULL, Data BLOB, BitFlags SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)"
    };

    /**
     * The part of GV_SelectUserChatSingleContact_380 for selectType 2 (the client's ConversationLoadTask after a user's
     * request, command 65): the user's entry for the caller, as the users who have the caller are listed by
     * GV_SelectUserChatContacts_380 (flag 1), with no addresses. Parameters: selectType, user, caller.
     */
    static final String SINGLE_REQUEST = " UNION SELECT CAST(1 AS SMALLINT), Users.Code, Users.Handle, UserID, User_ChatContactProfileInstance.Status,"
        + " CAST(0 AS SMALLINT), CAST(0 AS SMALLINT), '', CAST(0 AS SMALLINT), CAST(1 AS SMALLINT), CAST(0 AS SMALLINT), CAST(0 AS SMALLINT), 0,"
        + " Users.Version, UserContact.Code, UserContact.Title, UserContact.Name, UserContact.Surname"
        + ", CAST(NULL AS VARCHAR)".repeat(39)
        + " FROM User_ChatContactProfileInstance INNER JOIN Users ON User_ChatContactProfileInstance.UserCode = Users.Code"
        + " INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
        + " WHERE CAST(? AS INT) = 2 AND User_ChatContactProfileInstance.UserCode = ? AND User_ChatContactProfileInstance.ContactUserCode = ?"
        + " AND User_ChatContactProfileInstance.Status < 128";

    private ContactProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (mode 0 name / 1 handle / 2 e-mail, first name, surname, handle, e-mail) -> the users found: name, messenger
        // address, handle (ContactSearchPanel, SearchResultsModel); the caller is not listed
        procedures.put("GV_SelectPublicContacts_510", (c, caller, p) -> {
            int mode = intValue(p[0]);
            String where = mode == 0 ? "LOWER(UserContact.Name) LIKE ? AND LOWER(UserContact.Surname) LIKE ?"
                : mode == 1 ? "LOWER(Users.Handle) LIKE ?" : "LOWER(UserAddress.Email) LIKE ?";
            List<Object> params = new ArrayList<>();
            if (mode == 0) {
                params.add(pattern(p[1]));
                params.add(pattern(p[2]));
            } else {
                params.add(pattern(mode == 1 ? p[3] : p[4]));
            }
            params.add(caller);
            return query(c, "SELECT TRIM(COALESCE(UserContact.Name, '') || ' ' || COALESCE(UserContact.Surname, '')), UVAddress.UVAddress, Users.Handle"
                + " FROM Users INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                + " INNER JOIN UVAddress ON UVAddress.UserCode = Users.Code AND UVAddress.IMType = 0 AND UVAddress.Status = 0"
                + " LEFT JOIN UserAddress ON UserAddress.TableRef = 0 AND UserAddress.TableRefCode = UserContact.Code AND UserAddress.RecordType = 0"
                + " WHERE " + where + " AND Users.Code <> ? ORDER BY Users.Handle", params.toArray());
        });

        // (address) -> the code of the user with that messenger address, handle or e-mail (ChatContactList.canShowProfile)
        procedures.put("GV_SelectUserCode_510", (c, caller, p) -> query(c,
            "SELECT DISTINCT Users.Code FROM Users LEFT JOIN UVAddress ON UVAddress.UserCode = Users.Code AND UVAddress.Status = 0"
                + " LEFT JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1"
                + " LEFT JOIN UserAddress ON UserAddress.TableRef = 0 AND UserAddress.TableRefCode = UserContact.Code AND UserAddress.RecordType = 0"
                + " WHERE LOWER(Users.Handle) = LOWER(?) OR LOWER(UVAddress.UVAddress) = LOWER(?) OR LOWER(UserAddress.Email) = LOWER(?)",
            p[0], p[0], p[0]));

        // (0, client type, contact's user code, name, display name, name type, group): the name the caller shows for its contact
        procedures.put("GV_UpdateBuddyDisplayName_320", (c, caller, p) -> ServerDatabase.update(c,
            "UPDATE User_ChatContactPermissions SET DisplayName = ? WHERE UserCode = ? AND ContactUserCode = ?",
            p[4] == null ? "" : p[4], caller, p[2]) == 0 ? status(DENIED) : status(OK));

        // (user codes "1,2", separator, block): the caller hides itself from those contacts (block) or shows itself again
        procedures.put("GV_UpdateBlockUserFlag_380", (c, caller, p) -> {
            List<Object> params = new ArrayList<>();
            params.add(intValue(p[2]) != 0 ? 1 : 0);
            params.add(caller);
            String codes = Procedures.codeList(p[0] == null ? "" : p[0].toString().replace(String.valueOf(p[1]), ","), params);
            ServerDatabase.update(c, "UPDATE User_ChatContactPermissions SET isBlocked = ? WHERE UserCode = ? AND ContactUserCode IN (" + codes + ")",
                params.toArray());
            return status(OK);
        });

        // (action 0 insert / 1 update / 2 delete, code, userCode, name, 0, order): one of the caller's contact groups
        // (ChatContactList: getStatusText makes one, sendFile renames or reorders it, renameGroup deletes it); an insert
        // answers the new code
        procedures.put("GV_UserCategory", (c, caller, p) -> {
            int action = intValue(p[0]);
            String name = p[3] == null ? null : p[3].toString().trim();
            if (intValue(p[2]) != caller || (action != 2 && (name == null || name.isEmpty()))) {
                return status(DENIED);
            }
            String own = " AND UVAddressCode IN (SELECT Code FROM UVAddress WHERE UserCode = ?)";
            Procedures.Result r = new Procedures.Result();
            if (action == 0) {
                int uv = ServerDatabase.firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ? AND Status = 0 AND IMType = 0 ORDER BY Code", caller);
                r.key = ServerDatabase.insert(c, "INSERT INTO User_Category (UVAddressCode, Description, IndexOffset) VALUES (?, ?, ?)",
                    uv, name, intValue(p[5]));
            } else if (action == 1) {
                if (ServerDatabase.update(c, "UPDATE User_Category SET Description = ?, IndexOffset = ? WHERE Code = ? AND Status < 128" + own,
                        name, intValue(p[5]), p[1], caller) == 0) {
                    return status(FAILED);
                }
            } else {
                if (ServerDatabase.update(c, "UPDATE User_Category SET Status = 128 WHERE Code = ?" + own, p[1], caller) == 0) {
                    return status(FAILED);
                }
                ServerDatabase.update(c, "UPDATE User_ChatContactCategory SET Status = 128 WHERE CategoryCode = ? AND UserCode = ?", p[1], caller);
            }
            return r;
        });

        // (action 0 insert / 1 update / 2 delete, code, address, account, 0 enabled / 1 disabled, IM type, password, server,
        // userCode, null): one of the caller's messenger addresses (app/chat/prefs/DeleteAccountsTask); an insert answers its code
        procedures.put("GV_UVAddress_730", (c, caller, p) -> {
            if (intValue(p[8]) != caller) {
                return status(DENIED);
            }
            int action = intValue(p[0]);
            // the messenger address comes as "handle@" + the address GV_SelectUserDomains_730 showed: store that address
            String address = intValue(p[5]) == 0 && p[2] != null ? p[2].toString().substring(p[2].toString().indexOf('@') + 1) : (String) p[2];
            Procedures.Result r = new Procedures.Result();
            if (action == 0) {
                r.key = ServerDatabase.insert(c, "INSERT INTO UVAddress (UserCode, UVAddress, Status, IMType, IMPassword, IMServerAddress)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", caller, address, intValue(p[4]), intValue(p[5]), p[6], p[7]);
            } else if (ServerDatabase.update(c, action == 1
                    ? "UPDATE UVAddress SET UVAddress = ?, Status = ?, IMType = ?, IMPassword = ?, IMServerAddress = ? WHERE Code = ? AND UserCode = ?"
                    : "UPDATE UVAddress SET Status = 128 WHERE Code = ? AND UserCode = ?",
                    action == 1 ? new Object[] {address, intValue(p[4]), intValue(p[5]), p[6], p[7], p[1], caller} : new Object[] {p[1], caller}) == 0) {
                return status(FAILED);
            }
            return r;
        });

        // (0, 0) -> the other IM network addresses of the caller's contacts: code, IM type, address, contact's handle, status
        procedures.put("GV_SelectUserPublicIMChatContactSettings_320", (c, caller, p) -> query(c,
            "SELECT UVAddress.Code, UVAddress.IMType, UVAddress.UVAddress, Users.Handle, UVAddress.OnlineStatus FROM UVAddress"
                + " INNER JOIN User_ChatContactProfileInstance I ON I.ContactUserCode = UVAddress.UserCode AND I.UserCode = ? AND I.Status = 0"
                + " INNER JOIN Users ON Users.Code = UVAddress.UserCode WHERE UVAddress.IMType <> 0 AND UVAddress.Status = 0"
                + " ORDER BY Users.Handle",
            caller));

        // (0, userCode) -> the host and mode of the broadcast of a user who lets the caller see it (one of its contacts)
        procedures.put("GV_SelectBroadcastInfo_2", (c, caller, p) -> query(c,
            "SELECT B.Host, B.Mode FROM User_Broadcast B INNER JOIN User_ChatContactProfileInstance I ON I.ContactUserCode = B.UserCode"
                + " AND I.UserCode = ? AND I.Status = 0 WHERE B.UserCode = ?",
            caller, p[1]));

        // (user, first name, last name, e-mail): a contact of the caller's address book, kept in AddressBookContacts (the
        // table request mails offer and copy from); answers its code. The address-book stand-in's own call
        // (standin.addressbook.AddressBook): the host's address-book module and its procedures are not in this repository
        procedures.put("GV_AddressBookContact", (c, caller, p) -> {
            if (intValue(p[0]) != caller) {
                return status(DENIED);
            }
            Procedures.Result r = new Procedures.Result();
            r.key = ServerDatabase.insert(c, "INSERT INTO AddressBookContacts (UserCode, FirstName, LastName, Email) VALUES (?, ?, ?, ?)",
                caller, p[1], p[2], p[3]);
            return r;
        });

        // (user) -> the caller's address-book contacts: code, user, first name, last name, e-mail (the address-book stand-in)
        procedures.put("GV_SelectAddressBookContacts", (c, caller, p) -> intValue(p[0]) != caller ? status(DENIED) : query(c,
            "SELECT Code, UserCode, FirstName, LastName, Email FROM AddressBookContacts WHERE UserCode = ? AND Status < 128 ORDER BY Code",
            caller));

        // (attachment or 0, with data, type 15 users / 0 address-book contacts, record codes "1,2", owner) -> code, record,
        // type, picture, flags; users' pictures are public, address-book ones only the owner's
        procedures.put("GV_SelectBlobAttachment", (c, caller, p) -> {
            int type = intValue(p[2]);
            if (type != 15 && intValue(p[4]) != caller) {
                return status(DENIED);
            }
            List<Object> params = new ArrayList<>();
            params.add(type);
            params.add(p[0]);
            params.add(p[0]);
            String codes = Procedures.codeList(p[3] == null ? "" : p[3], params);
            params.add(type);
            params.add(caller);
            return query(c, "SELECT Code, RecordCode, Type, " + (intValue(p[1]) != 0 ? "Data" : "CAST(NULL AS BLOB)") + ", BitFlags"
                + " FROM BlobAttachment WHERE Type = ? AND (CAST(? AS INT) = 0 OR Code = ?) AND RecordCode IN (" + codes + ")"
                + " AND (CAST(? AS INT) = 15 OR UserCode = ?) AND Status < 128", params.toArray());
        });
    }

    /**
     * GV_UserChatContact_380's actions on the caller's own entries (userCode the caller, contactCode the user): 0 asks to
     * add the user (the caller's entry with the status sent, 1 waiting, and the notes), 11 takes a user who granted the
     * caller unasked (status 4) into the list, 3 takes the user off the caller's list, 4 takes the caller off the list of
     * a user who has it (the caller's reverse list).
     */
    static Procedures.Result ownEntry(Connection c, int caller, int action, Object[] p) throws SQLException {
        int user = intValue(p[3]);
        if (intValue(p[2]) != caller || user == caller || ServerDatabase.firstInt(c, "SELECT Code FROM Users WHERE Code = ?", user) == 0) {
            return status(DENIED);
        }
        if (action == 3 || action == 4) {
            int owner = action == 3 ? caller : user;
            int contact = action == 3 ? user : caller;
            ServerDatabase.update(c, "UPDATE User_ChatContactProfileInstance SET Status = 128 WHERE UserCode = ? AND ContactUserCode = ?", owner, contact);
            ServerDatabase.update(c, "UPDATE User_ChatContactCategory SET Status = 128 WHERE UserCode = ? AND ContactUserCode = ?", owner, contact);
            return status(OK);
        }
        int entry = ServerDatabase.firstInt(c, "SELECT Code FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", caller, user);
        int state = ServerDatabase.firstInt(c, "SELECT Status FROM User_ChatContactProfileInstance WHERE Code = ?", entry);
        if (action == 11) {
            if (entry == 0 || state != 4) {
                return status(DENIED);
            }
            ServerDatabase.update(c, "UPDATE User_ChatContactProfileInstance SET Status = 0 WHERE Code = ?", entry);
        } else if (entry == 0) {
            int uv = ServerDatabase.firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ? AND Status = 0 AND IMType = 0 ORDER BY Code", caller);
            entry = ServerDatabase.insert(c, "INSERT INTO User_ChatContactProfileInstance (UserCode, ContactUserCode, UVAddressCode, Status)"
                + " VALUES (?, ?, ?, ?)", caller, user, uv, intValue(p[8]));
        } else if (state == 2 || state >= 128) {
            // a contact taken off the list, or one that declined, is asked again
            ServerDatabase.update(c, "UPDATE User_ChatContactProfileInstance SET Status = ? WHERE Code = ?", intValue(p[8]), entry);
        }
        if (ServerDatabase.update(c, "UPDATE User_ChatContactPermissions SET Description = COALESCE(?, Description) WHERE UserCode = ? AND ContactUserCode = ?",
                action == 0 ? p[7] : null, caller, user) == 0) {
            ServerDatabase.update(c, "INSERT INTO User_ChatContactPermissions (UserCode, ContactUserCode, ProfileInstanceCode, Description)"
                + " VALUES (?, ?, ?, ?)", caller, user, entry, action == 0 ? p[7] : null);
        }
        return status(OK);
    }

    /**
     * The relay's part in the offline chat lines: a chat line's note (command 30) to a user who is not signed in is kept
     * for it (User_ChatLineOfflineMessages, read by GV_SelectUserChatLineOfflineMessages_910); the reader's command 31
     * to the sender marks the sender's lines read. Answers whether a line was kept.
     */
    static boolean offlineLine(Connection c, int sender, int user, int cmd, String text, boolean delivered) throws SQLException {
        if (cmd == 31) {
            ServerDatabase.update(c, "UPDATE User_ChatLineOfflineMessages SET Status = 1 WHERE UserCode = ? AND SenderUserCode = ?", sender, user);
            return false;
        }
        if (cmd != 30 || delivered) {
            return false;
        }
        ServerDatabase.update(c, "INSERT INTO User_ChatLineOfflineMessages (UserCode, SenderUserCode, MessageText, MessageDate)"
            + " VALUES (?, ?, ?, CURRENT_TIMESTAMP)", user, sender, text);
        return true;
    }

    /**
     * A request a user sends a user (commands 100-199, e.g. 100 the address-book contacts SendAddressBookDialog offers,
     * sent by MailboxController.sendMessage): the server keeps the recipient's copy in its Inbox (folder 0) with the
     * command, which GV_SelectABContactRequest_380 and the approve/decline procedures look for, and the packet names
     * that copy (its DB code) for the recipient's client. Answers the copy's code, 0 when it is no such request (150 is a
     * folder-change notice) or it could not be kept.
     */
    static int requestCopy(ServerDatabase database, ChannelRequest request, String text) {
        try (Connection c = database.open()) {
            if (request.cmd < 100 || request.cmd >= 200 || request.cmd == 150 || request.destUserId == request.srcUserId
                    || ServerDatabase.firstInt(c, "SELECT Code FROM Users WHERE Code = ?", request.destUserId) == 0) {
                return 0;
            }
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            int code = ServerDatabase.insert(c, "INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, Cmd, MessageDate, Subject, Handle,"
                + " BitFlags, MessageFolder, FromMessageFolder, StatusFolderType, MessageSize, ReceivedDate, CreatedDate, LastModifiedDate)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0, 0, 0, ?, ?, ?, ?)", request.destUserId, request.srcUserId, request.destUserId,
                request.cmd, now, request.subject, request.handle, text.length(), now, now, now);
            ServerDatabase.update(c, "INSERT INTO User_MessageDetails (UserCode, UserMessageCode, Message, CreatedDate, LastModifiedDate)"
                + " VALUES (?, ?, ?, ?, ?)", request.destUserId, code, text, now, now);
            request.dbCode = code;
            return code;
        } catch (SQLException e) {
            System.err.println("stand-in: " + e);
            return 0;
        }
    }

    /** A LIKE pattern for a search field: its text anywhere, case ignored; an empty field matches all. */
    private static String pattern(Object field) {
        return "%" + (field == null ? "" : field.toString().trim().toLowerCase()) + "%";
    }
}
