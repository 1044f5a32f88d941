package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Bookkeeping of the cached tables in the local database: per user and table whether the cached rows
 * are out of date (dirty) or wait for a full reload (slow sync), in LocalTableStatus; per table the
 * next local identity (negative codes for rows written offline) and the time of the last offline
 * change, in LocalTableInfo. A table that has no status row yet was never loaded and counts as dirty.
 */
public class LocalTableManager {

    private final LocalDatabaseManagerInterface database;

    LocalTableManager(LocalDatabaseManagerInterface database) {
        this.database = database;
    }

    /** Marks the tables dirty for userCode, or for every user when userCode is 0; null names are skipped. */
    public void setTablesDirty(int userCode, String[] tableNames) {
        Connection connection = database.getPooledConnection(null, "TableManager.setTablesDirty");
        if (connection == null) {
            return;
        }
        boolean ok = true;
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE LocalTableStatus SET Dirty = TRUE WHERE TableName = ? AND (? = 0 OR UserCode = ?)");
             PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO LocalTableStatus (UserCode, TableName, Dirty, SlowSync) VALUES (?, ?, TRUE, FALSE)")) {
            for (String tableName : tableNames) {
                if (tableName == null) {
                    continue;
                }
                update.setString(1, tableName);
                update.setInt(2, userCode);
                update.setInt(3, userCode);
                if (update.executeUpdate() == 0 && userCode != 0) {
                    insert.setInt(1, userCode);
                    insert.setString(2, tableName);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            ok = false;
        }
        database.releaseConnection(connection, ok);
    }

    /**
     * True when the cached rows of tableName for userCode are out of date. A table never loaded counts
     * as dirty unless onlyMarked is set, then only an explicit mark counts.
     */
    public boolean isTableDirty(int userCode, String tableName, boolean onlyMarked) {
        Connection connection = database.getPooledConnection(null, "TableManager.isTableDirty");
        if (connection == null) {
            return true;
        }
        boolean dirty = !onlyMarked;
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT Dirty FROM LocalTableStatus WHERE UserCode = ? AND TableName = ?")) {
            query.setInt(1, userCode);
            query.setString(2, tableName);
            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    dirty = rs.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            dirty = true;
        }
        database.releaseConnection(connection, true);
        return dirty;
    }

    /** The next code for a row written locally into tableName (-1, -2, ...), 0 when it failed. */
    public synchronized int getNextLocalIdentity(String tableName) {
        Connection connection = database.getPooledConnection(null, "TableManager.getNextLocalIdentity");
        if (connection == null) {
            return 0;
        }
        int code = 0;
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT NextLocalCode FROM LocalTableInfo WHERE TableName = ? FOR UPDATE")) {
            query.setString(1, tableName);
            try (ResultSet rs = query.executeQuery()) {
                code = rs.next() ? rs.getInt(1) : -1;
            }
            try (PreparedStatement update = connection.prepareStatement(
                    "MERGE INTO LocalTableInfo (TableName, NextLocalCode) KEY (TableName) VALUES (?, ?)")) {
                update.setString(1, tableName);
                update.setInt(2, code - 1);
                update.executeUpdate();
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            code = 0;
        }
        database.releaseConnection(connection, code != 0);
        return code;
    }

    /** Records date as the time of the latest local (offline) change of tableName. */
    public void updateLocalLastModifiedDate(String tableName, Date date) {
        Connection connection = database.getPooledConnection(null, "TableManager.updateLocalLastModifiedDate");
        if (connection == null) {
            return;
        }
        boolean ok = true;
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE LocalTableInfo SET localLastModifiedDate = ? WHERE TableName = ?");
             PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO LocalTableInfo (TableName, NextLocalCode, localLastModifiedDate) VALUES (?, -1, ?)")) {
            update.setTimestamp(1, new Timestamp(date.getTime()));
            update.setString(2, tableName);
            if (update.executeUpdate() == 0) {
                insert.setString(1, tableName);
                insert.setTimestamp(2, new Timestamp(date.getTime()));
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            ok = false;
        }
        database.releaseConnection(connection, ok);
    }

    /** True when the cacheable tables of userCode need a full reload: never loaded, or marked for it. */
    public boolean isMarkedForSlowSync(int userCode, boolean cacheable) {
        if (!cacheable) {
            return false;
        }
        return count("SELECT COUNT(*), SUM(CASE WHEN SlowSync THEN 1 ELSE 0 END) FROM LocalTableStatus WHERE UserCode = ?",
                userCode, true);
    }

    /** True while a full reload of some user's tables is under way. */
    public boolean isSlowSyncActive() {
        return count("SELECT COUNT(*), COUNT(*) FROM LocalTableStatus WHERE SlowSync", 0, false);
    }

    /** Starts (active true) or ends a full reload of the tables of userCode. */
    public void setSlowSync(int userCode, String[] tableNames, boolean active) {
        Connection connection = database.getPooledConnection(null, "TableManager.setSlowSync");
        if (connection == null) {
            return;
        }
        boolean ok = true;
        try (PreparedStatement merge = connection.prepareStatement(
                "MERGE INTO LocalTableStatus (UserCode, TableName, Dirty, SlowSync) KEY (UserCode, TableName) VALUES (?, ?, TRUE, ?)")) {
            for (String tableName : tableNames) {
                merge.setInt(1, userCode);
                merge.setString(2, tableName);
                merge.setBoolean(3, active);
                merge.executeUpdate();
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            ok = false;
        }
        database.releaseConnection(connection, ok);
    }

    // runs a query giving (rows, marked rows), with code for its '?' if it has one:
    // true when marked > 0, or when rows == 0 and emptyMeansTrue
    private boolean count(String sql, int code, boolean emptyMeansTrue) {
        Connection connection = database.getPooledConnection(null, "TableManager.count");
        if (connection == null) {
            return false;
        }
        boolean result = false;
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            if (sql.indexOf('?') >= 0) {
                query.setInt(1, code);
            }
            try (ResultSet rs = query.executeQuery()) {
                rs.next();
                result = rs.getInt(2) > 0 || (emptyMeansTrue && rs.getInt(1) == 0);
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
        }
        database.releaseConnection(connection, true);
        return result;
    }
}
