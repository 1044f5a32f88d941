/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The mail commands the client sends
 * to the server's service user 309370: the change notices of a user's folders (150).
 */
package standin.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import messenger.protocol.ChannelRequest;

/**
 * The mail commands of the stand-in. A change notice (150, app/messenger/ui/MessageUpdateBatcher: "V2", kind,
 * "codes\tfrom folder\tto folder\tflags\tadded\tremoved", folder owner) goes to every session of the folder's owner
 * and of the users its owner let see the inbox (not the session that sent it), with the time of the change as a fifth field.
 */
final class MailCommands {

    /** The server's service user the mail commands go to. */
    static final int SERVICE = 309370;
    static final int CHANGE_NOTICE = 150;

    /** How a reply reaches a user's sessions; false when none is signed in. */
    interface Sender {
        boolean send(int user, ChannelRequest request, String text);
    }

    private final ServerDatabase database;

    MailCommands(ServerDatabase database) {
        this.database = database;
    }

    /** Does the work of a mail command from the caller; false when the request is none. */
    boolean handle(int caller, String handle, ChannelRequest request, String text, Sender sender) {
        if (request.destUserId != SERVICE || request.cmd != CHANGE_NOTICE) {
            return false;
        }
        String[] parts = text == null ? new String[0] : text.split("\r");
        if (parts.length < 4) {
            return true;
        }
        int owner;
        try {
            owner = Integer.parseInt(parts[3].trim());
        } catch (NumberFormatException e) {
            return true;
        }
        List<Integer> users = new ArrayList<>();
        users.add(owner);
        try (Connection c = database.open();
             var p = ServerDatabase.prepare(c, "SELECT ContactUserCode FROM User_ChatContactPermissions WHERE UserCode = ?"
                 + " AND ContactInboxModuleAccess > 0", owner);
             var r = p.executeQuery()) {
            if (owner != caller && !canSee(c, caller, owner)) {
                return true;
            }
            while (r.next()) {
                users.add(r.getInt(1));
            }
        } catch (SQLException e) {
            System.err.println("stand-in: change notice failed: " + e);
            return true;
        }
        String notice = parts[0] + "\r" + parts[1] + "\r" + parts[2] + "\r" + owner + "\r" + System.currentTimeMillis() + "\r";
        for (int user : users) {
            sender.send(user, new ChannelRequest("", handle, caller, user, CHANGE_NOTICE), notice);
        }
        return true;
    }

    /** Whether the owner let the user see its inbox. */
    static boolean canSee(Connection c, int user, int owner) throws SQLException {
        return ServerDatabase.firstInt(c, "SELECT COUNT(*) FROM User_ChatContactPermissions WHERE UserCode = ? AND ContactUserCode = ?"
            + " AND ContactInboxModuleAccess > 0", owner, user) > 0;
    }
}
