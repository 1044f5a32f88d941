package app.contacts;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static com.uvc.ProgramStart.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;
import com.uvc.ProgramStart;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.MessengerInterface;
import com.uvc.services.MessengerMessageInterface;
import messenger.protocol.ChannelRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * The contact-list jobs against the server stand-in through the program's session (ClientSession), as the contact
 * list (ChatContactList, AccessService, ContactListRefreshTask) makes the calls: ann is user 1, bob 2, carl 3.
 */
class ContactJobsTest {

    StandInServer server;
    final List<ClientSession> sessions = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(0, ProgramStart.temp("standin"), ProgramStart.USERS, new int[0]);
    }

    @AfterEach
    void stop() throws Exception {
        for (ClientSession s : sessions) {
            s.signOut();
        }
        server.close();
    }

    ClientSession signIn(String handle, List<String> heard) throws Exception {
        ClientSession session = ProgramStart.signIn(server.getPort(), handle, new MessengerInterface() {
            public void newMessage(MessengerMessageInterface m, String text, byte[] data) {
                heard.add(m.getSrcUserIDCode() + ":" + m.getCmd());
                if (m.getDBCode() != 0) {
                    heard.add("db:" + m.getDBCode());
                }
            }

            public void newIMPresenceMessage(MessengerMessageInterface m, String text) {
                heard.add(m.getSrcUserIDCode() + ":" + m.getCmd() + (m.getCmd() == 85 ? "=" + text : ""));
            }

            public void newChatlineMessage(MessengerMessageInterface m, String text) {
            }

            public void reconnectNotify() {
                heard.add("reconnect");
            }
        });
        sessions.add(session);
        return session;
    }

    /** Runs a procedure with the parameters; a select answers its rows as "a|b|c", any other its status (or key) as "=n". */
    static List<String> call(ClientSession s, String name, Object... params) {
        RemoteProcedureInterface p = s.getRemoteProcedure(name, params.length, null);
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Short) {
                p.setParamValue(i, (short) (Short) params[i]);
            } else if (params[i] instanceof Integer) {
                p.setParamValue(i, (int) (Integer) params[i]);
            } else if (params[i] instanceof Boolean) {
                p.setParamValue(i, (boolean) (Boolean) params[i]);
            } else {
                p.setParamValue(i, (String) params[i]);
            }
        }
        List<String> out = new ArrayList<>();
        if (name.startsWith("GV_Select")) {
            p.executeQuery(true);
            while (p.moveNext()) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < 3; c++) {
                    try {
                        row.append(c > 0 ? "|" : "").append(p.getString(c));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        break;
                    }
                }
                out.add(row.toString());
            }
        } else {
            out.add("=" + (name.equals("GV_UserCategory") && (Short) params[0] == 0 ? p.executeSqlWithPKey() : p.executeSql(2)));
        }
        p.close();
        return out;
    }

    static final short S0 = 0;

    /** GV_UserChatContact_380 as ChatContactList.executeUserChatContact sends it. */
    static List<String> userChatContact(ClientSession s, int action, int user, int contact, int option, String text) {
        return call(s, "GV_UserChatContact_380", (short) action, 0, user, contact, S0, S0, S0, text, (short) option, S0, S0, S0, S0, S0, S0, S0);
    }

    /** bob finds carl in the directory, asks to add him (action 0, waiting); carl sees the request, approves it. */
    @Test
    void addContactFromTheDirectoryAsksTheUser() throws Exception {
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        ClientSession bob = signIn("bob", bobHeard);
        ClientSession carl = signIn("carl", new ArrayList<>());
        assertEquals(List.of("Carl Cole|carl|carl"), call(bob, "GV_SelectPublicContacts_510", (short) 1, "", "", "CA", ""));
        assertEquals(List.of("Carl Cole|carl|carl"), call(bob, "GV_SelectPublicContacts_510", (short) 0, "car", "", "", ""));
        assertEquals(List.of(), call(bob, "GV_SelectPublicContacts_510", (short) 2, "", "", "", "bob@"), "the caller is not listed");
        assertEquals(List.of("3|"), call(bob, "GV_SelectUserCode_510", "carl"));

        assertEquals(List.of("=0"), userChatContact(bob, 0, 2, 3, 1, "it's Bob"));
        List<String> request = call(carl, "GV_SelectUserChatContactPermissions_380", (short) 2, 2);
        assertEquals(1, request.size());
        assertTrue(request.get(0).contains("|3|"), "bob's request for carl: " + request);
        assertTrue(call(bob, "GV_SelectUserChatContacts_380", S0, 0, null, S0, S0).contains("0|3|carl"), "carl waits on bob's list");
        // what carl's client loads after bob's command 65: bob's own entry for carl, as a request (flag 1)
        assertTrue(call(carl, "GV_SelectUserChatSingleContact_380", (short) 2, 0, 2).contains("1|2|bob"));
        // carl approves the request (1): bob hears it (66)
        int code = Integer.parseInt(request.get(0).split("\\|")[0]);
        assertEquals(List.of("=0"), call(carl, "GV_UserChatContact_380", (short) 1, code, 3, 2, (short) 1, S0, S0, "", S0, S0, S0, S0, S0, S0, S0, S0));
        waitFor(bobHeard, "3:66");
    }

    /** Adding oneself, or a user who does not exist, is refused; 11 only takes a user who granted the caller unasked. */
    @Test
    void addingYourselfOrAnUnknownUserIsRefused() throws Exception {
        ClientSession bob = signIn("bob", new ArrayList<>());
        assertEquals(List.of("=5"), userChatContact(bob, 0, 2, 2, 1, null));
        assertEquals(List.of("=5"), userChatContact(bob, 0, 2, 99, 1, null));
        assertEquals(List.of("=5"), userChatContact(bob, 0, 1, 3, 1, null), "only for the caller's own list");
        assertEquals(List.of("=5"), userChatContact(bob, 11, 2, 3, 0, null), "carl granted bob nothing");
        ClientSession carl = signIn("carl", new ArrayList<>());
        // carl grants bob unasked (10, status 4): bob then takes carl in without asking
        call(carl, "GV_UserChatContact_380", (short) 10, 0, 3, 2, S0, S0, S0, null, (short) 4, S0, S0, S0, S0, S0, S0, S0);
        assertEquals(List.of("=0"), userChatContact(bob, 11, 2, 3, 0, null));
        assertTrue(call(bob, "GV_SelectUserChatContacts_380", S0, 0, null, S0, S0).contains("0|3|carl"));
    }

    /** A removed contact leaves the list and its groups; a renamed one keeps the name the caller gave it. */
    @Test
    void removeAndRenameAContact() throws Exception {
        ClientSession ann = signIn("ann", new ArrayList<>());
        assertEquals(List.of("=0"), call(ann, "GV_UpdateBuddyDisplayName_320", S0, S0, 2, "Bobby", "Bobby", S0, 0));
        assertEquals(List.of("=5"), call(ann, "GV_UpdateBuddyDisplayName_320", S0, S0, 99, "X", "X", S0, 0), "not ann's contact");
        assertTrue(displayNames(ann).contains("Bobby"), displayNames(ann).toString());
        assertEquals(List.of("=0"), userChatContact(ann, 3, 1, 3, 0, null));
        List<String> contacts = call(ann, "GV_SelectUserChatContacts_380", S0, 0, null, S0, S0);
        assertFalse(contacts.contains("0|3|carl"), contacts.toString());
        assertTrue(contacts.contains("0|2|bob"), contacts.toString());
        assertEquals(1, call(ann, "GV_SelectUserChatCategory_380", S0, 0, 0).size(), "carl left ann's group");
    }

    static List<String> displayNames(ClientSession s) {
        RemoteProcedureInterface p = s.getRemoteProcedure("GV_SelectUserChatContacts_380", 5, null);
        p.setParamValue(0, (short) 0);
        p.setParamValue(1, 0);
        p.setParamValue(3, (short) 0);
        p.setParamValue(4, (short) 0);
        p.executeQuery(true);
        List<String> names = new ArrayList<>();
        while (p.moveNext()) {
            names.add(p.getString(7));
        }
        p.close();
        return names;
    }

    /** A group is made (key answered), renamed and moved (order), deleted with its contacts' places; no empty name. */
    @Test
    void groupsAreMadeRenamedReorderedAndDeleted() throws Exception {
        ClientSession ann = signIn("ann", new ArrayList<>());
        assertEquals(List.of("=0"), call(ann, "GV_UserCategory", S0, 0, 1, " ", S0, (short) 1), "an empty name: no group, no key");
        int work = Integer.parseInt(call(ann, "GV_UserCategory", S0, 0, 1, "Work", S0, (short) 1).get(0).substring(1));
        assertTrue(work > 0);
        assertEquals(List.of("=0"), call(ann, "GV_UserCategory", (short) 1, work, 1, "Team", S0, (short) 0));
        assertTrue(call(ann, "GV_SelectUserGroups_320", S0).stream().anyMatch(r -> r.endsWith("|Team")));
        // drag bob into the new group, then delete it: bob's place there goes with it
        call(ann, "GV_UserChatContactCategory_380", S0, 1, 2, work, work);
        assertEquals(3, call(ann, "GV_SelectUserChatCategory_380", S0, 0, 0).size());
        ClientSession bob = signIn("bob", new ArrayList<>());
        assertEquals(List.of("=1"), call(bob, "GV_UserCategory", (short) 2, work, 2, null, S0, S0), "not bob's group");
        assertEquals(List.of("=0"), call(ann, "GV_UserCategory", (short) 2, work, 1, null, S0, S0));
        assertFalse(call(ann, "GV_SelectUserGroups_320", S0).stream().anyMatch(r -> r.endsWith("|Team")));
        assertEquals(2, call(ann, "GV_SelectUserChatCategory_380", S0, 0, 0).size());
    }

    /** A contact ann hides from sees her go offline at once and hears nothing of her next sign-in; another one does. */
    @Test
    void invisibleToAContactHidesThePresence() throws Exception {
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        List<String> carlHeard = new CopyOnWriteArrayList<>();
        signIn("bob", bobHeard);
        signIn("carl", carlHeard);
        ClientSession ann = signIn("ann", new ArrayList<>());
        assertEquals(List.of("=0"), call(ann, "GV_UpdateBlockUserFlag_380", "2", ",", true));
        waitFor(bobHeard, "1:51");
        carlHeard.clear();
        ann.signOut();
        waitFor(carlHeard, "1:51");
        carlHeard.clear();
        bobHeard.clear();
        signIn("ann", new ArrayList<>());
        waitFor(carlHeard, "1:50");
        assertFalse(bobHeard.contains("1:50"), bobHeard.toString());
    }

    /** Away (sent to the presence service as notifyContactStatus does) reaches bob; hidden and shown again, ann stays Away. */
    @Test
    void awayReachesTheContactsAndOutlastsHiding() throws Exception {
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        signIn("bob", bobHeard);
        ClientSession ann = signIn("ann", new ArrayList<>());
        app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "ann", 1, 309370, 56), "55\t56\t0", false, ann.getSender());
        waitFor(bobHeard, "1:56");
        call(ann, "GV_UpdateBlockUserFlag_380", "2", ",", true);
        waitFor(bobHeard, "1:51");
        bobHeard.clear();
        call(ann, "GV_UpdateBlockUserFlag_380", "2", ",", false);
        waitFor(bobHeard, "1:56");
        assertFalse(bobHeard.contains("1:55"), bobHeard.toString());
    }

    /** The start joins the contact menu: Send Address Book Contact stays (the book is started), Write an e-mail fills. */
    @Test
    void theStartJoinsTheContactMenu() throws Exception {
        AccessService messenger = (AccessService) startAnn().getMessengerModule();
        for (int i = 0; i < 100 && messenger.contactsById.get(2) == null; i++) {
            Thread.sleep(50);
        }
        List<String> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JPopupMenu popup = messenger.popupMenus.updateMainPopupState(1, (ContactNode) messenger.contactsById.get(2));
            for (java.awt.Component c : popup.getComponents()) {
                if (c instanceof JMenu menu) {
                    menu.setSelected(true);
                    for (java.awt.Component item : menu.getMenuComponents()) {
                        if (item instanceof AbstractButton button) {
                            shown.add(button.getActionCommand() + (button.isEnabled() ? "" : "-"));
                        }
                    }
                }
            }
            SwingUtilities.getWindowAncestor(messenger).dispose();
        });
        assertTrue(shown.contains("SendAddressBookAction") && shown.contains("EMailAction"), shown.toString());
    }

    static void waitFor(List<String> heard, String what) throws InterruptedException {
        for (int i = 0; i < 50 && !heard.contains(what); i++) {
            Thread.sleep(50);
        }
        assertTrue(heard.contains(what), what + " in " + heard);
    }

    /** A link the keep-alive drops (command 1) is lost, not working offline; signing in again tells the messenger. */
    @Test
    void aLostLinkIsDisconnectedAndSignsInAgain() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        ClientSession ann = signIn("ann", heard);
        assertFalse(ann.isWorkingOffline());
        ann.getClient().sendCommand(1, false);
        for (int i = 0; i < 50 && !ann.isDisconnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ann.isDisconnected());
        assertFalse(ann.isWorkingOffline(), "the connection monitor signs in again only when not working offline");
        ann.getClient().connect(false);
        waitFor(heard, "reconnect");
        assertFalse(ann.isDisconnected());
        ann.signOut();
        assertTrue(ann.isWorkingOffline(), "signed out: offline");
    }

    /** An address of another IM network (GV_UVAddress_730, the caller's own) shows to the users who have the owner. */
    @Test
    void anotherNetworksAddressShowsToTheContacts() throws Exception {
        ClientSession bob = signIn("bob", new ArrayList<>());
        ClientSession ann = signIn("ann", new ArrayList<>());
        Object[] insert = {(short) 0, 0, "bob@jabber.example", 0, S0, (short) 3, "", "xmpp.example:5222", 2, null};
        assertEquals(List.of("=5"), call(bob, "GV_UVAddress_730", withCaller(insert, 1)), "only for the caller");
        assertEquals(List.of("=0"), call(bob, "GV_UVAddress_730", insert));
        assertTrue(call(ann, "GV_SelectUserPublicIMChatContactSettings_320", S0, 0).stream().anyMatch(r -> r.endsWith("|3|bob@jabber.example")),
            "ann has bob");
        assertEquals(List.of(), call(bob, "GV_SelectUserPublicIMChatContactSettings_320", S0, 0).stream()
            .filter(r -> r.contains("jabber")).toList(), "bob's own address is not one of his contacts'");
    }

    static Object[] withCaller(Object[] params, int caller) {
        Object[] copy = params.clone();
        copy[8] = caller;
        return copy;
    }

    /** A chat line's note to carl, who is offline, is kept until carl has read ann's lines (command 31). */
    @Test
    void offlineChatLinesAreKeptUntilRead() throws Exception {
        ClientSession ann = signIn("ann", new ArrayList<>());
        app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "ann", 1, 3, 30, 0, (byte) 1, (byte) 0, 16896, 16, 0),
            "V2\r7\rhello", false, ann.getSender());
        ClientSession carl = signIn("carl", new ArrayList<>());
        assertEquals(List.of("1|1|"), call(carl, "GV_SelectUserChatLineOfflineMessages_910", S0).stream()
            .map(r -> "1" + r.substring(r.indexOf('|'))).toList());
        app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "carl", 3, 1, 31, 0, (byte) 1, (byte) 0, 16384, 16, 0), "", false,
            carl.getSender());
        assertEquals(List.of(), call(carl, "GV_SelectUserChatLineOfflineMessages_910", S0));
    }

    /** The presence list ann asks for on a refresh (85) gives bob as Away, not Online, and leaves invisible carl out. */
    @Test
    void aRefreshShowsAwayAndHidesTheInvisible() throws Exception {
        ClientSession bob = signIn("bob", new ArrayList<>());
        ClientSession carl = signIn("carl", new ArrayList<>());
        List<String> annHeard = new CopyOnWriteArrayList<>();
        ClientSession ann = signIn("ann", annHeard);
        // carl and bob are online for ann (told at her sign-in, 55, or by their own, 50, whichever came later)
        for (int i = 0; i < 50 && !((annHeard.contains("3:55") || annHeard.contains("3:50"))
            && (annHeard.contains("2:55") || annHeard.contains("2:50"))); i++) {
            Thread.sleep(50);
        }
        app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "bob", 2, 309370, 56), "55\t56\t0", false, bob.getSender());
        app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "carl", 3, 309370, 58), "55\t58\t0", false, carl.getSender());
        waitFor(annHeard, "2:56");
        waitFor(annHeard, "3:58");
        app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "ann", 1, 309370, 85), "0\t55", false, ann.getSender());
        for (int i = 0; i < 50 && annHeard.stream().noneMatch(h -> h.startsWith("309370:85=")); i++) {
            Thread.sleep(50);
        }
        String rows = annHeard.stream().filter(h -> h.startsWith("309370:85=")).findFirst().orElse("none");
        assertTrue(rows.contains("0\t56\t0\t") && rows.endsWith("\t2\r"), rows);
        assertFalse(rows.contains("\t3\r"), rows);
    }

    /**
     * ann sends two contacts of her address book to bob (SendAddressBookDialog, OK): bob gets the request, reads the
     * names the book keeps on the server, and Accept (GV_CopyAddressBookContact_301 as RequestResponseTask sends it) puts
     * them into his book.
     */
    @Test
    void addressBookContactsSentReachTheBuddy() throws Exception {
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        ClientSession bob = signIn("bob", bobHeard);
        com.uvc.AppContext ctx = startAnn();
        AccessService messenger = (AccessService) ctx.getMessengerModule();
        for (int i = 0; i < 100 && messenger.contactsById.get(2) == null; i++) {
            Thread.sleep(50);
        }
        for (String[] c : new String[][] {{"Dora Dean", "dora@example.net"}, {"Ed Evans", "ed@example.net"}}) {
            ctx.getAddressBookModule().createContactFromEmail(ctx.getGlobalPool().getUserIDCode(), new com.uvc.data.EmailInfoData(0, 0, 0, 0, c[0], c[0], c[1],
                com.uvc.data.EmailInfoData.EmailInfoType.EMAIL, true, false), false);
        }
        boolean[] sent = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            app.messenger.invite.SendAddressBookDialog dialog = new app.messenger.invite.SendAddressBookDialog(null, false, ctx, 2);
            javax.swing.JList<?> list = find(dialog.getContentPane(), javax.swing.JList.class);
            for (int row = 0; row < 2; row++) {
                // ticked as the user does: the row chosen, then the space bar
                list.setSelectedIndex(row);
                java.awt.event.KeyEvent space = new java.awt.event.KeyEvent(list, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_SPACE, ' ');
                java.util.Arrays.stream(list.getKeyListeners()).forEach(l -> l.keyPressed(space));
            }
            assertEquals(2, list.getSelectedIndices().length);
            sent[0] = dialog.sendInvitation();
        });
        assertTrue(sent[0]);
        waitFor(bobHeard, "1:100");
        int code = bobHeard.stream().filter(h -> h.startsWith("db:")).mapToInt(h -> Integer.parseInt(h.substring(3))).findFirst().orElse(0);
        List<String> offered = java.util.Arrays.stream(ctx.getAddressBookModule().getContacts(1, -1, false)).map(c -> "" + c.getCode()).toList();
        assertEquals(List.of("Dora|Dean|", "Ed|Evans|"), call(bob, "GV_SelectABContactRequest_380", S0, String.join(",", offered), code, 2), "the names offered");
        for (String record : offered) {
            call(bob, "GV_CopyAddressBookContact_301", (short) 1, code, Integer.parseInt(record), 2, (short) -1);
        }
        assertEquals(List.of("Dora", "Ed"), call(bob, "GV_SelectAddressBookContacts", 2).stream().map(r -> r.split("\\|")[2]).toList(), "bob's book");
        SwingUtilities.invokeAndWait(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).forEach(java.awt.Window::dispose));
    }

    /**
     * Add to Address Book, then Contact Details, on an address chip ("Dora Dean" <dora@example.net>): the details open
     * the contact the book found by the chip's address text (a note shows it), and add none again.
     */
    @Test
    void contactDetailsOfAnAddressChipOpenTheBooksContact() throws Exception {
        com.uvc.AppContext ctx = startAnn();
        com.uvc.data.MessageRecipientData dora = new com.uvc.data.MessageRecipientData(5, 0, 0, "dora@example.net", "Dora Dean");
        for (String kind : new String[] {"AddEmailToAddressBookAction", "ContactAction"}) {
            SwingUtilities.invokeAndWait(() -> new app.messenger.ui.RecipientAction(dora, kind, ctx).actionPerformed(new java.awt.event.ActionEvent(this, 0, kind)));
        }
        List<javax.swing.JOptionPane> notes = new ArrayList<>();
        for (int i = 0; i < 100 && notes.size() < 2; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                notes.clear();
                java.util.Arrays.stream(java.awt.Window.getWindows()).filter(java.awt.Window::isShowing).map(w -> find(w, javax.swing.JOptionPane.class))
                    .filter(p -> p != null && String.valueOf(p.getMessage()).contains("dora@example.net")).forEach(notes::add);
            });
        }
        assertEquals(2, notes.size(), "the new contact, then its details");
        assertEquals(1, ctx.getAddressBookModule().getContactsFromEmail(dora.getEmailAddress(), false).length);
        SwingUtilities.invokeAndWait(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).forEach(java.awt.Window::dispose));
    }

    /** A request (100-199) is kept in its recipient's Inbox even while it is away; a plain message or a folder notice is not. */
    @Test
    void onlyARequestIsKeptForItsRecipient() throws Exception {
        ClientSession ann = signIn("ann", new ArrayList<>());
        for (int cmd : new int[] {100, 0, 150}) {
            app.contacts2.ChatContactList.sendMessageVia(new ChannelRequest("", "ann", 1, 3, cmd, 0, (byte) 1, (byte) 0, 0x80000, 16, 0),
                "V2.00 0\n5", false, ann.getSender());
        }
        ClientSession carl = signIn("carl", new ArrayList<>());
        List<String> fromAnn = call(carl, "GV_SelectUserMessages_800", S0, S0, 0, 3).stream().filter(r -> r.endsWith("|1|3")).toList();
        assertEquals(1, fromAnn.size(), fromAnn.toString());
    }

    /** Each sound is one of the shipped files unless the theme names another; a sound turned off has none. */
    @Test
    void soundsAreTheShippedFilesUnlessOff() throws Exception {
        common.UserPreferences prefs = new common.UserPreferences(Files.createTempDirectory("prefs").toFile());
        prefs.playAlertSound = prefs.playBeepSound = prefs.playChatSound = prefs.playInstantMessageSound = true;
        prefs.playNewMessagesSound = prefs.playOnlineSound = prefs.playRequestSound = prefs.playSentSound = true;
        Properties theme = new Properties();
        theme.setProperty("Sound.ONLINE", "/Sounds/alert.wav");
        for (settings.SoundType type : settings.SoundType.values()) {
            assertTrue(prefs.getSoundUrl(type, theme, true, true) != null, type + " is shipped");
        }
        assertTrue(prefs.getSoundUrl(settings.SoundType.ONLINE, theme, false, true).getPath().endsWith("/alert.wav"));
        assertTrue(prefs.getSoundUrl(settings.SoundType.REQUEST, theme, false, true).getPath().endsWith("/request.wav"));
        prefs.playRequestSound = false;
        assertEquals(null, prefs.getSoundUrl(settings.SoundType.REQUEST, theme, false, true));
        assertTrue(prefs.getSoundUrl(settings.SoundType.REQUEST, theme, false, false) != null, "the setting is not asked");
    }

    com.uvc.AppContext startAnn() throws Exception {
        return ProgramStart.start(server, "ann", null);
    }

    /**
     * shown again after hiding, an Online user is announced as at sign-in (50 with the client version), not as 55;
     * its account row is Online (55), the status its client sends the contact then (AccessService.setContactOnline).
     */
    @Test
    void shownAgainIsAnnouncedAsAtSignIn() throws Exception {
        List<String> annHeard = new CopyOnWriteArrayList<>();
        signIn("ann", annHeard);
        ClientSession bob = signIn("bob", new ArrayList<>());
        assertTrue(call(bob, "GV_SelectUserActiveProfiles", S0).get(0).endsWith("|55"));
        call(bob, "GV_UpdateBlockUserFlag_380", "1", ",", true);
        waitFor(annHeard, "2:51");
        // what ann hears once hidden from (bob's sign-in may reach her as 50 or, both signing in at once, as 55)
        int hidden = annHeard.indexOf("2:51");
        call(bob, "GV_UpdateBlockUserFlag_380", "1", ",", false);
        ProgramStart.waitFor(() -> annHeard.subList(hidden, annHeard.size()).contains("2:50"), annHeard::toString);
        assertFalse(annHeard.subList(hidden, annHeard.size()).contains("2:55"), annHeard.toString());
    }

    /**
     * on ann's list: bob gets his address for Write an e-mail; bob dragged onto a group, or onto and off the no-group node, is so on the server; copied into a second group and deleted under one, in the other; a group selected (also the tree's selected path, which
     * a drag reads) opens the Messenger menu, whose Rename Group... edits it and Delete Group... deletes it on the server; Sort Contacts By > Online / Offline puts online bob in the Online group.
     */
    @Test
    void addressesGroupsAndSortWorkOnTheList() throws Exception {
        signIn("bob", new ArrayList<>());
        ClientSession ann = signIn("ann", new ArrayList<>());
        String team = call(ann, "GV_UserCategory", S0, 0, 1, "Team", S0, (short) 1).get(0).substring(1);
        AccessService messenger = (AccessService) startAnn().getMessengerModule();
        ProgramStart.waitFor(() -> messenger.contactsById.get(2) instanceof ContactNode bob && bob.findEmailEntry(model.EmailType.PERSONAL) != null);
        ProgramStart.waitFor(() -> ProgramStart.onEdt(() -> messenger.findChildNode((ContactNode2) messenger.rootNode.getChildAt(0), 6, team) != null));
        // drags: bob dropped on Team is in Team on the server, dropped on the no-group node in none, from there on Team in Team
        String contacts = groupsOfBob(ann).get(0);
        assertEquals(List.of(team), dragBob(messenger, ann, contacts, team, false));
        assertEquals(List.of(), dragBob(messenger, ann, team, "", false));
        assertEquals(List.of(team), dragBob(messenger, ann, "", team, false));
        // a Ctrl drag onto Contacts puts bob in both groups; Delete under Team leaves him in Contacts, on screen and on the server
        assertEquals(java.util.stream.Stream.of(contacts, team).sorted().toList(), dragBob(messenger, ann, team, contacts, true));
        assertTrue(ProgramStart.onEdt(() -> {
            ContactNode2 account = (ContactNode2) messenger.rootNode.getChildAt(0);
            messenger.contactTree.setSelectionPath(new javax.swing.tree.TreePath(messenger.findMatchingNodes(messenger.findChildNode(account, 6, team), 2, null)[0].getPath()));
            messenger.actionPerformed(new java.awt.event.ActionEvent(this, 0, "RemoveMessengerContactAction"));
            return messenger.findMatchingNodes(messenger.findChildNode(account, 6, team), 2, null) == null
                && messenger.findMatchingNodes(messenger.findChildNode(account, 6, contacts), 2, null) != null;
        }));
        assertEquals(List.of(contacts), groupsOfBob(ann));
        ProgramStart.onEdt(() -> {
            ContactNode2 group = messenger.findChildNode((ContactNode2) messenger.rootNode.getChildAt(0), 6, team);
            messenger.contactTree.setSelectionPath(new javax.swing.tree.TreePath(group.getPath()));
            assertEquals(group, messenger.contactTree.getSelectedPath().getLastPathComponent());
            // the Messenger menu opens with the group selected; its Contact Group > Rename Group... edits the group, Delete Group... deletes it
            messengerMenuItem(messenger, "EditGroupAction").doClick();
            assertEquals(new javax.swing.tree.TreePath(group.getPath()), messenger.contactTree.getEditingPath());
            messenger.contactTree.cancelEditing();
            messengerMenuItem(messenger, "DeleteGroupAction").doClick();
            return null;
        });
        messenger.waitForForwardList(10000);
        ProgramStart.onEdt(() -> {
            messenger.actionPerformed(new java.awt.event.ActionEvent(this, 0, "SortByAction2"));
            return null;
        });
        assertFalse(call(ann, "GV_SelectUserGroups_320", S0).stream().anyMatch(r -> r.endsWith("|Team")));
        ProgramStart.waitFor(() -> ProgramStart.onEdt(() -> {
            ContactNode2 online = messenger.rootNode.getChildCount() == 0 ? null : messenger.findChildNode((ContactNode2) messenger.rootNode.getChildAt(0), 0, null);
            return online != null && online.getChildCount() > 0 && ((ContactNode) ((ContactNode2) online.getChildAt(0)).getUserObject()).getUserId() == 2;
        }));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(messenger).dispose());
    }

    /** The item of the main window's Messenger menu with the action command, the menu and its submenus opened as by the user. */
    static AbstractButton messengerMenuItem(AccessService messenger, String command) {
        javax.swing.JMenuBar bar = ((javax.swing.JFrame) SwingUtilities.getWindowAncestor(messenger)).getJMenuBar();
        JMenu menu = java.util.stream.IntStream.range(0, bar.getMenuCount()).mapToObj(bar::getMenu).filter(m -> m.getText().equals("Messenger")).findFirst().get();
        menu.setSelected(true);
        for (java.awt.Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu sub) {
                sub.setSelected(true);
                for (java.awt.Component item : sub.getMenuComponents()) {
                    if (item instanceof AbstractButton button && command.equals(button.getActionCommand())) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    /** Drops bob's row under the group from on the group to (copy: a Ctrl drag) as the tree's drop does; answers his groups on the server. */
    static List<String> dragBob(AccessService messenger, ClientSession ann, String from, String to, boolean copy) {
        ProgramStart.onEdt(() -> {
            ContactNode2 account = (ContactNode2) messenger.rootNode.getChildAt(0);
            messenger.moveContactNode(messenger.findMatchingNodes(messenger.findChildNode(account, 6, from), 2, null)[0], messenger.findChildNode(account, 6, to), false, copy);
            return null;
        });
        return groupsOfBob(ann);
    }

    static List<String> groupsOfBob(ClientSession ann) {
        return call(ann, "GV_SelectUserChatCategory_380", S0, 0, 2).stream().map(r -> r.substring(r.lastIndexOf('|') + 1)).sorted().toList();
    }

    /** After Change Handle, the sign-in after a lost link goes with the new handle, which the server takes. */
    @Test
    void aChangedHandleSignsInAgain() throws Exception {
        ClientSession ann = signIn("ann", new ArrayList<>());
        extras.ChangeHandlePanel page = new extras.ChangeHandlePanel(new com.uvc.AppContext(ann, new common.UserPreferences(ProgramStart.temp("prefs"))), false);
        page.componentShown();
        find(page, javax.swing.JTextField.class).setText("annie");
        assertTrue(page.doOk(true));
        ann.getClient().sendCommand(1, true);
        assertTrue(ann.signIn());
    }
}
