/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the mail jobs on folders, search, views and shared mailboxes.
 */
package standin.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The procedures of the mail jobs on folders, search, views and shared mailboxes. */
final class MailFolderProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {
        // an encrypted message's body is searched by the client after decrypting it (app/mail/ops/MessageResultSet)
        "ALTER TABLE User_Messages ADD COLUMN IF NOT EXISTS StatusEncrypted SMALLINT DEFAULT 0 NOT NULL"
    };

    private MailFolderProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (userCode, module (table)) -> the caller's own folders of the module (common.groups.GroupPermissionQuery
        // .loadGroupFolders): code, owner, type, name, parent, bits, URL, IMAP path
        procedures.put("GV_SelectGroupFolders_550", (c, caller, p) -> Procedures.intValue(p[0]) != caller
            ? Procedures.status(Procedures.DENIED)
            : Procedures.query(c, "SELECT Code, UserCode, Type, Description, ParentCode, BitFlags, Url, RelativePath FROM GroupFolders"
                + " WHERE UserCode = ? AND TableRef = ? AND Status < 128 ORDER BY ParentCode, Code", caller, p[1]));

        // (text "%..%", encrypted 0/1, folder types "t,..", folder codes "c,..", userCode, other user, null) -> the caller's
        // messages of those folders whose body is like the text: the code; encrypted 1 -> the encrypted messages of the
        // folders for the client to decrypt and match: code, sender, 0, body
        procedures.put("GV_SearchUserMessages_700", (c, caller, p) -> {
            if (Procedures.intValue(p[4]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            List<Object> params = new ArrayList<>();
            params.add(caller);
            String folders = folderCondition(p[2], p[3], caller, params);
            if (Procedures.intValue(p[1]) != 0) {
                return Procedures.query(c, "SELECT M.Code, M.FromUserCode, CAST(0 AS INT), D.Message FROM User_Messages M"
                    + " INNER JOIN User_MessageDetails D ON D.UserMessageCode = M.Code AND D.UserCode = M.UserCode"
                    + " WHERE M.UserCode = ? AND M.StatusEncrypted > 0 AND (" + folders + ")", params.toArray());
            }
            params.add(p[0]);
            return Procedures.query(c, "SELECT M.Code FROM User_Messages M"
                + " INNER JOIN User_MessageDetails D ON D.UserMessageCode = M.Code AND D.UserCode = M.UserCode"
                + " WHERE M.UserCode = ? AND M.StatusEncrypted = 0 AND (" + folders + ")"
                + " AND LOWER(CAST(D.Message AS VARCHAR)) LIKE LOWER(?)", params.toArray());
        });

        // (text "%..%", body, subject, sender, userCode) -> the caller's messages of all its folders (not deleted) whose
        // body, subject or sender is like the text, or that have a recipient like it when the sender is searched: the code
        procedures.put("GV_SearchUserMessagesAllFolders_800", (c, caller, p) -> {
            if (Procedures.intValue(p[4]) != caller) {
                return Procedures.status(Procedures.DENIED);
            }
            List<String> fields = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            params.add(caller);
            params.add(caller);
            params.add(caller);
            if (Procedures.intValue(p[1]) != 0) {
                fields.add("LOWER(CAST(D.Message AS VARCHAR)) LIKE LOWER(?)");
                params.add(p[0]);
            }
            if (Procedures.intValue(p[2]) != 0) {
                fields.add("LOWER(M.Subject) LIKE LOWER(?)");
                params.add(p[0]);
            }
            if (Procedures.intValue(p[3]) != 0) {
                fields.add("LOWER(M.Handle) LIKE LOWER(?)");
                fields.add("EXISTS (SELECT 1 FROM User_MessageEmailRecipients R WHERE R.UserMessageCode = M.Code"
                    + " AND R.UserCode = M.UserCode AND R.Status < 128 AND LOWER(R.RecipientUserName) LIKE LOWER(?))");
                params.add(p[0]);
                params.add(p[0]);
            }
            if (fields.isEmpty()) {
                return Procedures.status(Procedures.OK);
            }
            return Procedures.query(c, "SELECT M.Code FROM User_Messages M"
                + " LEFT JOIN User_MessageDetails D ON D.UserMessageCode = M.Code AND D.UserCode = M.UserCode"
                + " WHERE M.UserCode = ? AND ((M.ToUserCode = ? AND M.StatusDeleted2 = 0) OR (M.FromUserCode = ? AND M.StatusDeleted1 = 0))"
                + " AND (" + String.join(" OR ", fields) + ")", params.toArray());
        });
    }

    /**
     * The condition on User_Messages M for the folders (type, code) of the caller, as GV_SelectUserMessages_800 lists them:
     * a folder of the user's own (code) holds its received and sent copies; the Inbox (type 0) the received ones, the
     * outbox, sent items, drafts and templates (1..4) the sent ones by StatusFolderType, Deleted Items (5) the deleted ones.
     */
    static String folderCondition(Object types, Object codes, int caller, List<Object> params) throws SQLException {
        String[] t = types == null ? new String[0] : types.toString().split(",");
        String[] f = codes == null ? new String[0] : codes.toString().split(",");
        if (t.length != f.length) {
            throw new SQLException("folder types and codes differ in number");
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            int type = Integer.parseInt(t[i].trim());
            int code = Integer.parseInt(f[i].trim());
            if (code != 0) {
                parts.add("(M.ToUserCode = ? AND M.MessageFolder = ? AND M.StatusDeleted2 = 0)"
                    + " OR (M.FromUserCode = ? AND M.FromMessageFolder = ? AND M.StatusDeleted1 = 0)");
                params.add(caller);
                params.add(code);
                params.add(caller);
                params.add(code);
            } else if (type == 0) {
                parts.add("(M.ToUserCode = ? AND M.MessageFolder = 0 AND M.StatusDeleted2 = 0 AND M.StatusFolderType <= 256)");
                params.add(caller);
            } else if (type == 5) {
                parts.add("(M.FromUserCode = ? AND M.StatusDeleted1 = 2) OR (M.ToUserCode = ? AND M.StatusDeleted2 = 4)");
                params.add(caller);
                params.add(caller);
            } else if (type >= 1 && type <= 4) {
                parts.add("(M.FromUserCode = ? AND M.FromMessageFolder = 0 AND M.StatusDeleted1 = 0 AND M.StatusFolderType = ?)");
                params.add(caller);
                params.add(new int[] {256, 0, 512, 768}[type - 1]);
            }
        }
        return parts.isEmpty() ? "1 = 0" : String.join(" OR ", parts);
    }
}
