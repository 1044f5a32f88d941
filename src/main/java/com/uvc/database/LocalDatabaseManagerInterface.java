package com.uvc.database;

import java.sql.Connection;

/**
 * The local cache database of the signed-in user (an embedded H2 database in the data folder):
 * pooled JDBC connections, temporary tables, the full-text engine and the table bookkeeping.
 */
public interface LocalDatabaseManagerInterface {

    /**
     * A connection with auto-commit off, or null when the database cannot be opened.
     * database null means the local cache; tag names the caller in the log.
     */
    Connection getPooledConnection(String database, String tag);

    /** Commits (commit true) or rolls back the connection's work and gives it back to the pool. */
    void releaseConnection(Connection connection, boolean commit);

    /** (Re)creates an empty temporary table of the connection with the given column definitions. */
    boolean createTemporaryTable(Connection connection, String tableName, String columns);

    /** True when the Lucene full-text index (FTL_SEARCH_DATA) is there. */
    boolean isFullTextEngineSupported();

    LocalTableManager getTableManager();
}
