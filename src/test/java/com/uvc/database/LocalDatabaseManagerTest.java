package com.uvc.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local cache database in a data folder: schema, full-text index, temporary tables, table bookkeeping. */
class LocalDatabaseManagerTest {

    @TempDir
    File dataFolder;

    private LocalDatabaseManager db;

    @AfterEach
    void close() {
        db.shutdown();
    }

    private List<String> query(String sql) throws Exception {
        Connection c = db.getPooledConnection(null, "test");
        List<String> rows = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        db.releaseConnection(c, true);
        return rows;
    }

    private void write(String sql, boolean commit) throws Exception {
        Connection c = db.getPooledConnection(null, "test");
        try (Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
        db.releaseConnection(c, commit);
    }

    @Test
    void fullTextSearchGivesTheMessageCodeOfEachIndexedTable() throws Exception {
        db = new LocalDatabaseManager(dataFolder);
        assertTrue(db.isFullTextEngineSupported());
        write("INSERT INTO User_Messages (Code, UserCode, FromUserCode, ToUserCode, Subject, Handle) "
                + "VALUES (41, 7, 9, 7, 'quarterly budget', 'bob'), (42, 7, 7, 9, 'lunch', 'ann')", true);
        write("INSERT INTO User_MessageDetails (UserCode, UserMessageCode, Message) VALUES (7, 43, 'the budget draft')", true);
        write("INSERT INTO User_MessageEmailRecipients (Code, UserCode, UserMessageCode, RecipientType, RecipientUserName) "
                + "VALUES (5, 7, 44, 0, 'Budget Office')", true);
        // the search SQL of the mail module reads FT.TABLE and the 0-based FT.KEYS[n]
        List<String> codes = query("SELECT CASE WHEN FT.TABLE='USER_MESSAGES' THEN FT.KEYS[0] "
                + "WHEN FT.TABLE='USER_MESSAGEEMAILRECIPIENTS' THEN FT.KEYS[2] ELSE FT.KEYS[1] END "
                + "FROM FTL_SEARCH_DATA('budget', 50000, 0) FT "
                + "WHERE FT.TABLE IN ('USER_MESSAGES','USER_MESSAGEDETAILS','USER_MESSAGEEMAILRECIPIENTS')");
        codes.sort(null);
        assertEquals(List.of("41", "43", "44"), codes);
    }

    @Test
    void schemaIsCreatedOnceAndRowsStayAcrossReopening() throws Exception {
        db = new LocalDatabaseManager(dataFolder);
        write("INSERT INTO Users (Code, Handle) VALUES (9, 'bob')", true);
        write("INSERT INTO Users (Code, Handle) VALUES (10, 'cat')", false);
        db.shutdown();
        db = new LocalDatabaseManager(dataFolder);
        assertEquals(List.of("bob"), query("SELECT Handle FROM Users"));
    }

    @Test
    void temporaryTableIsRecreatedEmpty() throws Exception {
        db = new LocalDatabaseManager(dataFolder);
        Connection c = db.getPooledConnection(null, "test");
        assertTrue(db.createTemporaryTable(c, "tpMessageCodeArray", "Code int NOT NULL"));
        try (Statement s = c.createStatement()) {
            s.execute("INSERT INTO tpMessageCodeArray(Code) VALUES (1)");
            assertTrue(db.createTemporaryTable(c, "tpMessageCodeArray", "Code int NOT NULL, FromUserCode int NOT NULL"));
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM tpMessageCodeArray")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
        db.releaseConnection(c, true);
    }

    @Test
    void tableManagerKeepsDirtyMarksSlowSyncAndLocalIdentities() {
        db = new LocalDatabaseManager(dataFolder);
        LocalTableManager tables = db.getTableManager();
        assertTrue(tables.isTableDirty(7, "User_Messages", false), "never loaded");
        assertFalse(tables.isTableDirty(7, "User_Messages", true));
        assertTrue(tables.isMarkedForSlowSync(7, true));
        assertFalse(tables.isMarkedForSlowSync(7, false));

        tables.setSlowSync(7, new String[] { "User_Messages", "FollowUp" }, true);
        assertTrue(tables.isSlowSyncActive());
        tables.setSlowSync(7, new String[] { "User_Messages", "FollowUp" }, false);
        assertFalse(tables.isSlowSyncActive());
        assertFalse(tables.isMarkedForSlowSync(7, true));

        tables.setTablesDirty(8, new String[] { "User_Messages", null });
        assertTrue(tables.isTableDirty(8, "User_Messages", true));
        tables.setTablesDirty(0, new String[] { "FollowUp" });
        assertTrue(tables.isTableDirty(7, "FollowUp", true), "user 0 marks every user");

        assertEquals(-1, tables.getNextLocalIdentity("User_Messages"));
        assertEquals(-2, tables.getNextLocalIdentity("User_Messages"));
        assertEquals(-1, tables.getNextLocalIdentity("User_MessageInstance"));
    }
}
