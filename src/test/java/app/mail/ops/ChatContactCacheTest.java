package app.mail.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.ResultSetInterface;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The contact query of ChatContactCache on the local cache (session offline, user 7). */
class ChatContactCacheTest {

    @TempDir
    File dataFolder;

    private ClientSession session;

    private AppContext signedInAs7() {
        Properties settings = new Properties();
        settings.setProperty("data.folder", dataFolder.getPath());
        session = new ClientSession(settings) {
            @Override
            public int getUserIDCode() {
                return 7;
            }
        };
        return new AppContext(session, null);
    }

    @AfterEach
    void closeDatabase() {
        ((LocalDatabaseManager) session.getLocalDatabaseManager()).shutdown();
    }

    private void write(String... sql) throws Exception {
        Connection c = session.getLocalDatabaseManager().getPooledConnection(null, "test");
        try (Statement s = c.createStatement()) {
            for (String line : sql) {
                s.executeUpdate(line);
            }
        }
        session.getLocalDatabaseManager().releaseConnection(c, true);
    }

    @Test
    void listsLiveContactsOfTheUserAndUsersWhoListHim() throws Exception {
        AppContext app = signedInAs7();
        write("INSERT INTO UVAddress (Code, UserCode, UVAddress, Status) VALUES (70, 7, 'ann@uvc', 0)",
                "INSERT INTO Users (Code, Handle, UserID, Version) VALUES (7, 'ann', 'ann', 1), (9, 'bob', 'bob', 3), "
                        + "(10, 'cat', 'cat', 1), (11, 'dan', 'dan', 2)",
                "INSERT INTO UserContact (Code, TableRef, TableRefCode, Title, Name, Surname) VALUES "
                        + "(107, 1, 7, '', 'Ann', 'A'), (109, 1, 9, 'Mr', 'Bob', 'B'), (110, 1, 10, '', 'Cat', 'C'), "
                        + "(111, 1, 11, '', 'Dan', 'D')",
                // bob: a live contact of ann; cat: deleted (128); dan lists ann as his contact
                "INSERT INTO User_ChatContactProfileInstance (Code, UserCode, ContactUserCode, UVAddressCode, Status) VALUES "
                        + "(1, 7, 9, 70, 1), (2, 7, 10, 70, 128), (3, 11, 7, 0, 0)",
                "INSERT INTO User_ChatContactPermissions (UserCode, ContactUserCode, isBlocked, DisplayNameFlag, DisplayName, "
                        + "ArchiveHistory, ContactHomeDetailAccess) VALUES (7, 9, 1, 2, 'Bobby', 1, 1), "
                        + "(7, 10, 0, 0, 'Cat', 0, 0), (11, 7, 0, 0, 'Ann', 0, 0)");

        ResultSetInterface rs = new ChatContactCache(ChatContactCache.CONTACTS, 0, 0, 0, app).query();
        assertNotNull(rs);
        assertFalse(rs.isRemoteResultSet());
        List<String> rows = new ArrayList<>();
        while (rs.moveNext()) {
            rows.add(rs.getShort(0) + " " + rs.getLong(1) + " " + rs.getString(2) + " " + rs.getShort(4) + " "
                    + rs.getBoolean(5) + " " + rs.getString(7) + " " + rs.getLong(12) + " " + rs.getLong(13) + " "
                    + rs.getString(16));
        }
        rs.close();
        rows.sort(null);
        assertEquals(List.of("0 9 bob 1 true Bobby 70 3 Bob", "1 11 dan 0 false  0 2 Dan"), rows);
    }

    @Test
    void selectTypeTwoKeepsOnlyContactsInStatusZeroOrThree() throws Exception {
        AppContext app = signedInAs7();
        write("INSERT INTO UVAddress (Code, UserCode, UVAddress, Status) VALUES (70, 7, 'ann@uvc', 0)",
                "INSERT INTO Users (Code, Handle) VALUES (9, 'bob'), (10, 'cat')",
                "INSERT INTO UserContact (Code, TableRef, TableRefCode) VALUES (109, 1, 9), (110, 1, 10)",
                "INSERT INTO User_ChatContactProfileInstance (Code, UserCode, ContactUserCode, UVAddressCode, Status) VALUES "
                        + "(1, 7, 9, 70, 1), (2, 7, 10, 70, 3)",
                "INSERT INTO User_ChatContactPermissions (UserCode, ContactUserCode) VALUES (7, 9), (7, 10)");

        ResultSetInterface rs = new ChatContactCache(ChatContactCache.CONTACTS, 2, 70, 0, app).runQuery();
        assertTrue(rs.moveNext());
        assertEquals("cat", rs.getString(2));
        assertFalse(rs.moveNext());
        rs.close();
    }
}
