// Carries out follow-up requests (fetch.FetchRequest) on the FollowUp table of the local message
// database and the follow-up columns of User_Messages. Mode 1 stores the request (a flag or a date
// writes the row, neither deletes it); any other mode reads the stored follow-up into the request.
// Online, mode 1 stores it on the server first (GV_UpdateFollowUp, a name inferred: no first-commit
// line names the procedure); a follow-up the server refuses is not stored.
package fetch.service;

import com.uvc.database.LocalDatabaseManagerInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import fetch.FetchRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public final class MessageFetcher {

    private MessageFetcher() {
    }

    /**
     * Runs the request in mode; listener is not used. Returns the number of rows written (mode 1)
     * or 1 when a stored follow-up was read; 0 when nothing was done. Sets the request's state.
     */
    public static int fetch(GlobalPoolInterface pool, int mode, FetchRequest request, Object listener) {
        if (pool == null || request == null) {
            return 0;
        }
        LocalDatabaseManagerInterface db = pool.getLocalDatabaseManager();
        if (db == null) {
            return 0;
        }
        Connection connection = db.getPooledConnection(null, "MessageFetcher.fetch");
        if (connection == null) {
            return 0;
        }
        boolean ok = false;
        try {
            if (mode == 1 && !pool.isWorkingOffline() && !storeOnServer(pool, request)) {
                ok = true;
                return 0;
            }
            int done = mode == 1 ? store(connection, request) : read(connection, request);
            ok = true;
            return done;
        } catch (SQLException e) {
            UVCLogger.log(e, "Follow-up of item " + request.getItemCode() + " failed", false);
            return 0;
        } finally {
            db.releaseConnection(connection, ok);
        }
    }

    /**
     * A task that runs the request in mode (see fetch) and leaves what fetch returned as the
     * request's result; it is set as the request's handler and run by AppContext.queueFetch.
     */
    public static Runnable create(GlobalPoolInterface pool, int mode, FetchRequest request, Object listener) {
        return () -> request.setResult(fetch(pool, mode, request, listener));
    }

    /** The follow-up on the server: (table ref, item code, flag, due date, note, owner); true when taken. */
    private static boolean storeOnServer(GlobalPoolInterface pool, FetchRequest request) {
        RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UpdateFollowUp", 6, null);
        try {
            proc.setParamValue(0, (short) request.getTableRef());
            proc.setParamValue(1, request.getItemCode());
            proc.setParamValue(2, (short) request.getIndex());
            if (request.getDate() == null) {
                proc.setParamNullValue(3, Types.TIMESTAMP);
            } else {
                proc.setParamValue(3, request.getDate(), false);
            }
            proc.setParamValue(4, request.getNote() == null ? "" : request.getNote());
            proc.setParamValue(5, request.getUserCode());
            return proc.executeQuery(true) == 0;
        } finally {
            proc.close();
        }
    }

    private static int store(Connection connection, FetchRequest request) throws SQLException {
        boolean keep = request.getIndex() != 0 || request.getDate() != null;
        int done;
        if (keep) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "MERGE INTO FollowUp (UserCode, TableRef, TableRefCode, FollowUpMessage, FollowUpDate) "
                            + "KEY (UserCode, TableRef, TableRefCode) VALUES (?, ?, ?, ?, ?)")) {
                ps.setInt(1, request.getUserCode());
                ps.setInt(2, request.getTableRef());
                ps.setInt(3, request.getItemCode());
                ps.setString(4, request.getNote());
                setDate(ps, 5, request);
                done = ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM FollowUp WHERE UserCode = ? AND TableRef = ? AND TableRefCode = ?")) {
                ps.setInt(1, request.getUserCode());
                ps.setInt(2, request.getTableRef());
                ps.setInt(3, request.getItemCode());
                ps.executeUpdate();
            }
            done = 1;
        }
        if (request.getTableRef() == 100) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE User_Messages SET FollowUpFlag = ?, FollowUpDate = ? WHERE Code = ? AND UserCode = ?")) {
                ps.setInt(1, request.getIndex());
                setDate(ps, 2, request);
                ps.setInt(3, request.getItemCode());
                ps.setInt(4, request.getUserCode());
                done = Math.max(done, ps.executeUpdate());
            }
        }
        request.setState(keep ? 1 : 0);
        return done;
    }

    private static int read(Connection connection, FetchRequest request) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT FollowUpMessage, FollowUpDate FROM FollowUp WHERE UserCode = ? AND TableRef = ? AND TableRefCode = ?")) {
            ps.setInt(1, request.getUserCode());
            ps.setInt(2, request.getTableRef());
            ps.setInt(3, request.getItemCode());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    request.setState(0);
                    return 0;
                }
                request.setNote(rs.getString(1));
                Timestamp due = rs.getTimestamp(2);
                request.setDate(due == null ? null : new java.util.Date(due.getTime()));
                request.setState(1);
                return 1;
            }
        }
    }

    private static void setDate(PreparedStatement ps, int index, FetchRequest request) throws SQLException {
        if (request.getDate() == null) {
            ps.setNull(index, Types.TIMESTAMP);
        } else {
            ps.setTimestamp(index, new Timestamp(request.getDate().getTime()));
        }
    }
}
