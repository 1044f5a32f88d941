package app.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.contacts2.ChatContactList;
import app.model.ContactRecord;
import client.session.ClientSession;
import client.transfer.TransferHeader;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.core.ApplicationInterface;
import common.UserPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * The chat jobs' server side as the chat window calls it (ChatLinePanel.flushHistory, storeHistory,
 * markHistoryRead, HistoryLoader, HistoryTableModel, HistoryDetailTask, HistoryDeleter), two users
 * signed in at the stand-in; and the transfer headers the file offers and starts carry.
 */
class ChatJobsTest {

    private StandInServer server;
    private final List<ClientSession> sessions = new ArrayList<>();
    private static final Date FROM = new Date(System.currentTimeMillis() - 14 * 86400000L);
    private static final Date TO = new Date(System.currentTimeMillis() + 86400000L);

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(0, Files.createTempDirectory("standin").toFile(), new File("stubs/users.txt"));
    }

    @AfterEach
    void stop() throws Exception {
        for (ClientSession s : sessions) {
            s.signOut();
        }
        server.close();
    }

    private ClientSession signIn(String handle) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("server.port", Integer.toString(server.getPort()));
        settings.setProperty("user.handle", handle);
        settings.setProperty("user.password", "secret");
        settings.setProperty("data.folder", Files.createTempDirectory(handle).toString());
        settings.setProperty("local.caching", "false");
        ClientSession session = new ClientSession(settings);
        assertTrue(session.signIn(), handle + " signed in");
        sessions.add(session);
        return session;
    }

    /** What flushHistory does when a chat closes: the history, then its participants; answers its key. */
    private static int storeClosedChat(ClientSession s, String lines, int... others) {
        RemoteProcedureInterface p = s.getRemoteProcedure("GV_UserChatLineHistory_320", 7, null);
        p.setParamValue(0, (short) 0);
        p.setParamValue(1, 0);
        p.setParamValue(2, 0);
        p.setParamValue(3, new Date(), false);
        p.setParamValue(4, lines);
        p.setParamValue(5, (short) 0);
        p.setParamValue(6, (short) 0);
        int key = p.executeSqlWithPKey();
        p.resetRemoteProcedure("GV_Recipients_320", 7, null);
        p.setParamValue(0, (short) 0);
        p.setParamValue(1, (short) 25);
        p.setParamValue(2, key);
        StringBuilder recipients = new StringBuilder(Integer.toString(s.getUserIDCode()));
        for (int other : others) {
            recipients.append(',').append(other);
        }
        p.setParamValue(3, recipients.toString());
        p.setParamValue(4, ',');
        p.setParamValue(5, (short) 0);
        p.setParamValue(6, "");
        p.executeSql(2);
        p.close();
        return key;
    }

    /** HistoryLoader's select: "code|writer|flags" of the caller's histories with the contact in the time. */
    private static List<String> loadTab(ClientSession s, int contact, int batch) {
        RemoteProcedureInterface p = s.getRemoteProcedure("GV_SelectChatlineHistory_830", 4, null);
        p.setRecordReqCount(batch);
        p.setParamValue(0, (short) 0);
        p.setParamValue(1, FROM, false);
        p.setParamValue(2, TO, false);
        p.setParamValue(3, contact);
        p.executeQuery(false);
        List<String> rows = new ArrayList<>();
        while (p.moveNext()) {
            rows.add(p.getLong(0) + "|" + p.getLong(3) + "|" + p.getShort(4));
        }
        p.close();
        return rows;
    }

    /** The history dialog's list (mode 0, by user code), search (mode 0 pattern) or text of one history. */
    private static List<String> select(ClientSession s, String name, Object... params) {
        RemoteProcedureInterface p = s.getRemoteProcedure(name, params.length, null);
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Short) {
                p.setParamValue(i, (short) (Short) params[i]);
            } else if (params[i] instanceof Integer) {
                p.setParamValue(i, (int) (Integer) params[i]);
            } else {
                p.setParamValue(i, (String) params[i]);
            }
        }
        p.executeQuery(false);
        List<String> rows = new ArrayList<>();
        while (p.moveNext()) {
            rows.add(p.getString(0));
        }
        p.close();
        return rows;
    }

    @Test
    void aClosedChatIsInTheTabHistoryAndTheDialogWhereItIsFoundAndDeleted() throws Exception {
        ClientSession ann = signIn("ann");
        ClientSession bob = signIn("bob");
        int bobCode = bob.getUserIDCode();
        String lines = Integer.toString(ann.getUserIDCode(), 16) + "\u000b10:00:00\u000b4\u000bLunch at noon?\f"
            + Integer.toString(bobCode, 16) + "\u000b10:00:05\u000b4\u000bFine\f";
        int key = storeClosedChat(ann, lines, bobCode);
        assertTrue(key > 0, "the history got a key");

        assertEquals(List.of(key + "|" + ann.getUserIDCode() + "|0"), loadTab(ann, bobCode, 100));
        assertEquals(List.of(), loadTab(ann, 3, 100), "nothing with carl");
        assertEquals(List.of(), loadTab(bob, ann.getUserIDCode(), 100), "ann's archive is hers");

        assertEquals(List.of(Integer.toString(key)), select(ann, "GV_SelectChatlineHistory_320", (short) 0, bobCode, ""));
        assertEquals(List.of(lines), select(ann, "GV_SelectChatlineHistoryDetail_320", key));
        assertEquals(List.of(), select(bob, "GV_SelectChatlineHistoryDetail_320", key), "not bob's to read");
        assertEquals(List.of(Integer.toString(key)),
            select(ann, "GV_SearchChatlineHistory_420", (short) 0, (short) 0, "%LUNCH%", bobCode, ""));
        assertEquals(List.of(), select(ann, "GV_SearchChatlineHistory_420", (short) 0, (short) 0, "%dinner%", bobCode, ""));

        // HistoryDeleter: bob cannot take ann's history away, ann can
        for (ClientSession s : List.of(bob, ann)) {
            RemoteProcedureInterface p = s.getRemoteProcedure("GV_DeleteChatlineHistory_320", 3, null);
            p.setParamValue(0, (short) 0);
            p.setParamValue(1, Integer.toString(key));
            p.setParamValue(2, ',');
            assertEquals(0, p.executeSql(2));
            p.close();
            assertEquals(s == bob ? 1 : 0, loadTab(ann, bobCode, 100).size());
        }
    }

    @Test
    void linesKeptForAnOfflineContactAreUnreadForItUntilMarkedRead() throws Exception {
        ClientSession ann = signIn("ann");
        ClientSession bob = signIn("bob");
        // storeHistory: the first store inserts, the next updates the same history
        RemoteProcedureInterface p = ann.getRemoteProcedure("GV_UserChatLineHistory_910", 9, null);
        int key = 0;
        for (String text : List.of("1\u000b9:0:0\u000b4\u000bare you there?\f", "1\u000b9:0:0\u000b4\u000bare you there?\f1\u000b9:0:9\u000b4\u000bcall me\f")) {
            p.setParamValue(0, key == 0 ? (short) 0 : (short) 1);
            p.setParamValue(1, key);
            p.setParamValue(2, 0);
            p.setParamValue(3, new Date(), false);
            p.setParamValue(4, text);
            p.setParamValue(5, ann.getUserIDCode() + "," + bob.getUserIDCode());
            p.setParamValue(6, (short) 0);
            p.setParamValue(7, (short) 1);
            p.setParamValue(8, (short) 1);
            if (key == 0) {
                key = p.executeSqlWithPKey();
            } else {
                assertEquals(0, p.executeSql(2));
            }
        }
        p.close();
        assertEquals(List.of(key + "|" + ann.getUserIDCode() + "|1"), loadTab(bob, ann.getUserIDCode(), 100));
        assertTrue(select(bob, "GV_SelectChatlineHistoryDetail_320", key).get(0).endsWith("call me\f"), "the update kept");

        // markHistoryRead
        p = bob.getRemoteProcedure("GV_UserChatLineHistory_910", 9, null);
        p.setParamValue(0, (short) 5);
        p.setParamValue(1, key);
        p.setParamValue(2, 0);
        p.setParamValue(3, new Date(), false);
        p.setParamValue(4, (String) null);
        p.setParamValue(5, (String) null);
        p.setParamValue(6, (short) 0);
        p.setParamValue(7, (short) 1);
        p.setParamValue(8, (short) 0);
        assertEquals(0, p.executeSql(2));
        p.close();
        assertEquals(List.of(key + "|" + ann.getUserIDCode() + "|0"), loadTab(bob, ann.getUserIDCode(), 100));
    }

    @Test
    void theTabHistoryIsReadPastItsFirstBatch() throws Exception {
        ClientSession ann = signIn("ann");
        int bobCode = 2;
        for (int i = 0; i < 130; i++) {
            storeClosedChat(ann, "1\u000b8:0:0\u000b4\u000bline " + i + "\f", bobCode);
        }
        List<String> rows = loadTab(ann, bobCode, 100);
        assertEquals(130, rows.size(), "HistoryLoader asks 100 a batch and reads on");
        assertEquals(130, rows.stream().distinct().count());
    }

    @Test
    void transfersAreFoundByTheirIdAndKeyedByPeerThenSession() throws Exception {
        File file = Files.createTempFile("offer", ".txt").toFile();
        ChatContactList list = new ChatContactList(new ClientSession(new Properties()), 0, 1, "", new UserPreferences(file.getParentFile()),
            0, "", null, null);
        // PeerSession.sendFile: the sender's own record of the offer
        list.addFileTransfer(1, 7, null, file, "t9", 1);
        ContactRecord sent = list.findTransfer("t9");
        assertEquals(file.getAbsolutePath(), sent.getFilePath());
        assertEquals(null, list.findTransfer(file.getAbsolutePath()), "found by id, not by path");
        // PeerSession.handleFileOffer: the receiver's record, looked up as ChatEventTask does (user/peer, then session)
        list.addTransfer(new ContactRecord(1, 7, 1, "t10", "notes.txt", 15, "ann"));
        ContactRecord offered = list.findTransfer("t10");
        assertEquals(List.of(1, 7), List.of(offered.getPageSize(), offered.getPageIndex()));
        offered.setPage(2, 8);
        assertEquals(List.of(2, 8), List.of(offered.getPageSize(), offered.getPageIndex()));
    }

    @Test
    void transferHeadersCarryTheStartAndTheRelayRules() throws Exception {
        File file = Files.createTempFile("notes", ".txt").toFile();
        Files.writeString(file.toPath(), "fifteen bytes..");
        ContactRecord record = new ContactRecord(1, 2, 3, "t42", file.getName(), file.length(), "ann");
        String start = TransferHeader.buildMessage(record, file, ApplicationInterface.SocketType.TUNNELPROXY, "127.0.0.1:7701",
            true, "key9", 1, false, false, 7);

        TransferHeader read = new TransferHeader();
        read.parseWithExtra(start, TransferHeader.MODE_AUTOMATIC);
        assertEquals("127.0.0.1:7701", read.host);
        assertEquals("t42", read.transferId);
        assertEquals(file.getName(), read.fileName);
        assertEquals(15, read.fileSize);
        assertEquals("key9", read.token);
        assertTrue(read.encrypted);
        assertEquals(7, read.resumeOffset);
        assertTrue(read.viaTunnel);
        read.parseWithExtra(start, TransferHeader.MODE_DIRECT);
        assertFalse(read.viaTunnel, "direct only takes no relay address");

        // the accept (94) of sendPeerInfo: asked for the relay, over the limit
        String accept = "V3\rhost\rt42\r0\t\t1\t0\r2\r";
        read.parseWithLimits(accept, 10, 15, TransferHeader.MODE_AUTOMATIC);
        assertEquals(ApplicationInterface.SocketType.TUNNELPROXY, read.socketType);
        assertTrue(read.overProxyLimit);
        assertEquals(2, read.p2pPolicy);
        read.parseWithLimits(accept, 0, 15, TransferHeader.MODE_DIRECT);
        assertEquals(ApplicationInterface.SocketType.REGULAR, read.socketType);
        assertFalse(read.viaTunnel || read.overProxyLimit);
    }
}
