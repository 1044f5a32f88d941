package com.uvc.mail;

import static com.uvc.ProgramStart.mailServer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.mail.MailServer;

/** The UID bookkeeping of a POP3 sync: what the account's UID list knows is not taken again, and mail gone from the server leaves it. */
class MailSyncRulesTest {

    private GreenMail mail;
    private MessageContent account;
    private final ProtocolFactory pf = new ProtocolFactory();

    @BeforeEach
    void start() throws Exception {
        mail = mailServer();
        account = new MessageContent(1, 1, "ann@example.org", 0, 0);
        account.incomingHost = "127.0.0.1";
        account.incomingPort = mail.getPop3().getPort();
        account.userName = "ann@example.org";
        account.password = "secret";
        account.leaveOnServer = true;
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /** One pass over the mailbox: the server ids of the messages the UID list did not know, each then recorded as taken. */
    private String[] pass(SyncConnection uids, int firstCode) throws Exception {
        MailFetchSession fm = pf.openSession("pop3", account, null, false, null);
        pf.prepareFetch(fm, 0, true);
        java.util.List<String> taken = new java.util.ArrayList<>();
        FetchResult r;
        while ((r = pf.nextMessage(fm, null, pf)) != null) {
            assertNotNull(r.message);
            uids.addEntry(r.syncId, new Date(), firstCode + taken.size(), 0);
            taken.add(r.syncId);
        }
        pf.closeSession(fm);
        return taken.toArray(new String[0]);
    }

    @Test
    void knownMailIsNotTakenTwiceAndMailGoneFromTheServerLeavesTheList() throws Exception {
        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "one", "1", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "two", "2", mail.getSmtp().getServerSetup());
        SyncConnection uids = account.getSyncConnection(null);
        String[] first = pass(uids, 10);
        assertEquals(2, first.length);
        assertEquals(0, pass(uids, 20).length, "a second pass takes nothing again");
        assertEquals(0, uids.takeDeletedEntries().length);

        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "three", "3", mail.getSmtp().getServerSetup());
        // the first message goes from the server (fetched by a client that does not leave mail there)
        account.leaveOnServer = false;
        MailFetchSession fm = pf.openSession("pop3", account, null, false, null);
        pf.prepareFetch(fm, 0, false);
        pf.markFetched(fm, 1, new Date());
        pf.closeSession(fm);
        account.leaveOnServer = true;

        String[] third = pass(uids, 30);
        assertEquals(1, third.length, "only the new message is taken");
        ServerMessageEntry[] gone = uids.takeDeletedEntries();
        assertArrayEquals(new String[] {first[0]}, new String[] {gone.length == 1 ? gone[0].uid : null});
        assertEquals(10, gone[0].code);
        assertNull(uids.findEntry(first[0]));
        assertEquals(11, uids.findEntry(first[1]).code);
        assertEquals(0, uids.takeDeletedEntries().length, "reported once");
    }

    @Test
    void aPassCutShortReportsNothingAsGone() throws Exception {
        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "one", "1", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "two", "2", mail.getSmtp().getServerSetup());
        SyncConnection uids = account.getSyncConnection(null);
        pass(uids, 10);
        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "three", "3", mail.getSmtp().getServerSetup());
        // a pass that stops at the first new message (a cancelled sync) must not drop the entries it did not reach
        MailFetchSession fm = pf.openSession("pop3", account, null, false, null);
        pf.prepareFetch(fm, 2, true);
        assertNotNull(pf.nextMessage(fm, null, pf));
        pf.closeSession(fm);
        assertEquals(0, uids.takeDeletedEntries().length);
    }
}
