package app.mail.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MessageSignature;
import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.ResultSetInterface;

import java.io.File;
import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cached query base on MessageSecurityQuery: where the rows come from, and the local signature rows. */
class MessageSecurityQueryTest {

    @TempDir
    File dataFolder;

    private ClientSession session;

    private AppContext app(String localCaching) {
        Properties settings = new Properties();
        settings.setProperty("data.folder", dataFolder.getPath());
        settings.setProperty("local.caching", localCaching);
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

    @Test
    void withoutLocalCachingTheServerAnswers() {
        MessageSecurityQuery query = new MessageSecurityQuery(MessageSecurityQuery.TYPE_SIGNATURES, 7, app("false"));
        assertFalse(query.hasCachedResult());
    }

    @Test
    void offlineTheLiveSignaturesComeFromTheCache() throws Exception {
        AppContext app = app("true");
        Connection c = session.getLocalDatabaseManager().getPooledConnection(null, "test");
        c.createStatement().executeUpdate("INSERT INTO User_MessageSignatures (Code, UserCode, TableRef, Description, "
                + "SignatureText, IndexOffset, Status) VALUES (1, 7, 1, 'work', 'Regards, Ann', 2, 0), "
                + "(2, 7, 1, 'old', 'gone', 3, 128), (3, 8, 1, 'bob', 'Bob', 1, 0)");
        session.getLocalDatabaseManager().releaseConnection(c, true);

        MessageSecurityQuery query = new MessageSecurityQuery(MessageSecurityQuery.TYPE_SIGNATURES, 7, app);
        assertTrue(query.hasCachedResult());
        ResultSetInterface rs = query.execute();
        assertTrue(rs.moveNext());
        MessageSignature signature = MessageSignature.fromResultSet(rs);
        assertEquals("work", signature.name);
        assertEquals("Regards, Ann", signature.body);
        assertEquals(2, signature.revision);
        assertFalse(rs.moveNext());
        rs.close();
    }
}
