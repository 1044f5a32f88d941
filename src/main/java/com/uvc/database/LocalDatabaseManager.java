package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The local cache database: an embedded H2 database in the user's data folder, opened on first use.
 * A new database gets the schema of /database/LocalCache.sql and, when Lucene is on the class path,
 * the full-text indexes of /database/LocalFullText.sql.
 */
public class LocalDatabaseManager implements LocalDatabaseManagerInterface {

    private final String url;
    private final LocalTableManager tableManager;
    private JdbcConnectionPool connectionPool;
    private boolean fullTextSupported;

    /** The database lives in folder (created when missing) as localcache.*.db. */
    public LocalDatabaseManager(File folder) {
        url = "jdbc:h2:" + new File(folder, "localcache").getAbsolutePath();
        tableManager = new LocalTableManager(this);
    }

    private synchronized JdbcConnectionPool open() throws SQLException {
        if (connectionPool == null) {
            JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
            try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
                boolean created = false;
                try (ResultSet rs = connection.getMetaData().getTables(null, null, "LOCALTABLEINFO", null)) {
                    if (!rs.next()) {
                        statement.execute("RUNSCRIPT FROM 'classpath:/database/LocalCache.sql'");
                        created = true;
                    }
                }
                fullTextSupported = openFullText(statement, created);
            } catch (SQLException e) {
                pool.dispose();
                throw e;
            }
            connectionPool = pool;
        }
        return connectionPool;
    }

    private static boolean openFullText(Statement statement, boolean created) {
        try {
            Class.forName("org.apache.lucene.index.IndexWriter");
            statement.execute("CREATE ALIAS IF NOT EXISTS FTL_INIT FOR \"org.h2.fulltext.FullTextLucene.init\"");
            statement.execute("CALL FTL_INIT()");
            if (created) {
                statement.execute("RUNSCRIPT FROM 'classpath:/database/LocalFullText.sql'");
            }
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM FTL.INDEXES")) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Throwable e) {
            UVCLogger.log(e, "full-text search is not available", false);
            return false;
        }
    }

    @Override
    public Connection getPooledConnection(String database, String tag) {
        try {
            Connection connection = open().getConnection();
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            UVCLogger.logError(e, "local database: no connection for " + tag, false);
            return null;
        }
    }

    @Override
    public void releaseConnection(Connection connection, boolean commit) {
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, "local database: commit failed", false);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                UVCLogger.log(e, null, false);
            }
        }
    }

    @Override
    public boolean createTemporaryTable(Connection connection, String tableName, String columns) {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + tableName);
            statement.execute("CREATE LOCAL TEMPORARY TABLE " + tableName + " (" + columns + ")");
            return true;
        } catch (SQLException e) {
            UVCLogger.logError(e, "local database: temporary table " + tableName, false);
            return false;
        }
    }

    @Override
    public boolean isFullTextEngineSupported() {
        try {
            open();
        } catch (SQLException e) {
            return false;
        }
        return fullTextSupported;
    }

    @Override
    public LocalTableManager getTableManager() {
        return tableManager;
    }

    /** Closes every connection of the pool (the database closes with the last one). */
    public synchronized void shutdown() {
        if (connectionPool != null) {
            connectionPool.dispose();
            connectionPool = null;
        }
    }
}
