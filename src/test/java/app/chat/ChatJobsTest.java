package app.chat;

import static com.uvc.ProgramStart.onEdt;
import static com.uvc.ProgramStart.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.contacts.AccessService;
import app.contacts2.ChatContactList;
import app.model.ContactRecord;
import client.session.ClientSession;
import client.transfer.TransferHeader;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.Main;
import com.uvc.ProgramStart;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.UserAvailabilityData;
import com.uvc.data.UserInfoData;
import com.uvc.services.MessengerInterface;
import com.uvc.services.MessengerMessageInterface;
import messenger.protocol.ChannelRequest;
import common.UserPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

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
        server = standIn(null);
    }

    @AfterEach
    void stop() throws Exception {
        for (ClientSession s : sessions) {
            s.signOut();
        }
        server.close();
    }

    private ClientSession signIn(String handle) throws Exception {
        ClientSession session = ProgramStart.signIn(server.getPort(), handle, null);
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
    void theSenderTellsThePeerOnlyOnceStartedAndItsTaskEndsWhenTheReceiverHasTheFile() throws Exception {
        File file = Files.createTempFile("upload", ".bin").toFile();
        Files.write(file.toPath(), new byte[100000]);
        File target = new File(file.getParentFile(), file.getName() + ".got");
        target.deleteOnExit();
        client.transfer.PeerSocketFactory sender = new client.transfer.PeerSocketFactory(ApplicationInterface.SocketType.REGULAR, () -> null);
        client.transfer.PeerSocketFactory receiver = new client.transfer.PeerSocketFactory(ApplicationInterface.SocketType.REGULAR, () -> null);
        client.transfer.UploadTask upload = new client.transfer.UploadTask(null, null, sender, file, "2", "", "0", false);
        List<String> told = new CopyOnWriteArrayList<>();
        // PeerSession.handleFileAccept: begin, start, then "establishing" (21); the reply to the peer and 25 come after
        upload.begin(true, () -> told.add(javax.swing.SwingUtilities.isEventDispatchThread() ? "event thread" : "other"));
        assertTrue(told.isEmpty(), "the peer is told once the transfer runs, after the caller showed the wait");
        upload.start();
        for (int i = 0; i < 50 && told.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // ready lays out the chat window's progress panel (25): off the event thread it could deadlock with painting
        assertEquals(List.of("event thread"), told);
        client.transfer.DownloadTask download = new client.transfer.DownloadTask(null, null, receiver, target, "1", upload.getAddress(), upload.getKey(), false);
        download.start();
        for (int i = 0; i < 50 && !(upload.isFinished() && download.isFinished()); i++) {
            Thread.sleep(100);
        }
        // TransferProgressPanel closes on isFinished(); the chat says done when percent is 100
        assertTrue(upload.isFinished() && download.isFinished());
        assertEquals(List.of(100, 100, 0, 0), List.of(upload.getPercent(), download.getPercent(), upload.getErrorCode(), download.getErrorCode()));
        assertEquals(100000L, target.length());
        sender.close();
        receiver.close();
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

    /** Polls (up to ~5 s) until the condition holds on the event thread. */
    private static boolean waitFor(Supplier<Boolean> condition) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (onEdt(condition::get)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static List<ChatWindow> chatWindows() {
        List<ChatWindow> windows = new ArrayList<>();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ChatWindow && f.isShowing()) {
                windows.add((ChatWindow) f);
            }
        }
        return windows;
    }

    /** With tabbed chat windows on, a line to the tab not in front makes it blink until it is chosen; a tab detaches and attaches back. */
    @Test
    void aLineToATabNotInFrontBlinksItAndTabsDetachAndAttach() throws Exception {
        signIn("bob");
        signIn("carl");
        try {
            AccessService ann = startAnn("TabFlags=1\n", 2, 3);
            SwingUtilities.invokeAndWait(() -> ann.openChat("bob", null));
            SwingUtilities.invokeAndWait(() -> ann.openChat("carl", null));
            assertTrue(waitFor(() -> chatWindows().size() == 1 && chatWindows().get(0).tabs.getTabCount() == 2), "two tabs in one window");
            ChatWindow window = chatWindows().get(0);
            ChatLinePanel bob = onEdt(() -> (ChatLinePanel) window.tabs.getComponentAt(0));
            assertEquals("carl", onEdt(() -> window.getSelectedChat().getChatTarget().getDisplayName()), "the newer chat in front");

            SwingUtilities.invokeAndWait(() -> bob.receiveNotice(0, "are you there?"));
            assertTrue(waitFor(() -> !Color.orange.equals(window.tabs.getBackgroundAt(window.indexOfTab(bob)))), "blinks off");
            assertTrue(waitFor(() -> Color.orange.equals(window.tabs.getBackgroundAt(window.indexOfTab(bob)))), "and on");
            Thread.sleep(2500);
            assertEquals(Color.orange, onEdt(() -> window.tabs.getBackgroundAt(window.indexOfTab(bob))), "stays marked after blinking");
            assertTrue(onEdt(() -> window.getTitle()).startsWith("bob | carl"), "the waiting chat first in the title");
            SwingUtilities.invokeAndWait(() -> window.tabs.setSelectedComponent(bob));
            assertFalse(onEdt(() -> Color.orange.equals(window.tabs.getBackgroundAt(window.indexOfTab(bob)))), "chosen, unmarked");

            // WindowToolBar: Detach Window takes the chosen tab into a window of its own, Attach to takes it back
            SwingUtilities.invokeAndWait(() -> new WindowToolBar(window).actionPerformed(new ActionEvent(window, 0, "DetachWindowAction")));
            assertTrue(waitFor(() -> chatWindows().size() == 2 && window.tabs.getTabCount() == 1 && bob.getHost() != window), "detached");
            ChatWindow own = bob.getHost();
            int target = onEdt(() -> window.chatManager.getChatLineFramePos().getWindows().indexOf(window)) + 1;
            SwingUtilities.invokeAndWait(() -> new WindowToolBar(own).actionPerformed(new ActionEvent(own, 0, "AttachWindowAction" + target)));
            assertTrue(waitFor(() -> chatWindows().size() == 1 && window.tabs.getTabCount() == 2 && bob.getHost() == window), "attached back");
        } finally {
            closeFrames();
        }
    }

    /** Starts ann's program (Main) with the given preferences and waits until the given contacts show online. */
    private AccessService startAnn(String preferences, int... online) throws Exception {
        AccessService ann = (AccessService) ProgramStart.start(server, "ann", preferences).getMessengerModule();
        for (int contact : online) {
            assertTrue(waitFor(() -> ann.getUserAvailabilityById(contact).getOnlineStatus() == UserAvailabilityData.OnlineStatus.USERACTIVE),
                contact + " online");
        }
        return ann;
    }

    private static void closeFrames() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        });
    }

    /** A signed-in user whose chat-line messages are noted as "cmd:channel holder:channel:text". */
    private ClientSession listener(String handle, List<String> heard) throws Exception {
        ClientSession session = signIn(handle);
        session.setMessengerModule(new MessengerInterface() {
            public void newMessage(MessengerMessageInterface m, String text, byte[] data) {
            }

            public void newIMPresenceMessage(MessengerMessageInterface m, String text) {
            }

            public void newChatlineMessage(MessengerMessageInterface m, String text) {
                heard.add(m.getCmd() + ":" + m.getChannelUserID() + ":" + m.getChannelID() + ":" + text);
            }

            public void reconnectNotify() {
            }
        });
        return session;
    }

    /** The user joins (11) ann's channel and acknowledges (15) as ChannelMessageTask does. */
    private static void join(ClientSession user, int code, String handle, int channel) {
        ChatContactList.sendMessageVia(new ChannelRequest("", handle, code, 1, 11, 0L, 1, channel, 12, 16),
            "V2\r" + code + "\t" + handle + "\t" + handle + "\r", false, user.getChatResult());
        ChatContactList.sendMessageVia(new ChannelRequest("", handle, code, 1, 15, 0L, 1, channel, 4, 16), "", false, user.getChatResult());
    }

    /** ann's program chats with bob (a plain session): ann types a line, bob joins the channel opened for it; answers the channel. */
    private int chatWithBob(AccessService ann, List<String> bobHeard, ClientSession bob) throws Exception {
        SwingUtilities.invokeAndWait(() -> ann.openChat("bob", null));
        assertTrue(waitFor(() -> chatWindows().size() == 1), "chat window");
        ChatLinePanel chat = onEdt(() -> chatWindows().get(0).getSelectedChat());
        SwingUtilities.invokeAndWait(() -> {
            chat.inputPane.setText("Lunch at noon?");
            chat.sendInput();
        });
        // bob is invited to the channel ann holds; the line ann typed waits for his join and goes to the channel then (90)
        assertTrue(waitFor(() -> bobHeard.stream().anyMatch(h -> h.startsWith("17:1:") && !h.startsWith("17:1:0:"))), "invited: " + bobHeard);
        int channel = Integer.parseInt(bobHeard.get(0).split(":")[2]);
        assertTrue(waitFor(() -> chat.getTransferManager().sessionId == channel), "ann's chat is on the channel");
        join(bob, 2, "bob", channel);
        assertTrue(waitFor(() -> bobHeard.contains("90:1:" + channel + ":Lunch at noon?")), "the line reached bob: " + bobHeard);
        return channel;
    }

    /**
     * A line typed to a contact (client version 380) opens a chat channel at the server; the contact joins it and gets the line.
     * A file transfer running in the chat (25) shows its progress on the main window's status bar too.
     */
    @Test
    void aTypedLineOpensAChannelThatTheContactJoinsAndReads() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        ClientSession bob = listener("bob", heard);
        try {
            chatWithBob(startAnn("", 2), heard, bob);
            ChatLinePanel chat = onEdt(() -> chatWindows().get(0).getSelectedChat());
            ContactRecord record = new ContactRecord(1, 2, 2, "t7", "notes.txt", 15, "bob");
            record.setProgress(new core.api.TransferProgress() {
                public int getPercent() {
                    return 40;
                }

                public void stop() {
                }
            });
            SwingUtilities.invokeAndWait(() -> chat.handleEvent(null, 25, record));
            javax.swing.JProgressBar bar = onEdt(() -> {
                for (Frame f : Frame.getFrames()) {
                    com.uvc.gui.StatusBar status = ProgramStart.find(f, com.uvc.gui.StatusBar.class);
                    if (status != null && f.isShowing()) {
                        return ProgramStart.find(status, javax.swing.JProgressBar.class);
                    }
                }
                return null;
            });
            assertTrue(waitFor(() -> bar.isVisible() && bar.getValue() == 40), "the transfer's progress on the status bar");
        } finally {
            closeFrames();
        }
    }

    /** ann invites carl to her chat with bob (on the server link: an invitation 13 on the channel); carl joins and all read each other. */
    @Test
    void anInvitedUserJoinsTheChatAndReadsItsLines() throws Exception {
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        List<String> carlHeard = new CopyOnWriteArrayList<>();
        ClientSession bob = listener("bob", bobHeard);
        ClientSession carl = listener("carl", carlHeard);
        try {
            AccessService ann = startAnn("", 2, 3);
            int channel = chatWithBob(ann, bobHeard, bob);
            ChatLinePanel chat = onEdt(() -> chatWindows().get(0).getSelectedChat());
            assertTrue(onEdt(() -> chat.addInvitee(ann.findOrCreateContact(3, "carl", null, null))), "invitation sent");
            assertTrue(waitFor(() -> carlHeard.contains("13:1:" + channel + ":V2\r")), "carl invited: " + carlHeard);
            join(carl, 3, "carl", channel);
            assertTrue(waitFor(() -> bobHeard.stream().anyMatch(h -> h.startsWith("11:1:" + channel + ":V2\r3\tcarl"))), "bob hears carl join: " + bobHeard);
            SwingUtilities.invokeAndWait(() -> {
                chat.inputPane.setText("Welcome carl");
                chat.sendInput();
            });
            String line = "90:1:" + channel + ":Welcome carl";
            assertTrue(waitFor(() -> carlHeard.contains(line) && bobHeard.contains(line)), "both read ann: " + carlHeard + bobHeard);
        } finally {
            closeFrames();
        }
    }

    /** History lines name their sender: the user's own by the user's name, a contact's by the name its record shows. */
    @Test
    void storedLinesNameTheUserAndTheContacts() {
        UserPreferences prefs = new UserPreferences(new File(System.getProperty("java.io.tmpdir")));
        prefs.displayName = "Ann Archer";
        JTextPane pane = new JTextPane();
        ChatTextRenderer renderer = new ChatTextRenderer(pane, prefs);
        renderer.applyStyles();
        // the signed-out session is user 0: lines of sender 0 are the user's own; 2 is a contact as ContactNode.toUserInfo lists it
        String raw = "0\u000b10:00:00\u000b4\u000bLunch?\f2\u000b10:00:09\u000b4\u000bFine\f";
        renderer.insertMessages(null, List.of(new HistoryRow(1, new Date(), raw, true)),
            new UserInfoData[] {new UserInfoData(0, 2, null, "Bob Baker", "bob", null, 0, "bob", 0, 0, 380, 0)}, false,
            new ClientSession(new Properties()));
        String text = pane.getText();
        assertTrue(text.contains("Ann Archer") && text.contains("Bob Baker"), text);
        assertFalse(text.contains("null"), text);
    }
}
