// The mail jobs on history, export and request mails, run from the start against the server stand-in, and the rules they rest on.
package app.messenger.ui;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.frame;
import static com.uvc.ProgramStart.onEdt;
import static com.uvc.ProgramStart.signIn;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;
import com.uvc.Main;
import com.uvc.ProgramStart;
import com.uvc.database.RemoteProcedureInterface;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class MailHistoryJobsTest {

    private static StandInServer server;
    private static File serverData;
    private static MailboxController mail;

    @BeforeAll
    static void start() throws Exception {
        serverData = Files.createTempDirectory("standin").toFile();
        server = standIn(serverData);
        mail = find(frame(ProgramStart.start(server, "ann", null)), MailboxController.class);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static ClientSession session(String handle) {
        return signIn(server.getPort(), handle, null);
    }

    /** Runs SQL on the stand-in's own database (the stand-in opens it per call, in this JVM). */
    private static void serverSql(String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(serverData, "standin").getAbsolutePath(), "sa", "");
             Statement s = c.createStatement()) {
            for (String line : sql) {
                s.execute(line);
            }
        }
    }

    private static List<Object[]> rows(ClientSession s, String name, Object... params) {
        RemoteProcedureInterface rp = s.getRemoteProcedure(name, params.length, null);
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Short) {
                rp.setParamValue(i, (short) (Short) params[i]);
            } else if (params[i] instanceof Integer) {
                rp.setParamValue(i, (int) (Integer) params[i]);
            } else {
                rp.setParamValue(i, (String) params[i]);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        if (rp.executeQuery(false) == 0) {
            while (rp.moveNext()) {
                rows.add(new Object[] {rp.getLong(0)});
            }
        }
        rp.close();
        return rows;
    }

    @Test
    void historyWithBobListsTheMailsBothWaysButNotCarls() throws Exception {
        SwingUtilities.invokeAndWait(() -> mail.openMessageWindow(2, null, false));
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < 100 && !subjects.contains("Re: Lunch on Friday?"); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                subjects.clear();
                for (Window w : Window.getWindows()) {
                    HistoryDialog h = w.isShowing() ? find(w, HistoryDialog.class) : null;
                    for (int r = 0; h != null && r < h.tableModel.getRowCount(); r++) {
                        subjects.add(h.tableModel.getRow(r).message.getSubject());
                    }
                }
            });
        }
        assertTrue(subjects.containsAll(List.of("Lunch on Friday?", "Re: Lunch on Friday?")), subjects.toString());
        assertTrue(!subjects.contains("Project notes"), "carl's mail is not in bob's history");
    }

    /** History with an address (no user of the program) lists the caller's mail from it, not another's. */
    @Test
    void historyWithAnAddressListsTheCallersMailFromIt() throws Exception {
        serverSql("INSERT INTO User_Messages (Code, UserCode, FromUserCode, ToUserCode, Subject, Handle, MessageDate) VALUES"
            + " (910, 1, 0, 1, 'Offsite', 'Dora <dora@example.net>', CURRENT_TIMESTAMP), (911, 2, 0, 2, 'Offsite', 'dora@example.net', CURRENT_TIMESTAMP)");
        List<Object[]> found = rows(session("ann"), "GV_SelectUserMessageHistory_830", (short) 0, 1, "dora@example.net", (short) 0);
        assertEquals(1, found.size());
        assertEquals(910, found.get(0)[0]);
    }

    @Test
    void historySearchFindsOnlyThatPersonsMatchingMailsOfTheCaller() {
        ClientSession ann = session("ann");
        List<Object[]> noon = rows(ann, "GV_SearchUserMessageHistory_830", (short) 0, "%SHALL WE%", (short) 0, 1, 2, null);
        assertEquals(1, noon.size(), "bob's lunch mail, found in its text whatever the case");
        assertTrue(rows(ann, "GV_SearchUserMessageHistory_830", (short) 0, "%noon%", (short) 0, 1, 3, null).isEmpty(), "not with carl");
        assertTrue(rows(ann, "GV_SearchUserMessageHistory_830", (short) 0, "%", (short) 0, 2, 1, null).isEmpty(), "not bob's mailbox");
    }

    @Test
    void exportToMboxTakesTodaysMailWhenTheRangeEndsToday() throws Exception {
        File target = new File(Files.createTempDirectory("export").toFile(), "inbox.mbox");
        boolean[] started = new boolean[1];
        java.lang.reflect.Field name = ExportWizard.class.getDeclaredField("filenameField");
        name.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            ExportWizard wizard = new ExportWizard(null, false, mail, mail.session, mail.appContext);
            try {
                ((javax.swing.JTextField) name.get(wizard)).setText(target.getPath());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            started[0] = wizard.startExport();
        });
        assertTrue(started[0]);
        String mbox = "";
        for (int i = 0; i < 100 && !mbox.contains("Project notes"); i++) {
            Thread.sleep(100);
            mbox = target.exists() ? Files.readString(target.toPath(), StandardCharsets.UTF_8) : "";
        }
        assertTrue(mbox.startsWith("From "), mbox);
        assertTrue(mbox.contains("Lunch on Friday?"), "the mail of today, ninety minutes old");
        assertTrue(mbox.contains("Project notes"));
    }

    @Test
    void anAppointmentRequestIsAcceptedOnceIntoTheInviteesCalendar() throws Exception {
        serverSql("INSERT INTO CalendarItems (Code, UserCode, Subject, Location, StartDate, EndDate, Organizer, Uid)"
                + " VALUES (500, 2, 'Review', 'Room 4', TIMESTAMP '2026-12-21 10:00:00', TIMESTAMP '2026-12-21 11:00:00', 'bob', 'u-1')",
            "INSERT INTO User_Messages (Code, UserCode, FromUserCode, ToUserCode, Cmd, Subject, MessageDate, CreatedDate) VALUES (900, 1, 2, 1, 101,"
                + " 'Review', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
            "INSERT INTO Invitation (Code, UserCode, TableRef, TableRefCode, RecipientType, RecipientUserCode, RequestType, MessageCode)"
                + " VALUES (700, 2, 1, 500, 1, 1, 101, 900)");
        ClientSession ann = session("ann");
        List<Object[]> offered = rows(ann, "GV_SelectAppointmentRequest_550", (short) 0, "700", 900, 1);
        assertEquals(1, offered.size());
        assertEquals(500, offered.get(0)[0]);
        assertTrue(rows(ann, "GV_SelectAppointmentRequest_550", (short) 0, "700", 900, 2).isEmpty(), "only for the mail's owner");

        RemoteProcedureInterface copy = ann.getRemoteProcedure("GV_CopyCalendar_550", 5, null);
        copy.setParamValue(0, (short) 0);
        copy.setParamValue(1, 900);
        copy.setParamValue(2, 500);
        copy.setParamValue(3, 0);
        copy.setParamValue(4, 1);
        assertEquals(0, copy.executeSql(2));
        copy.close();
        List<Object[]> mine = rows(ann, "GV_SelectAppointmentRequest_550", (short) 100, "u-1", 900, 1);
        assertEquals(1, mine.size(), "the copy in ann's calendar, found by its UID");
        assertNotEquals(500, mine.get(0)[0]);

        ClientSession bob = session("bob");
        RemoteProcedureInterface steal = bob.getRemoteProcedure("GV_ApproveDeclineMessageRequest_380", 5, null);
        steal.setParamValue(0, (short) 1);
        steal.setParamValue(1, "700");
        steal.setParamValue(2, 900);
        steal.setParamValue(3, (short) 16);
        steal.setParamValue(4, 2);
        assertNotEquals(0, steal.executeSql(2), "bob cannot answer ann's request mail");
        steal.close();
    }

    /** The invitees of an appointment come with their answer as the calendar reads it (1 accepted, 2 declined). */
    @Test
    void appointmentInviteesComeWithTheirAnswers() throws Exception {
        serverSql("INSERT INTO CalendarItems (Code, UserCode, Subject, CalendarType) VALUES (510, 2, 'Retro', 0)",
            "INSERT INTO Invitation (Code, UserCode, TableRef, TableRefCode, RecipientUserCode, Status) VALUES (710, 2, 1, 510, 1, 16),"
                + " (711, 2, 1, 510, 3, 32)");
        List<calendar.CalendarDataBuilder.Invitee> invitees = calendar.CalendarDataBuilder.loadCalendarData(session("bob"), true, 510, 0, null);
        assertEquals(List.of(1, 2), invitees.stream().map(i -> i.status).toList());
    }

    @Test
    void aFilterFromBobsMessageShowsItsSenderCondition() throws Exception {
        SwingUtilities.invokeAndWait(() -> mail.createFilterFromEmail("bob"));
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 50 && seen.isEmpty(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    filters.RuleListPanel rules = w.isShowing() && !"main".equals(w.getName()) ? find(w, filters.RuleListPanel.class) : null;
                    javax.swing.JTable table = rules == null ? null : find(rules, javax.swing.JTable.class);
                    if (table != null) {
                        for (int r = 0; r < table.getRowCount(); r++) {
                            seen.add(table.getValueAt(r, 0) + "|" + table.getValueAt(r, 2));
                        }
                        seen.add("height " + (rules.getHeight() > 40));
                        w.dispose();
                    }
                }
            });
        }
        assertTrue(seen.contains("height true"), seen.toString());
        assertEquals(2, seen.size(), seen.toString());
        assertTrue(seen.get(0).endsWith("|bob"), seen.toString());
    }

    @Test
    void aMailFromBobMatchingAnRuleOfAnnIsMarkedReadAsItComesIn() throws Exception {
        filters.MessageFilter rule = new filters.MessageFilter(0, "bob", common.FilterType.FILTER, null, 0, 0, true);
        rule.rules = new ArrayList(List.of(new model.FilterRule(0, 0, 1, null, 0, "bob")));
        rule.actions = new ArrayList(List.of(new model.ActionFilter(0, 0, 4, "")));
        mail.filters = new filters.MessageFilter[] {rule};
        try {
            serverSql("INSERT INTO User_Messages (Code, UserCode, FromUserCode, ToUserCode, Cmd, Subject, MessageDate, CreatedDate)"
                + " VALUES (950, 2, 2, 1, 0, 'Rule test', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
            ClientSession bob = session("bob");
            messenger.protocol.ChannelRequest packet = new messenger.protocol.ChannelRequest("Rule test", "bob", 2, 1, 0, 0, (byte) 1,
                (byte) 0, 0, 16, 950);
            assertTrue(bob.getConnection().send(200, "Filed by a rule", false, packet, true));
            int flags = -1;
            for (int i = 0; i < 50 && (flags < 0 || (flags & 0x80) == 0); i++) {
                Thread.sleep(100);
                try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(serverData, "standin").getAbsolutePath(), "sa", "");
                     java.sql.ResultSet r = c.createStatement().executeQuery("SELECT BitFlags FROM User_Messages WHERE UserCode = 1 AND Subject = 'Rule test'")) {
                    flags = r.next() ? r.getInt(1) : -1;
                }
            }
            assertTrue(flags >= 0 && (flags & 0x80) != 0, "ann's copy, read by her rule: " + flags);
        } finally {
            mail.filters = new filters.MessageFilter[0];
        }
    }

    @Test
    void theSelectedMailIsSavedAsAnEmlFileWithItsHeadersAndText() throws Exception {
        MessageData[][] selected = new MessageData[1][];
        for (int i = 0; i < 50 && (selected[0] == null || selected[0].length == 0); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> selected[0] = mail.getSelectedMessages());
        }
        assertTrue(selected[0].length > 0, "the first mail of the Inbox is selected at the start");
        File target = new File(Files.createTempDirectory("eml").toFile(), "saved.eml");
        SwingUtilities.invokeAndWait(() -> mail.exportToFile(target, selected[0][0]));
        String eml = Files.readString(target.toPath(), StandardCharsets.UTF_8);
        assertTrue(eml.contains("Subject: " + selected[0][0].getSubject()), eml);
        assertTrue(eml.contains("MIME-Version: 1.0"), eml);
    }

    @Test
    void aQuickActionFromItsMenuMarksTheSelectedMailUnreadOnTheServer() throws Exception {
        filters.MessageFilter unread = new filters.MessageFilter(77, "Unread", common.FilterType.FLAGGED_SEARCH, null, 0, 0, true);
        unread.rules = new ArrayList();
        unread.actions = new ArrayList(List.of(new model.ActionFilter(0, 77, 5, "")));
        MessageData[][] selected = new MessageData[1][];
        for (int i = 0; i < 50 && (selected[0] == null || selected[0].length == 0); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> selected[0] = mail.getSelectedMessages());
        }
        int code = selected[0][0].getDBCode();
        serverSql("UPDATE User_Messages SET BitFlags = 128 WHERE Code = " + code);
        mail.flaggedSearches = new filters.MessageFilter[] {unread};
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new java.awt.event.ActionEvent(mail, 0, "QuickActionsAction" + 77)));
        int flags = 128;
        for (int i = 0; i < 50 && (flags & 0x80) != 0; i++) {
            Thread.sleep(100);
            try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(serverData, "standin").getAbsolutePath(), "sa", "");
                 java.sql.ResultSet r = c.createStatement().executeQuery("SELECT BitFlags FROM User_Messages WHERE Code = " + code)) {
                flags = r.next() ? r.getInt(1) : 128;
            }
        }
        assertEquals(0, flags & 0x80, "the selected mail is unread after the quick action");
    }

    /** The contacts linked to a mail (Link to Contacts) are stored on the server and come back with the mail. */
    @Test
    void contactsLinkedToAMailComeBackWithIt() throws Exception {
        MessageData lunch = inboxMessage("Lunch on Friday?");
        assertTrue(common.links.ContactLinks.update(mail.session, 100, lunch.getDBCode(), lunch.getFolderCode(),
            lunch.getAccountCode(), 0, "2:Ed Evans", "Ed Evans"));
        assertEquals("2:Ed Evans", inboxMessage("Lunch on Friday?").header);
    }

    private static MessageData inboxMessage(String subject) throws Exception {
        mail.selectFolder(mail.rootFolder, true, true, false);
        for (Object m : new ArrayList<Object>(mail.rootFolder.getItems())) {
            if (subject.equals(((MessageData) m).getSubject())) {
                return (MessageData) m;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    /** Delete on a request mail's pane (one no longer valid) deletes the mail on the server, as the list's Delete does. */
    @Test
    void deletingARequestFromItsPaneDeletesItsMailOnTheServer() throws Exception {
        messenger.protocol.ChannelRequest packet = new messenger.protocol.ChannelRequest("", "bob", 2, 1, 101, 0, (byte) 1, (byte) 0, 0, 16, 0);
        assertTrue(session("bob").getConnection().send(200, "V2.00 0\n502\n\nInvitationCodes:799", false, packet, true));
        MessageData[] request = new MessageData[1];
        for (int i = 0; i < 50 && request[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> mail.draftsFolder.getItems().stream().filter(m -> m.getCmd() == 101).forEach(m -> request[0] = m));
        }
        SwingUtilities.invokeAndWait(() -> {
            RequestMessageHandler pane = new RequestMessageHandler((com.uvc.gui.PrintableEditor) mail.bodyPane, mail.appContext, mail);
            pane.request = request[0];
            pane.actionPerformed(new java.awt.event.ActionEvent(this, 0, "DeleteAction"));
        });
        int deleted = 0;
        for (int i = 0; i < 50 && deleted != 4; i++) {
            Thread.sleep(100);
            try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(serverData, "standin").getAbsolutePath(), "sa", "");
                 java.sql.ResultSet r = c.createStatement().executeQuery("SELECT StatusDeleted2 FROM User_Messages WHERE Code = " + request[0].getDBCode())) {
                deleted = r.next() ? r.getInt(1) : -1;
            }
        }
        assertEquals(4, deleted, "ann's copy of the request is deleted on the server");
    }

    /** A request that comes while signed in keeps statusFlags 0 (its live mark apart), so its pane offers Accept at once. */
    @Test
    void aRequestComingWhileSignedInOffersAcceptAtOnce() throws Exception {
        messenger.protocol.ChannelRequest packet = new messenger.protocol.ChannelRequest("", "bob", 2, 1, 102, 0, (byte) 1, (byte) 0, 0, 16, 0);
        assertTrue(session("bob").getConnection().send(200, "V2.00 0\n503\n\nInvitationCodes:798", false, packet, true));
        MessageData[] request = new MessageData[1];
        waitFor(() -> onEdt(() -> mail.draftsFolder != null && (request[0] = mail.draftsFolder.getItems().stream().filter(m -> m.getCmd() == 102).findFirst()
            .orElse(null)) != null), "the request is listed");
        javax.swing.text.html.HTMLDocument doc = new javax.swing.text.html.HTMLDocument();
        SwingUtilities.invokeAndWait(() -> new RequestMessageHandler((com.uvc.gui.PrintableEditor) mail.bodyPane, mail.appContext, mail)
            .insertActionButtons(request[0], doc, 0, true));
        assertTrue(doc.getText(0, doc.getLength()).contains("<AcceptButton>"), "Accept is offered");
    }
}
