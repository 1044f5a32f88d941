// Sends, syncs and edits mail against an in-process GreenMail server (SMTP, IMAP, POP3 on loopback).
package com.uvc.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailProtocolTest {

    private GreenMail server;
    private MessageContent account;

    @BeforeEach
    void start() {
        server = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        server.start();
        server.setUser("ann@localhost", "ann", "secret");
        account = new MessageContent(1, 7, "ann@localhost", 1, 0);
        account.incomingHost = "localhost";
        account.userName = "ann";
        account.password = "secret";
        account.outgoingServer = "localhost";
        account.outgoingPort = ServerSetupTest.SMTP.getPort();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void send(String subject) throws Exception {
        SmtpConnector smtp = new SmtpConnector();
        SmtpConnection c = smtp.openConnection("smtp", account, false);
        List lines = new ArrayList();
        MessageRecipientData[] to = {new MessageRecipientData(5, 0, 0, "Ann <ann@localhost>"),
            new MessageRecipientData(6, 0, 0, "bob@localhost"), new MessageRecipientData(0, 3, 0, "user3")};
        smtp.sendMail(c, to, subject, "hello", false, null, 1, 0, (byte) 2, false, false, null, lines, account);
        smtp.closeConnection(c);
        assertTrue(lines.stream().anyMatch(l -> ((String) l).toLowerCase().startsWith("message-id: ")));
    }

    @Test
    void sendsSyncsAndEditsOverImap() throws Exception {
        send("first");
        send("second");
        MimeMessage[] received = server.getReceivedMessages();
        assertEquals(4, received.length); // ann and bob, twice; the program user is not mailed
        assertEquals("1 (Highest)", received[0].getHeader("X-Priority", null));

        account.incomingPort = ServerSetupTest.IMAP.getPort();
        ProtocolFactory pf = new ProtocolFactory();
        MailFetchSession list = pf.openSession("imap", account, null, false, null);
        assertTrue(Arrays.stream(pf.listFolders(list)).anyMatch(f -> f.getRelativePath().equals("INBOX")));
        pf.closeSession(list);

        GroupFolderData inbox = new GroupFolderData(0, 7, 0, "Inbox", 0, GroupFolderData.RecordType.INBOX);
        inbox.setRelativePath("INBOX");
        MailFetchSession fm = pf.openSession("imap", account, inbox, false, null);
        pf.prepareFetch(fm, 0, false);
        assertEquals(2, fm.getMessageCount());
        assertEquals(2, fm.getLastUid());
        pf.closeSession(fm);

        MailSession session = new MailSession();
        FolderHandle root = session.openFolder("imap", account, null, false, null);
        GroupFolderData archive = new GroupFolderData(0, 7, 0, "Archive", 0, GroupFolderData.RecordType.INBOX);
        archive.setRelativePath("Archive");
        assertTrue(session.createFolder(root, archive));
        session.close(root);

        FolderHandle h = session.openFolder("imap", account, inbox, false, null);
        assertEquals(h, session.findCachedFolder(account, inbox));
        assertEquals(1, session.setFlags(h, new long[] {1}, true, false, false, true).length);
        session.copyMessages(h, new long[] {1}, archive, true);
        List<Long> missing = new ArrayList<>();
        long[] deleted = session.deleteMessages(h, new long[] {1, 2}, missing);
        assertEquals(List.of(1L), missing); // moved away already
        assertEquals(2L, deleted[0]);
        session.close(h);
        assertEquals(null, session.findCachedFolder(account, inbox));
    }

    @Test
    void popRemovesFetchedMailUnlessLeftOnServer() throws Exception {
        send("one");
        account.accountType = 0;
        account.incomingPort = ServerSetupTest.POP3.getPort();
        ProtocolFactory pf = new ProtocolFactory();
        account.leaveOnServer = true;
        MailFetchSession fm = pf.openSession("pop3", account, null, false, null);
        pf.prepareFetch(fm, 0, false);
        pf.markFetched(fm, 1, new Date());
        assertEquals(0, fm.getUidOffset());
        pf.closeSession(fm);

        account.leaveOnServer = false;
        fm = pf.openSession("pop3", account, null, false, null);
        pf.prepareFetch(fm, 0, false);
        assertEquals(1, fm.getMessageCount());
        pf.markFetched(fm, 1, new Date());
        assertEquals(1, fm.getUidOffset());
        assertEquals(1, fm.getDeletedUids().size());
        pf.closeSession(fm);

        fm = pf.openSession("pop3", account, null, false, null);
        pf.prepareFetch(fm, 0, false);
        assertEquals(0, fm.getMessageCount());
        pf.closeSession(fm);
    }

    @Test
    void idleWatchTellsOfNewMail() throws Exception {
        account.incomingPort = ServerSetupTest.IMAP.getPort();
        ProtocolFactory pf = new ProtocolFactory();
        GroupFolderData inbox = new GroupFolderData(0, 7, 0, "Inbox", 0, GroupFolderData.RecordType.INBOX);
        inbox.setRelativePath("INBOX");
        java.util.concurrent.CountDownLatch got = new java.util.concurrent.CountDownLatch(1);
        boolean[] stopped = {false};
        MessageChangeListener listener = new MessageChangeListener() {
            public void onMessagesReceived(int count) {
                got.countDown();
            }

            public void onMessageDeleted() {
            }

            public void onMessageChanged(long flags, boolean onServer, boolean forMe, boolean allowed) {
            }

            public boolean isStopped() {
                return stopped[0];
            }
        };
        MailFetchSession fm = pf.openSession("imap", account, inbox, false, null);
        pf.beginIdle(fm, listener, 0);
        pf.closeSession(fm); // stays with the watch
        assertTrue(pf.currentSession(account, inbox) == fm && !pf.isStale(account, inbox));
        send("new");
        assertTrue(got.await(10, java.util.concurrent.TimeUnit.SECONDS));
        stopped[0] = true;
    }
}
