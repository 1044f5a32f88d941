package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bookkeeping of the cached tables in the local database: per user and table whether the cached rows
 * are out of date (dirty) or wait for a full reload (slow sync), in LocalTableStatus; per table the
 * next local identity (negative codes for rows written offline) and the time of the last offline
 * change, in LocalTableInfo. A table that has no status row yet was never loaded and counts as dirty.
 * A table is marked current (setTableCurrent), then loaded with the user's rows from the server (replaceRows).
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

    /** The columns of tableName the server keeps too: all but the local-only ones (local...); null when it failed. */
    public String[] getServerColumns(String tableName) {
        Connection connection = database.getPooledConnection(null, "TableManager.getServerColumns");
        if (connection == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getColumns(null, "PUBLIC", tableName.toUpperCase(), null)) {
            while (rs.next()) {
                if (!rs.getString("COLUMN_NAME").startsWith("LOCAL")) {
                    names.add(rs.getString("COLUMN_NAME"));
                }
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            names.clear();
        }
        database.releaseConnection(connection, true);
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /**
     * Puts the server's rows (the columns named, in that order) in place of the rows of userCode in tableName. A row of the same key is updated (its local-only
     * columns stay), a row the server no longer has is deleted, except one keyed by a local identity (a negative code):
     * it was written offline. False when it failed (nothing changed).
     */
    public boolean replaceRows(int userCode, String tableName, String[] columns, ResultSetInterface rows) {
        Connection connection = database.getPooledConnection(null, "TableManager.replaceRows");
        if (connection == null) {
            return false;
        }
        boolean ok = true;
        try (Statement statement = connection.createStatement()) {
            List<String> keys = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, "PUBLIC", tableName.toUpperCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            int[] types = new int[columns.length];
            try (ResultSet rs = statement.executeQuery("SELECT " + String.join(", ", columns) + " FROM " + tableName + " WHERE 1 = 0")) {
                for (int i = 0; i < types.length; i++) {
                    types[i] = rs.getMetaData().getColumnType(i + 1);
                }
            }
            Set<String> loaded = new HashSet<>();
            try (PreparedStatement merge = connection.prepareStatement("MERGE INTO " + tableName + " (" + String.join(", ", columns)
                    + ") KEY (" + String.join(", ", keys) + ") VALUES (?" + ", ?".repeat(columns.length - 1) + ")")) {
                while (rows.moveNext()) {
                    StringBuilder key = new StringBuilder();
                    for (int i = 0; i < columns.length; i++) {
                        if (rows.isFieldNull(i)) {
                            merge.setNull(i + 1, types[i]);
                        } else if (types[i] == Types.INTEGER || types[i] == Types.SMALLINT || types[i] == Types.TINYINT) {
                            merge.setInt(i + 1, rows.getLong(i));
                        } else if (types[i] == Types.BOOLEAN) {
                            merge.setBoolean(i + 1, rows.getBoolean(i));
                        } else if (types[i] == Types.TIMESTAMP || types[i] == Types.DATE) {
                            merge.setTimestamp(i + 1, new Timestamp(rows.getDate(i).getTime()));
                        } else if (types[i] == Types.BLOB || types[i] == Types.VARBINARY) {
                            merge.setBytes(i + 1, rows.getBlob(i));
                        } else {
                            merge.setString(i + 1, rows.getString(i));
                        }
                        if (keys.contains(columns[i])) {
                            key.append(rows.getString(i)).append(',');
                        }
                    }
                    merge.executeUpdate();
                    loaded.add(key.toString());
                }
            }
            try (PreparedStatement query = connection.prepareStatement("SELECT " + String.join(", ", keys) + " FROM " + tableName
                    + " WHERE UserCode = ? AND " + String.join(" >= 0 AND ", keys) + " >= 0");
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM " + tableName + " WHERE "
                    + String.join(" = ? AND ", keys) + " = ?")) {
                query.setInt(1, userCode);
                try (ResultSet rs = query.executeQuery()) {
                    while (rs.next()) {
                        StringBuilder key = new StringBuilder();
                        for (String column : columns) {
                            if (keys.contains(column)) {
                                key.append(rs.getString(column)).append(',');
                            }
                        }
                        if (!loaded.contains(key.toString())) {
                            for (int i = 0; i < keys.size(); i++) {
                                delete.setObject(i + 1, rs.getObject(i + 1));
                            }
                            delete.executeUpdate();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, "local database: loading " + tableName, false);
            ok = false;
        }
        database.releaseConnection(connection, ok);
        return ok;
    }

    /**
     * Marks tableName current (not dirty, no full reload pending) for userCode, before its rows are read from the
     * server: a write meanwhile marks it dirty again.
     */
    public void setTableCurrent(int userCode, String tableName) {
        Connection connection = database.getPooledConnection(null, "TableManager.setTableCurrent");
        if (connection == null) {
            return;
        }
        boolean ok = true;
        try (PreparedStatement status = connection.prepareStatement(
                "MERGE INTO LocalTableStatus (UserCode, TableName, Dirty, SlowSync) KEY (UserCode, TableName) VALUES (?, ?, FALSE, FALSE)")) {
            status.setInt(1, userCode);
            status.setString(2, tableName);
            status.executeUpdate();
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
