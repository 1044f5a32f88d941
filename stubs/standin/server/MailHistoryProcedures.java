/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs on history, links, tickets, rules and request mails.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The procedures of the mail jobs on history, links, tickets, rules and request mails. */
final class MailHistoryProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {
        // a ticket (activity) an item belongs to, and the items linked to it (tableRef, item, item type, owner, folder, link type)
        "CREATE TABLE IF NOT EXISTS Activity (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, TicketNumber INT,"
            + " TableRef SMALLINT DEFAULT 0, ItemCode INT, OwnerUserCode INT, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS ActivityLinks (Code INT AUTO_INCREMENT PRIMARY KEY, ActivityCode INT NOT NULL, TableRef SMALLINT,"
            + " ItemCode INT, ItemType SMALLINT, OwnerUserCode INT, FolderCode INT, LinkType SMALLINT, Status SMALLINT DEFAULT 0)",
        // the users' calendar items (appointments) as the request mails name them, with the occurrences taken out of a series
        "CREATE TABLE IF NOT EXISTS CalendarItems (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, CalendarType INT DEFAULT 0,"
            + " Subject VARCHAR(1024), Location VARCHAR(1024), StartDate TIMESTAMP, EndDate TIMESTAMP, Priority SMALLINT DEFAULT 0,"
            + " BitFlags SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0, TimeZone SMALLINT DEFAULT 0, Notes VARCHAR(4096),"
            + " Category SMALLINT DEFAULT 0, Organizer VARCHAR(255), SeriesCode INT DEFAULT 0, Uid VARCHAR(255), SourceCode INT DEFAULT 0,"
            + " Deleted SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS CalendarExceptions (CalendarCode INT NOT NULL, UserCode INT NOT NULL, ExceptDate TIMESTAMP)",
        // the users' address-book contacts kept on the server (those copied from a request, and those offered in one)
        "CREATE TABLE IF NOT EXISTS AddressBookContacts (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, FirstName VARCHAR(255),"
            + " LastName VARCHAR(255), Email VARCHAR(255), SourceCode INT DEFAULT 0, Status SMALLINT DEFAULT 0)"
    };

    /** The 13 columns of HistoryTableModel.readRow: code, cmd, sender, date, subject, handle, text, -, type, flags, attachments, remote code and flags. */
    private static final String HISTORY_COLUMNS = "SELECT M.Code, M.Cmd, M.FromUserCode, M.MessageDate, M.Subject, M.Handle, D.Message,"
        + " M.ToUserCode, CAST(0 AS SMALLINT), M.BitFlags, CASE WHEN M.AttachmentsSize > 0 THEN 1 ELSE 0 END, 0, 0"
        + " FROM User_Messages M LEFT JOIN User_MessageDetails D ON D.UserMessageCode = M.Code AND D.UserCode = M.UserCode";

    /** The caller's own copies of the messages between the caller and the other user that are not deleted. */
    private static final String WITH_USER = " WHERE M.UserCode = ? AND ((M.FromUserCode = ? AND M.ToUserCode = ? AND M.StatusDeleted1 = 0)"
        + " OR (M.FromUserCode = ? AND M.ToUserCode = ? AND M.StatusDeleted2 = 0)) AND (M.Cmd IN (0, 1, 6, 7) OR M.Cmd >= 100)";

    /** The 19 columns of AppointmentRecord.fromRecordSet (12 to 16 unused there). */
    private static final String APPOINTMENT_COLUMNS = "SELECT C.Code, C.CalendarType, C.Subject, C.Location, C.StartDate, C.EndDate,"
        + " C.Priority, C.BitFlags, C.Status, C.TimeZone, C.Notes, C.Category, C.UserCode, C.Uid, 0, 0, 0, C.Organizer, C.SeriesCode"
        + " FROM CalendarItems C";

    private MailHistoryProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (0, other user, null, ascending) -> the caller's messages with that user (HistoryDialog), oldest or newest first;
        // (0, caller, addresses "a;b", ascending) -> the caller's mail from or to those addresses, as message rows
        // (MessageData.fromDbRow; ascending: the folder's user is read from the row too)
        procedures.put("GV_SelectUserMessageHistory_830", (c, caller, p) -> {
            if (p[2] != null) {
                List<Object> params = new ArrayList<>(List.of(caller, caller, caller, caller));
                StringBuilder where = new StringBuilder();
                for (String address : String.valueOf(p[2]).split(";")) {
                    where.append(where.length() > 0 ? " OR " : "").append("LOWER(M.Handle) LIKE ? OR EXISTS (SELECT 1 FROM"
                        + " User_MessageEmailRecipients R WHERE R.UserMessageCode = M.Code AND R.UserCode = M.UserCode AND R.Status < 128"
                        + " AND LOWER(R.RecipientUserName) LIKE ?)");
                    params.add("%" + address.trim().toLowerCase() + "%");
                    params.add("%" + address.trim().toLowerCase() + "%");
                }
                String columns = Procedures.messageColumns("CASE WHEN ToUserCode = ? THEN MessageFolder ELSE FromMessageFolder END",
                    "CASE WHEN ToUserCode = ? THEN CategoryLinks ELSE FromCategoryLinks END",
                    "CASE WHEN ToUserCode = ? THEN ContactLinks ELSE FromContactLinks END", "ReceivedDate");
                return Procedures.query(c, (Procedures.intValue(p[3]) != 0 ? columns.replace("RecipientName, BitFlags3",
                    "RecipientName, UserCode, BitFlags3") : columns) + " M WHERE M.UserCode = ? AND M.StatusDeleted1 = 0 AND M.StatusDeleted2 = 0"
                    + " AND (M.Cmd IN (0, 1, 6, 7) OR M.Cmd >= 100) AND (" + where + ") ORDER BY M.MessageDate"
                    + (Procedures.intValue(p[3]) != 0 ? "" : " DESC"), params.toArray());
            }
            int other = Procedures.intValue(p[1]);
            return Procedures.query(c, HISTORY_COLUMNS + WITH_USER + " ORDER BY M.MessageDate" + (Procedures.intValue(p[3]) != 0 ? "" : " DESC"),
                caller, caller, other, other, caller);
        });

        // (encrypted, LIKE pattern, full text, folder's user, other user, terms) -> the codes of the caller's messages with the other
        // user whose subject, sender or text match; the stand-in keeps no encrypted texts, so an encrypted search finds none
        procedures.put("GV_SearchUserMessageHistory_830", (c, caller, p) -> {
            if (Procedures.intValue(p[3]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            if (Procedures.intValue(p[0]) != 0) {
                return new Procedures.Result();
            }
            int other = Procedures.intValue(p[4]);
            return Procedures.query(c, "SELECT M.Code FROM User_Messages M LEFT JOIN User_MessageDetails D ON D.UserMessageCode = M.Code"
                    + " AND D.UserCode = M.UserCode" + WITH_USER
                    + " AND (LOWER(M.Subject) LIKE LOWER(?) OR LOWER(M.Handle) LIKE LOWER(?) OR LOWER(D.Message) LIKE LOWER(?))",
                caller, caller, other, other, caller, p[1], p[1], p[1]);
        });

        // (0, activity, link type) -> the items linked to a ticket of the caller: link, tableRef, item, item type, owner, folder
        procedures.put("GV_SelectTicketLinks_790", (c, caller, p) -> Procedures.query(c,
            "SELECT L.Code, L.TableRef, L.ItemCode, L.ItemType, L.OwnerUserCode, L.FolderCode FROM ActivityLinks L"
                + " INNER JOIN Activity A ON L.ActivityCode = A.Code WHERE A.Code = ? AND A.UserCode = ? AND L.LinkType = ?"
                + " AND L.Status < 128 AND A.Status < 128 ORDER BY L.Code",
            p[1], caller, p[2]));

        // (100 a message, message code, folder, account, 0, link header "code:name;...", names, user): the address-book contacts
        // linked to the caller's copy of a message, kept where the folder lists read them back as its header (ContactLinks for a
        // received copy, FromContactLinks for a sent one)
        procedures.put("GV_UpdateContactLinks", (c, caller, p) -> {
            if (Procedures.intValue(p[7]) != caller || Procedures.intValue(p[0]) != 100) {
                return Procedures.status(Procedures.DENIED);
            }
            return Procedures.status(ServerDatabase.update(c, "UPDATE User_Messages SET ContactLinks = CASE WHEN ToUserCode = ? THEN ?"
                + " ELSE ContactLinks END, FromContactLinks = CASE WHEN ToUserCode = ? THEN FromContactLinks ELSE ? END"
                + " WHERE Code = ? AND UserCode = ?", caller, p[5], caller, p[5], p[1], caller) > 0 ? Procedures.OK : Procedures.FAILED);
        });

        // (mode 0, item, tableRef, message code, owner) -> the ticket of one of the caller's items: activity code, ticket number
        procedures.put("GV_SelectActivityReference", (c, caller, p) -> Procedures.intValue(p[4]) != caller ? Procedures.status(Procedures.DENIED)
            : Procedures.query(c, "SELECT Code, TicketNumber FROM Activity WHERE UserCode = ? AND TableRef = ? AND ItemCode = ? AND Status < 128",
                caller, p[2], p[1]));

        // (0 contact / 1 appointment, invitation codes "1,2", message code, status 16 approved / 32 declined, folder's user): marks the
        // caller's request mail and the invitations to the caller it answers (the sender's still open ones when no codes are given)
        procedures.put("GV_ApproveDeclineMessageRequest_380", (c, caller, p) -> {
            int sender = ServerDatabase.firstInt(c, "SELECT FromUserCode FROM User_Messages WHERE Code = ? AND UserCode = ? AND ToUserCode = ?"
                + " AND Cmd >= 100", p[2], caller, caller);
            if (Procedures.intValue(p[4]) != caller || sender == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            // the mail's status flags (BitFlags2, read as MessageData.statusFlags: 0x10 approved, 0x20 declined)
            ServerDatabase.update(c, "UPDATE User_Messages SET BitFlags2 = BITOR(BitFlags2, ?), LastModifiedDate = CURRENT_TIMESTAMP"
                + " WHERE Code = ? AND UserCode = ?", p[3], p[2], caller);
            List<Object> params = new ArrayList<>();
            params.add(p[3]);
            params.add(caller);
            params.add(sender);
            String codes = p[1] == null || p[1].toString().isEmpty() ? " AND Status = 0" : " AND Code IN (" + Procedures.codeList(p[1], params) + ")";
            params.add(Procedures.intValue(p[0]) == 0 ? 100 : 101);
            ServerDatabase.update(c, "UPDATE Invitation SET Status = ? WHERE RecipientUserCode = ? AND UserCode = ?" + codes
                + " AND (RequestType = 100) = (CAST(? AS INT) = 100)", params.toArray());
            return Procedures.status(Procedures.OK);
        });

        // (0 / 1 for a "V1." request, record codes "1,2", message code, folder's user) -> the names of the address-book contacts that
        // the sender of the caller's request mail offers the caller (invitations of request 100, answered or not: an answered
        // request still lists them above "This request was approved/declined")
        procedures.put("GV_SelectABContactRequest_380", (c, caller, p) -> {
            int sender = senderOfRequest(c, caller, p[2], p[3]);
            if (sender == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            List<Object> params = new ArrayList<>();
            params.add(sender);
            params.add(caller);
            String codes = Procedures.codeList(p[1], params);
            // each contact once, though the sender may have offered it in several requests
            return Procedures.query(c, "SELECT MIN(COALESCE(B.FirstName, '')), MIN(COALESCE(B.LastName, I.EmailAddress)) FROM Invitation I"
                + " LEFT JOIN AddressBookContacts B ON B.Code = I.TableRefCode AND B.UserCode = I.UserCode WHERE I.UserCode = ?"
                + " AND I.RecipientUserCode = ? AND I.TableRef = 0 AND I.RequestType = 100 AND I.Status < 128 AND I.TableRefCode IN (" + codes + ")"
                + " GROUP BY I.TableRefCode ORDER BY MIN(I.Code)", params.toArray());
        });

        // (1, message code, record code, folder's user, -1): copies a contact the sender offered in the caller's request mail into the
        // caller's address book
        procedures.put("GV_CopyAddressBookContact_301", (c, caller, p) -> {
            int sender = senderOfRequest(c, caller, p[1], p[3]);
            if (sender == 0 || ServerDatabase.firstInt(c, "SELECT Code FROM Invitation WHERE UserCode = ? AND RecipientUserCode = ? AND TableRef = 0"
                    + " AND RequestType = 100 AND TableRefCode = ?", sender, caller, p[2]) == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            Procedures.Result r = new Procedures.Result();
            r.key = ServerDatabase.insert(c, "INSERT INTO AddressBookContacts (UserCode, FirstName, LastName, Email, SourceCode)"
                + " SELECT ?, FirstName, LastName, Email, Code FROM AddressBookContacts WHERE Code = ? AND UserCode = ?", caller, p[2], sender);
            return r;
        });

        // (mode: 100 the caller's item of a UID; 0 the items of the invitation codes; 1 those of the mail's sender the mail invites to,
        // codes or UID, message code, folder's user) -> the appointments with the columns of AppointmentRecord.fromRecordSet
        procedures.put("GV_SelectAppointmentRequest_550", (c, caller, p) -> {
            if (Procedures.intValue(p[3]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            int mode = Procedures.intValue(p[0]);
            if (mode == 100) {
                return Procedures.query(c, APPOINTMENT_COLUMNS + " WHERE C.UserCode = ? AND C.Uid = ? AND C.Deleted = 0", caller, p[1]);
            }
            int sender = senderOfRequest(c, caller, p[2], p[3]);
            List<Object> params = new ArrayList<>();
            params.add(sender);
            params.add(caller);
            String codes = mode == 0 ? " AND I.Code IN (" + Procedures.codeList(p[1], params) + ")" : "";
            return Procedures.query(c, APPOINTMENT_COLUMNS + " INNER JOIN Invitation I ON I.TableRefCode = C.Code AND I.UserCode = C.UserCode"
                + " WHERE I.UserCode = ? AND I.RecipientUserCode = ? AND I.TableRef = 1 AND C.Deleted = 0" + codes + " ORDER BY C.Code",
                params.toArray());
        });

        // (appointment, calendar type) -> its invitees (calendar.CalendarDataBuilder): user, address, answer (0 open, 1 accepted, 2 declined:
        // the Status 16/32 GV_ApproveDeclineMessageRequest_380 keeps, over 16); for its organizer or an invitee
        procedures.put("GV_SelectAppointmentInvitees", (c, caller, p) -> Procedures.query(c, "SELECT I.RecipientUserCode,"
            + " COALESCE(I.EmailAddress, ''), I.Status / 16 FROM Invitation I INNER JOIN CalendarItems C ON C.Code = I.TableRefCode AND"
            + " C.UserCode = I.UserCode WHERE I.TableRef = 1 AND C.Code = ? AND C.CalendarType = ? AND (C.UserCode = ? OR EXISTS (SELECT 1"
            + " FROM Invitation J WHERE J.TableRef = 1 AND J.TableRefCode = C.Code AND J.RecipientUserCode = ?)) ORDER BY I.Code",
            p[0], p[1], caller, caller));

        // (0 copy / 1 update, message code, item, calendar type, folder's user, ...): puts the appointment the caller's request mail
        // invites to into the caller's calendar (an update rewrites the copy made before)
        procedures.put("GV_CopyCalendar_550", (c, caller, p) -> {
            int sender = senderOfRequest(c, caller, p[1], p[4]);
            if (sender == 0 || ServerDatabase.firstInt(c, "SELECT Code FROM Invitation WHERE UserCode = ? AND RecipientUserCode = ? AND TableRef = 1"
                    + " AND TableRefCode = ?", sender, caller, p[2]) == 0) {
                return Procedures.status(Procedures.DENIED);
            }
            if (Procedures.intValue(p[0]) == 1) {
                ServerDatabase.update(c, "DELETE FROM CalendarItems WHERE UserCode = ? AND SourceCode = ?", caller, p[2]);
            }
            Procedures.Result r = new Procedures.Result();
            r.key = ServerDatabase.insert(c, "INSERT INTO CalendarItems (UserCode, CalendarType, Subject, Location, StartDate, EndDate, Priority,"
                + " BitFlags, Status, TimeZone, Notes, Category, Organizer, SeriesCode, Uid, SourceCode) SELECT ?, ?, Subject, Location, StartDate,"
                + " EndDate, Priority, BitFlags, Status, TimeZone, Notes, Category, Organizer, SeriesCode, Uid, Code FROM CalendarItems"
                + " WHERE Code = ? AND UserCode = ?", caller, p[3], p[2], sender);
            return r;
        });

        // (1 / 6 take one occurrence out, 5 delete, item (the caller's, or the organizer's it was copied from), user, date)
        procedures.put("GV_DeleteUndeleteCalendar_740", (c, caller, p) -> {
            int mode = Procedures.intValue(p[0]);
            int item = ServerDatabase.firstInt(c, "SELECT Code FROM CalendarItems WHERE UserCode = ? AND (Code = ? OR SourceCode = ?) AND Deleted = 0",
                caller, p[1], p[1]);
            if (item == 0) {
                return Procedures.status(Procedures.FAILED);
            }
            if (mode == 5) {
                ServerDatabase.update(c, "UPDATE CalendarItems SET Deleted = 1 WHERE Code = ?", item);
            } else if (p[3] != null) {
                ServerDatabase.update(c, "INSERT INTO CalendarExceptions (CalendarCode, UserCode, ExceptDate) VALUES (?, ?, ?)", item, caller, p[3]);
            }
            return Procedures.status(Procedures.OK);
        });
    }

    /** The sender of the caller's request mail (a copy the caller received, cmd 100 and up), or 0. */
    private static int senderOfRequest(java.sql.Connection c, int caller, Object messageCode, Object folderUser) throws java.sql.SQLException {
        if (Procedures.intValue(folderUser) != caller) {
            return 0;
        }
        return ServerDatabase.firstInt(c, "SELECT FromUserCode FROM User_Messages WHERE Code = ? AND UserCode = ? AND ToUserCode = ? AND Cmd >= 100",
            messageCode, caller, caller);
    }
}
