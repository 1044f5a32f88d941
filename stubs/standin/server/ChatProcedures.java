/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the chat jobs (chat history).
 */
package standin.server;

import crypto.cipher.MessageCipher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.server.Procedures.DENIED;
import static standin.server.Procedures.OK;
import static standin.server.Procedures.intValue;
import static standin.server.Procedures.query;
import static standin.server.Procedures.status;

/**
 * The procedures of the chat jobs (app/chat): the chat history a chat window stores when it closes
 * (GV_UserChatLineHistory_320 with its participants, GV_Recipients_320), the lines kept for a contact
 * who is offline (GV_UserChatLineHistory_910), the history a chat tab shows (GV_SelectChatlineHistory_830)
 * and the history dialog's list, text, search and delete (MessageHistoryPanel). A history is the
 * caller's when the caller is among its participants and wrote it, or when it holds lines kept for
 * the caller while offline (Kind 1); deleting takes it off the caller's list only.
 */
final class ChatProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {
        // one stored conversation: its writer, the first history of the chat, the time, the lines
        // (sender, time, kind, text; VT between the parts, FF after each line), Kind 0 archive / 1 offline
        // lines, Flags 1 unread
        "CREATE TABLE IF NOT EXISTS User_ChatLineHistory (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " ParentCode INT DEFAULT 0, HistoryDate TIMESTAMP, History CLOB, Kind SMALLINT DEFAULT 0,"
            + " Flags SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        // the participants of a history: users by code, others (other IM networks) by protocol and handle
        "CREATE TABLE IF NOT EXISTS User_ChatLineHistoryRecipients (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " HistoryCode INT NOT NULL, UserCode INT DEFAULT 0, Protocol SMALLINT DEFAULT 0,"
            + " Handle VARCHAR(128) DEFAULT '', Status SMALLINT DEFAULT 0)"
    };

    /** The histories of the caller (its parameter ? twice: the caller's code). */
    private static final String MINE = " H.Status < 128 AND EXISTS (SELECT 1 FROM User_ChatLineHistoryRecipients M"
        + " WHERE M.HistoryCode = H.Code AND M.UserCode = ? AND M.Status < 128) AND (H.UserCode = ? OR H.Kind = 1)";

    /** The histories with a participant: by user code (parameter ? twice: mode, code) or by handle (?). */
    private static final String WITH = " EXISTS (SELECT 1 FROM User_ChatLineHistoryRecipients W WHERE W.HistoryCode = H.Code"
        + " AND ((CAST(? AS INT) = 0 AND W.UserCode = ?) OR (W.UserCode = 0 AND W.Handle = ?)))";

    private ChatProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (action 0 insert / 1 update, code, first history, time, lines, 0, 0): the history a chat window
        // stores when it closes or a participant leaves; an insert answers its code
        procedures.put("GV_UserChatLineHistory_320", (c, caller, p) -> store(c, caller, p, 0, 0));

        // (action 0 insert / 1 update / 5 read flag, code, first history, time, lines, participants "1,2", 0, 1,
        // unread): the lines sent to a contact who is offline, kept for both; 5 sets the unread flag of a
        // history the caller takes part in (ChatLinePanel.markHistoryRead)
        procedures.put("GV_UserChatLineHistory_910", (c, caller, p) -> {
            if (intValue(p[0]) == 5) {
                ServerDatabase.update(c, "UPDATE User_ChatLineHistory H SET Flags = ? WHERE Code = ? AND" + MINE,
                    intValue(p[8]) != 0 ? 1 : 0, p[1], caller, caller);
                return status(OK);
            }
            Procedures.Result r = store(c, caller, p, 1, intValue(p[8]) != 0 ? 1 : 0);
            if (intValue(p[0]) == 0 && r.key != 0) {
                addParticipants(c, r.key, p[5], ",");
            }
            return r;
        });

        // (0, history, participants "1,2", separator, protocol, handle) of type 25: the participants of a
        // history the caller wrote, users by code, or one of another network by protocol and handle
        procedures.put("GV_Recipients_320", (c, caller, p) -> {
            int history = intValue(p[2]);
            if (intValue(p[1]) != 25 || ServerDatabase.firstInt(c,
                    "SELECT Code FROM User_ChatLineHistory WHERE Code = ? AND UserCode = ?", history, caller) == 0) {
                return status(DENIED);
            }
            String codes = p[3] == null ? "" : p[3].toString();
            if (!codes.isEmpty()) {
                addParticipants(c, history, codes, String.valueOf(p[4]));
            } else {
                ServerDatabase.update(c, "INSERT INTO User_ChatLineHistoryRecipients (HistoryCode, Protocol, Handle) VALUES (?, ?, ?)",
                    history, intValue(p[5]), p[6]);
            }
            return status(OK);
        });

        // (0, from, to, contact) -> the caller's histories with the contact in the time: code, time, lines,
        // writer, flags (HistoryLoader)
        procedures.put("GV_SelectChatlineHistory_830", (c, caller, p) -> query(c,
            "SELECT H.Code, H.HistoryDate, H.History, H.UserCode, H.Flags FROM User_ChatLineHistory H WHERE" + MINE
                + " AND H.HistoryDate >= ? AND H.HistoryDate < ? AND" + WITH + " ORDER BY H.HistoryDate",
            caller, caller, p[1], p[2], 0, p[3], null));

        // (0 by user code / 1 by address, user code, address) -> the caller's histories with that user: code, time
        procedures.put("GV_SelectChatlineHistory_320", (c, caller, p) -> query(c,
            "SELECT H.Code, H.HistoryDate FROM User_ChatLineHistory H WHERE" + MINE + " AND" + WITH + " ORDER BY H.HistoryDate DESC",
            caller, caller, intValue(p[0]), p[1], p[2]));

        // (code) -> the lines of one of the caller's histories
        procedures.put("GV_SelectChatlineHistoryDetail_320", (c, caller, p) -> query(c,
            "SELECT H.History FROM User_ChatLineHistory H WHERE H.Code = ? AND" + MINE, p[0], caller, caller));

        // (0 text pattern / 1 sealed lines, 1 by address / 0 by user code, text, user code, address) -> the codes of the
        // caller's histories with that user whose lines hold the text; 1 looks in the lines sealed with the sender's key
        procedures.put("GV_SearchChatlineHistory_420", (c, caller, p) -> {
            String sql = "SELECT H.Code, H.History FROM User_ChatLineHistory H WHERE" + MINE + " AND" + WITH;
            if (intValue(p[0]) == 0) {
                return query(c, "SELECT Code FROM (" + sql + ") WHERE LOWER(History) LIKE LOWER(?)",
                    caller, caller, intValue(p[1]), p[3], p[4], p[2]);
            }
            Procedures.Result found = new Procedures.Result();
            String text = p[2] == null ? "" : p[2].toString().toLowerCase();
            for (Object[] row : query(c, sql, caller, caller, intValue(p[1]), p[3], p[4]).rows) {
                if (sealedLinesHold(row[1] == null ? "" : row[1].toString(), text)) {
                    found.rows.add(new Object[] {row[0]});
                }
            }
            return found;
        });

        // (0, codes "1,2", separator): takes the histories off the caller's list
        procedures.put("GV_DeleteChatlineHistory_320", (c, caller, p) -> {
            List<Object> params = new ArrayList<>();
            params.add(caller);
            String codes = Procedures.codeList(p[1] == null ? "" : p[1].toString().replace(String.valueOf(p[2]), ","), params);
            ServerDatabase.update(c, "UPDATE User_ChatLineHistoryRecipients SET Status = 128 WHERE UserCode = ? AND HistoryCode IN ("
                + codes + ")", params.toArray());
            return status(OK);
        });
    }

    /** Inserts (action 0) or updates (1, the caller's own) a history of the kind; an insert answers its code. */
    private static Procedures.Result store(Connection c, int caller, Object[] p, int kind, int flags) throws SQLException {
        Procedures.Result r = new Procedures.Result();
        if (intValue(p[0]) == 0) {
            r.key = ServerDatabase.insert(c, "INSERT INTO User_ChatLineHistory (UserCode, ParentCode, HistoryDate, History, Kind, Flags)"
                + " VALUES (?, ?, ?, ?, ?, ?)", caller, intValue(p[2]), p[3], p[4], kind, flags);
        } else if (intValue(p[0]) != 1 || ServerDatabase.update(c,
                "UPDATE User_ChatLineHistory SET History = ?, HistoryDate = ?, Flags = ? WHERE Code = ? AND UserCode = ?",
                p[4], p[3], flags, p[1], caller) == 0) {
            return status(DENIED);
        }
        return r;
    }

    /** Adds the users of the list (codes with the separator between them) to the history's participants. */
    private static void addParticipants(Connection c, int history, Object codes, String separator) throws SQLException {
        for (String code : codes.toString().split(java.util.regex.Pattern.quote(separator))) {
            int user = ServerDatabase.firstInt(c, "SELECT Code FROM Users WHERE Code = ?", Integer.parseInt(code.trim()));
            if (user != 0) {
                ServerDatabase.update(c, "INSERT INTO User_ChatLineHistoryRecipients (HistoryCode, UserCode) VALUES (?, ?)", history, user);
            }
        }
    }

    /** Whether a line of the history that is sealed (kind bit 0x200, with the sender's key) holds the text. */
    private static boolean sealedLinesHold(String history, String text) {
        for (String line : history.split("\f")) {
            String[] parts = line.split("\u000b", -1);
            if (parts.length < 4 || (Integer.parseInt(parts[2], 16) & 0x200) == 0) {
                continue;
            }
            int sender = (Integer.parseInt(parts[2], 16) & 0x4) > 0 ? Integer.parseInt(parts[0], 16) : 0;
            if (MessageCipher.decrypt(parts[3], sender, 0, 128).toLowerCase().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
