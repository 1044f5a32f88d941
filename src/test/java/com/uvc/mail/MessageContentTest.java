package com.uvc.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.SqlResultSet;
import crypto.cipher.MessageCipher;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An account row of the local cache read through the account query of EmailAccountCache. */
class MessageContentTest {

    @TempDir
    File dataFolder;

    // query 0 of app.mail.ops.EmailAccountCache, as written there
    private static final String SELECT = "SELECT Code, UserCode, AccountType, Name, Organization, EmailName, EmailAddress, ReplyEmailAddress, IncomingServerAddress, OutgoingServerAddress, "
            + "UserName, UserPassword, RememberPassword, SPASecureLogin, OutgoingServerLoginType, OutgoingServerUserName, OutgoingServerUserPassword, OutgoingServerRememberPassword, "
            + "OutgoingServerSPASecureLogin, IncomingServerPort, IncomingUseSSL, OutgoingServerPort, OutgoingUseSSL, LeaveCopyOnServer, RemoveCopyAfterNumDays, RemoveCopyFlags, "
            + "SyncPeriod, ConnectionTimeout, BlockRemoteImages, DefaultAttachmentFolder,  PromptAttachmentFolder, ReturnReceiptFlags, ApplySignature, Status, "
            + "User_EmailAccountSyncDetails.LastMessageUID, User_EmailAccountSyncDetails.LastSyncTime, 300000, "
            + "UVCProxyType, EnableSpamFilter, SpamFilterBitFlags, LastModifiedDate, IndexOffset, "
            + "DraftFolderCode, DraftFolderPath, TemplateFolderCode, TemplateFolderPath, "
            + "DeletedItemsFolderPath, ArchivesFolderCode, ArchivesFolderPath, SentItemsFolderCode, SentItemsFolderPath, "
            + "VacationResponderActive, VacationResponderStartDate, VacationResponderStopDate, VacationResponderSubject, "
            + "VacationResponderText, VacationResponderFlags, ApplySignatureReply, ApplySignatureForward "
            + "FROM User_EmailAccounts "
            + "LEFT JOIN User_EmailAccountSyncDetails ON User_EmailAccounts.Code = User_EmailAccountSyncDetails.EmailAccountCode "
            + "WHERE (? = 0 OR Code = ?) AND UserCode = ? AND User_EmailAccounts.Status < 128";

    @Test
    void rowIsReadInTheQuerysColumnOrderWithThePasswordDecrypted() throws Exception {
        LocalDatabaseManager db = new LocalDatabaseManager(dataFolder);
        Connection c = db.getPooledConnection(null, "test");
        try (PreparedStatement s = c.prepareStatement("INSERT INTO User_EmailAccounts (Code, UserCode, AccountType, EmailName, "
                + "UserPassword, IncomingServerPort, Status, UVCProxyType, SentItemsFolderPath, VacationResponderActive, "
                + "VacationResponderText, ApplySignatureForward) VALUES (12, 7, 1, 'Ann', ?, 993, 2, 9, 'Sent', 1, 'away', 44)")) {
            s.setString(1, MessageCipher.encrypt("secret", 7, 0, 2));
            s.executeUpdate();
        }
        PreparedStatement q = c.prepareStatement(SELECT);
        q.setInt(1, 0);
        q.setInt(2, 0);
        q.setInt(3, 7);
        SqlResultSet rs = new SqlResultSet() {
            {
                resultSet = q.executeQuery();
            }
        };
        assertTrue(rs.moveNext());
        MessageContent account = new MessageContent();
        assertTrue(account.loadFromResultSet(rs));
        db.releaseConnection(c, true);
        db.shutdown();

        assertEquals(12, account.accountCode);
        assertEquals(7, account.ownerCode);
        assertEquals("Ann", account.getDisplayName());
        assertEquals("secret", account.password);
        assertEquals(993, account.incomingPort);
        assertEquals(300000, account.maxMessageSize);
        assertEquals("Sent", account.sentItemsPath);
        assertTrue(account.enabled);
        assertEquals("away", account.body);
        assertEquals(44, account.forwardSignatureId);
        // Status 2: the default account, switched on; proxy type 9: fetched and sent through the server
        assertTrue(account.isInbox());
        assertTrue(account.isEnabled());
        assertTrue(account.isProxyEnabled() && account.isUvcSmtp());
        assertFalse(new MessageContent(1, 7, "a@b", 0, MessageContent.OPTION_DISABLED).isEnabled());
    }
}
