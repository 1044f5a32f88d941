package data.sql;

import client.db.RefreshMode;

import com.uvc.AppContext;
import com.uvc.database.LocalTableManager;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.database.SqlResultSet;
import com.uvc.services.GlobalPoolInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

/**
 * Base of the cached queries: a query that has a local SQL form over the cache tables (loadResultSet)
 * and a server stored procedure with the same columns (getRemoteResultSet). getResultSet takes the
 * local rows when local caching is on (the local.caching setting), the rows belong to the signed-in
 * user (or the query is shared) and the tables are current or the session works offline; else it asks
 * the server. The local rows are read through this object itself.
 * The fields application, globalPool and pool all name the session; the subclasses use all three.
 */
public abstract class EncryptedResultSet extends SqlResultSet {

    public final int userCode;
    public final GlobalPoolInterface application;
    public final GlobalPoolInterface globalPool;
    public final GlobalPoolInterface pool;
    protected final String[] tableNames;
    protected final String[] procedureNames;
    private final boolean shared;

    /** Set by the subclass when a local step failed (the connection is rolled back). */
    public boolean failed;
    /** Set by the subclass when a local query failed. */
    public boolean error;
    /** Serve the local rows for another user's query too. */
    public boolean forceLocal;
    /** The most rows a local query returns, 0 for all. */
    public int recordLimit;

    private Connection connection;
    private PreparedStatement statement;
    /** One table load at a time: a query waiting for a table another query is loading finds it current. */
    private static final Object LOAD_LOCK = new Object();

    protected EncryptedResultSet(int userCode, AppContext application, boolean shared, String[] tableNames,
                                 String[] procedureNames) {
        this.userCode = userCode;
        this.application = application.getGlobalPool();
        this.globalPool = this.application;
        this.pool = this.application;
        this.shared = shared;
        this.tableNames = tableNames;
        this.procedureNames = procedureNames;
    }

    /** The rows from the local cache tables, read through this object; null when the query failed. */
    public abstract ResultSetInterface loadResultSet();

    /** The rows from the server's stored procedure; null when the call failed. */
    public abstract ResultSetInterface getRemoteResultSet();

    /** The rows, local or remote as described above (remote too when the local query gives none); the caller closes them. */
    public ResultSetInterface getResultSet() {
        ResultSetInterface rows = hasCachedResult() ? loadResultSet() : null;
        return rows != null ? rows : getRemoteResultSet();
    }

    public ResultSetInterface execute() {
        return getResultSet();
    }

    public ResultSetInterface query() {
        return getResultSet();
    }

    public ResultSetInterface runQuery() {
        return getResultSet();
    }

    /** True when local caching is on and this query's rows may come from the cache. */
    public boolean isCacheable() {
        return application.isLocalCachingEnabled()
                && (shared || forceLocal || userCode == application.getUserIDCode());
    }

    /** True when the local tables can answer this query now. */
    public boolean hasCachedResult() {
        if (!isCacheable()) {
            return false;
        }
        return application.isWorkingOffline() || refreshCache(RefreshMode.SYNC, new int[] { userCode }, false);
    }

    /**
     * Brings the cached tables of the users up to date for mode and tells whether they are current:
     * each table that is dirty for a user (never loaded, marked dirty by a write, or marked for a full
     * reload), or every table when force is set, is loaded with the user's rows from the server. A
     * table that cannot be loaded (offline, not kept per user: no UserCode column, or the server
     * refuses) stays dirty and its queries go to the server meanwhile.
     */
    public boolean refreshCache(RefreshMode mode, int[] userCodes, boolean force) {
        LocalTableManager tables = application.getLocalDatabaseManager().getTableManager();
        for (int code : userCodes) {
            for (String tableName : tableNames) {
                if (!loadTable(tables, code, tableName, force)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the rows of userCode in the local table from the server's table of that name, with the
     * same columns. No first-commit line names the procedure: it is named after this class,
     * "EncryptedResultSet_Load" (table, userCode, column names joined by ",").
     */
    private boolean loadTable(LocalTableManager tables, int code, String tableName, boolean force) {
        synchronized (LOAD_LOCK) {
            if (!force && !tables.isTableDirty(code, tableName, false)) {
                return true;
            }
            String[] columns = tables.getServerColumns(tableName);
            RemoteProcedureInterface rows = columns == null || !Arrays.asList(columns).contains("USERCODE") || application.isWorkingOffline() || application.isDisconnected()
                    ? null : application.getRemoteProcedure("EncryptedResultSet_Load", 3, null);
            if (rows == null) {
                return false;
            }
            rows.setParamValue(0, tableName);
            rows.setParamValue(1, code);
            rows.setParamValue(2, String.join(",", columns));
            // current from before the server's rows are read: a write meanwhile marks it dirty again
            tables.setTableCurrent(code, tableName);
            boolean loaded = rows.executeQuery(false) == 0 && tables.replaceRows(code, tableName, columns, rows);
            rows.close();
            if (!loaded) {
                tables.setTablesDirty(code, new String[] { tableName });
            }
            return loaded;
        }
    }

    /** Marks (active true) or ends a full reload of this query's tables for userCode. */
    public void setSlowSync(boolean active) {
        application.getLocalDatabaseManager().getTableManager().setSlowSync(userCode, tableNames, active);
    }

    /** The local connection of this query, opened on first use and released by close(). */
    protected Connection openConnection() throws SQLException {
        if (connection == null) {
            connection = application.getLocalDatabaseManager().getPooledConnection(null, toString());
            if (connection == null) {
                throw new SQLException("local database not available");
            }
        }
        return connection;
    }

    /** Prepares sql on this query's connection; close() closes it. */
    protected PreparedStatement openStatement(String sql) throws SQLException {
        if (statement != null) {
            statement.close();
        }
        statement = openConnection().prepareStatement(sql);
        return statement;
    }

    protected PreparedStatement prepare(String sql) throws SQLException {
        return openStatement(sql);
    }

    protected PreparedStatement prepareQuery(String sql) throws SQLException {
        return openStatement(sql);
    }

    /** Runs the query; its rows are then read through this object. */
    protected void bindStatement(PreparedStatement query) throws SQLException {
        if (recordLimit > 0) {
            query.setMaxRows(recordLimit);
        }
        resultSet = query.executeQuery();
    }

    protected void openResultSet(PreparedStatement query) throws SQLException {
        bindStatement(query);
    }

    protected void executeStatement(PreparedStatement query) throws SQLException {
        bindStatement(query);
    }

    /** Closes the rows and the statement and gives the connection back (rolled back if failed). */
    @Override
    public void close() {
        super.close();
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // closing anyway
            }
            statement = null;
        }
        if (connection != null) {
            application.getLocalDatabaseManager().releaseConnection(connection, !failed && !error);
            connection = null;
        }
    }

    /** text as an SQL string literal, NULL for null (and for "" when emptyAsNull). */
    public static String quote(String text, boolean emptyAsNull) {
        if (text == null || (emptyAsNull && text.isEmpty())) {
            return "NULL";
        }
        return "'" + text.replace("'", "''") + "'";
    }

    /** The TIMESTAMP column (1-based) of a JDBC row as a Date, or null. */
    protected static Date getDate(ResultSet rs, int index) throws SQLException {
        Timestamp value = rs.getTimestamp(index);
        return value == null ? null : new Date(value.getTime());
    }
}
