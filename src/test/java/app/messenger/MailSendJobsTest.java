package app.messenger;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.folder;
import static com.uvc.ProgramStart.frame;
import static com.uvc.ProgramStart.mailServer;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.start;
import static com.uvc.ProgramStart.startMail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MailboxController;
import app.messenger.ui.MessageDetailPanel;
import app.messenger.ui.MessageRow;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.uvc.Main;
import com.uvc.ProgramStart;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.MessengerInterface;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.ui.SpellTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import client.session.ClientSession;

import shared.RecipientField;
import shared.RecipientParser;
import standin.mail.MailServer;
import standin.server.StandInServer;

/**
 * The mail-writing jobs from the start: compose and send (a new message with an attachment and a receipt request
 * to a user of the program, given its e-mail address by Yes to the mixed-recipients question, reaches bob's mailbox
 * by SMTP), reply and reply to all between users (through the server stand-in's message copies), and the
 * recipient rules they rest on.
 */
class MailSendJobsTest {

    @Test
    void newMessageSentFromTheComposeWindowArrivesInTheMailbox() throws Exception {
        GreenMail mail = mailServer();
        try (StandInServer server = standIn(null)) {
            MailboxController shown = startMail(server, "ann", null);
            File report = new File(Files.createTempDirectory("files").toFile(), "report.txt");
            Files.writeString(report.toPath(), "Quarterly report");
            SwingUtilities.invokeAndWait(() -> shown.actionPerformed(new ActionEvent(shown, 0, "NewAction")));
            MessageDetailPanel[] compose = new MessageDetailPanel[1];
            for (int i = 0; i < 50 && compose[0] == null; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && !"main".equals(w.getName())) {
                            compose[0] = find(w, MessageDetailPanel.class);
                        }
                    }
                });
            }
            assertNotNull(compose[0], "New opens the compose window");
            SwingUtilities.invokeAndWait(() -> {
                find(compose[0], RecipientField.class).setText("bob; carl@example.org");
                find(compose[0], SpellTextField.class).setText("Compose test");
                JEditorPane body = find(compose[0], JEditorPane.class, "PasteSafeEditor");
                body.replaceSelection("Hello Bob");
                body.replaceSelection("\n");
                body.replaceSelection("See you");
                assertTrue(find(compose[0], core.attachments.AttachmentListModel.class).addFile(report));
                javax.swing.JMenuBar menus = ((javax.swing.JFrame) SwingUtilities.getWindowAncestor(compose[0])).getJMenuBar();
                menuItem(menus, "Request read receipt").doClick();
                // View > Zoom In draws the body larger, Normal Size as it opened; a zoom does not go out with the mail
                float opened = drawnSize(body);
                menuItem(menus, "Zoom In").doClick();
                assertTrue(drawnSize(body) > opened, "Zoom In draws the body larger");
                menuItem(menus, "Normal Size").doClick();
                assertEquals(opened, drawnSize(body));
                menuItem(menus, "Zoom Out").doClick();
            });
            // a user of the program with an e-mail address: Yes to "Mixed UVC and email recipients" puts bob's address in
            SwingUtilities.invokeLater(() -> find(SwingUtilities.getWindowAncestor(compose[0]), AbstractButton.class, "Send").doClick());
            javax.swing.JOptionPane[] mixed = new javax.swing.JOptionPane[1];
            for (int i = 0; i < 100 && mixed[0] == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    mixed[0] = w.isShowing() && w instanceof javax.swing.JDialog ? find(w, javax.swing.JOptionPane.class) : mixed[0];
                }
            }
            SwingUtilities.invokeAndWait(() -> mixed[0].setValue(javax.swing.JOptionPane.YES_OPTION));
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(find(compose[0], RecipientField.class).getTextPane().getText().contains("bob@example.org"));
                find(SwingUtilities.getWindowAncestor(compose[0]), AbstractButton.class, "Send").doClick();
            });
            assertTrue(mail.waitForIncomingEmail(10000, 1), "the message reaches the mail server");
            MimeMessage received = mail.getReceivedMessagesForDomain("bob@example.org")[0];
            assertEquals("Compose test", received.getSubject());
            assertEquals("Ann Archer <ann@example.org>", received.getHeader("Disposition-Notification-To", null), "the receipt asked for");
            // the Outbox reads the attachment back from the row the compose window stored and sends its file
            javax.mail.BodyPart file = ((javax.mail.Multipart) received.getContent()).getBodyPart(1);
            assertEquals("report.txt", file.getFileName());
            assertEquals("Quarterly report", GreenMailUtil.getBody(file).trim());
            String body = GreenMailUtil.getBody(((javax.mail.Multipart) received.getContent()).getBodyPart(0));
            assertTrue(body.contains("Hello Bob"), "the body is sent whole: " + body);
            assertFalse(body.contains("<p style=\"margin: 0\">&nbsp;</p>H"), "no paragraph between the letters: " + body);
            assertTrue(body.matches("(?s).*Hello Bob\\s*</p>\\s*<p style=\"margin: 0\">\\s*See you.*"), "a line of its own each: " + body);
            assertFalse(body.contains("font-size"), "no zoom in the mail: " + body);
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown).dispose());
        } finally {
            mail.stop();
        }
    }

    @Test
    void receivedMessageCanBeRepliedToAndForwarded() throws Exception {
        try (StandInServer server = standIn(null)) {
            Frame main = frame(start(server, "ann", null));
            MailboxController mailbox = find(main, MailboxController.class);
            JTable table = find(mailbox, JTable.class, "MessageListTable");
            int[] lunch = {-1};
            for (int i = 0; i < 100 && lunch[0] < 0; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (int row = 0; row < mailbox.getMessageModel().getRows().size(); row++) {
                        if ("Lunch on Friday?".equals(((MessageRow) mailbox.getMessageModel().getRows().get(row)).message.getSubject())) {
                            lunch[0] = row;
                        }
                    }
                });
            }
            assertTrue(lunch[0] >= 0, "bob's seeded message is in the Inbox");
            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(lunch[0], lunch[0]));
            Thread.sleep(500);
            Frame shown = main;
            SwingUtilities.invokeAndWait(() -> {
                // a received message is no "system message" to the reply and forward rules
                assertTrue(find(shown, AbstractButton.class, "Reply").isEnabled(), "Reply");
                assertTrue(find(shown, AbstractButton.class, "Forward").isEnabled(), "Forward");
                shown.dispose();
            });
        }
    }

    /** Reply: ann's reply to bob's message reaches bob (his session hears it, naming his own stored copy), not ann's Inbox. */
    @Test
    void replyToAnotherUsersMessageReachesThatUser() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mailbox = startAnn(server);
            List<String> bobHeard = new CopyOnWriteArrayList<>();
            ClientSession bob = signIn(server, "bob", bobHeard);
            selectSubject(mailbox, "Lunch on Friday?");
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "ReplyAction")));
            MessageDetailPanel compose = composeWindow();
            assertNotNull(compose, "Reply opens the compose window");
            SwingUtilities.invokeAndWait(() -> {
                find(compose, JEditorPane.class, "PasteSafeEditor").setText("Noon is fine");
                find(SwingUtilities.getWindowAncestor(compose), AbstractButton.class, "Send").doClick();
            });
            int code = heardMessage(bobHeard, 1);
            assertTrue(code > 0, "bob hears ann's reply: " + bobHeard);
            assertTrue(details(bob, code).contains("Noon is fine"), "the copy is bob's, with the body");
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
            bob.signOut();
        }
    }

    /**
     * A message to several users (a reply to all is one): each gets its own copy with the other recipients, so its reply
     * to all goes to them; carl, not signed in, finds his copy when he comes.
     */
    @Test
    void messageToSeveralUsersIsKeptForEachWithItsRecipients() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mailbox = startAnn(server);
            List<String> bobHeard = new CopyOnWriteArrayList<>();
            ClientSession bob = signIn(server, "bob", bobHeard);
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "NewAction")));
            MessageDetailPanel compose = composeWindow();
            assertNotNull(compose, "New opens the compose window");
            SwingUtilities.invokeAndWait(() -> {
                // the Cc/Bcc link opens the collapsed Cc and Bcc rows and closes them again
                com.uvc.ui.controls.CollapsiblePanel ccBcc = find(compose, com.uvc.ui.controls.CollapsiblePanel.class);
                compose.actionPerformed(new ActionEvent(compose, 0, "ShowHideCcBccAction"));
                assertTrue(ccBcc.isExpanded() && ccBcc.isVisible(), "Cc and Bcc shown");
                compose.actionPerformed(new ActionEvent(compose, 0, "ShowHideCcBccAction"));
                assertFalse(ccBcc.isExpanded());
                find(compose, RecipientField.class).setText("bob; carl");
                find(compose, SpellTextField.class).setText("Team lunch");
                find(compose, JEditorPane.class, "PasteSafeEditor").setText("All of us on Friday?");
                find(SwingUtilities.getWindowAncestor(compose), AbstractButton.class, "Send").doClick();
            });
            int code = heardMessage(bobHeard, 1);
            assertTrue(code > 0, "bob hears it: " + bobHeard);
            assertEquals(List.of("0|2|bob", "0|3|carl"), rows(bob, "GV_SelectUserMessageRecipients_550", 255, 0, Integer.toString(code), 2),
                "bob's copy names all its users");
            ClientSession carl = signIn(server, "carl", new ArrayList<>());
            assertTrue(details(carl, code + 1).contains("All of us on Friday?"), "carl's copy waits for him");
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
            bob.signOut();
            carl.signOut();
        }
    }

    /** Recipient parsing: a bare name is a user of the list or one given at the start (reply to all); else an address with @. */
    /**
     * the reading pane keeps its search strip on top, so the list/preview split takes its whole width and the
     * preview's attachment bar gets room beside its label.
     */
    @Test
    void readingPaneLeavesTheAttachmentBarItsWidth() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mailbox = startAnn(server);
            SwingUtilities.invokeAndWait(() -> {
                Window window = SwingUtilities.getWindowAncestor(mailbox);
                window.setSize(1400, 900);
                window.validate();
                common.ReadingPane pane = find(mailbox, common.ReadingPane.class);
                Component split = ((java.awt.BorderLayout) pane.getLayout()).getLayoutComponent(java.awt.BorderLayout.CENTER);
                assertEquals(pane.getWidth() - pane.getInsets().left - pane.getInsets().right, split.getWidth(),
                    "the list/preview split takes the pane's width");
                core.mail.AttachmentBar bar = find(mailbox, core.mail.AttachmentBar.class);
                bar.getParent().setVisible(true);
                window.validate();
                assertTrue(bar.getWidth() > 100, "the attachment bar has room: " + bar.getWidth());
                window.dispose();
            });
        }
    }

    @Test
    void recipientsResolveToListedOrGivenUsersOrAddresses() {
        UserInfoData bob = new UserInfoData(0, 2, "Bob Baker <UVC: bob>", "Bob Baker", "bob", "bob", 0, "bob", 0, 0);
        List<MessageRecipientData> given = List.of(new MessageRecipientData(0, 3, 0, "carl"));
        StringBuilder invalid = new StringBuilder();
        MessageRecipientData[] r = RecipientParser.parse(new String[] {"bob", "carl", "zed", "Dora <dora@example.net>", "ed@"}, 0,
            invalid, null, given, new Object[] {bob}, 1);
        assertEquals(3, r.length);
        assertEquals(2, r[0].getUserCode());
        assertEquals(3, r[1].getUserCode(), "a user given at the start, not on the list");
        assertTrue(r[1].isUVCRecipient());
        assertEquals(5, r[2].getRecipientType(), "an e-mail To");
        assertEquals("zed\ned@\n", invalid.toString(), "no such user, no address");
        MessageRecipientData[] sorted = {new MessageRecipientData(1, 0, 0, "amy@x.org"), new MessageRecipientData(0, 3, 0, "carl"),
            new MessageRecipientData(0, 2, 0, "Bob")};
        java.util.Arrays.sort(sorted);
        assertEquals("Bob, carl, amy@x.org", MessageRecipientData.getRecipientStr(sorted, false), "To before Cc, then by name");
    }

    /** A read receipt to a user of the program goes on to that user (bob hears ann's, stored as his own copy). */
    @Test
    void readReceiptToAUserReachesThatUser() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mailbox = startAnn(server);
            List<String> bobHeard = new CopyOnWriteArrayList<>();
            ClientSession bob = signIn(server, "bob", bobHeard);
            selectSubject(mailbox, "Lunch on Friday?");
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "ApproveButtonAction")));
            int code = heardMessage(bobHeard, 1);
            assertTrue(code > 0 && details(bob, code).contains(" - "), "bob gets ann's receipt: " + bobHeard);
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
            bob.signOut();
        }
    }

    /** Spell check of an HTML body: the dialog asks about the words of the text, not its markup, and mends them in place. */
    @Test
    void spellCheckOfAnHtmlBodyAsksAboutItsWordsOnly() throws Exception {
        File words = Files.createTempFile("words", ".txt").toFile();
        Files.writeString(words.toPath(), "see\nyou\ntuesday\n");
        JEditorPane body = new JEditorPane("text/html", "<p>See you Tuesdy</p>");
        SwingUtilities.invokeLater(() -> new com.uvc.services.SpellCheck(words, null).getSpellCheckInstance(true)
            .check(new javax.swing.text.JTextComponent[] {body}));
        javax.swing.JOptionPane[] asked = new javax.swing.JOptionPane[1];
        for (int i = 0; i < 100 && asked[0] == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                asked[0] = w.isShowing() && w instanceof javax.swing.JDialog ? find(w, javax.swing.JOptionPane.class) : asked[0];
            }
        }
        assertTrue(asked[0].getMessage().toString().endsWith(": Tuesdy"), asked[0].getMessage().toString());
        SwingUtilities.invokeAndWait(() -> {
            asked[0].setInputValue("Tuesday");
            asked[0].setValue(javax.swing.JOptionPane.OK_OPTION);
        });
        SwingUtilities.invokeAndWait(() -> assertEquals("See you Tuesday", body.getText().replaceAll("(?s).*<p>\\s*|\\s*</p>.*", "")));
    }

    /** Mail to an address of ann's address book goes out by SMTP and is no copy in ann's own Inbox. */
    @Test
    void mailToAnAddressBookAddressStaysOutOfTheSendersInbox() throws Exception {
        GreenMail mail = mailServer();
        try (StandInServer server = standIn(null)) {
            com.uvc.AppContext ctx = start(server, "ann", null);
            MailboxController mailbox = find(frame(ctx), MailboxController.class);
            ProgramStart.waitFor(() -> mailbox.getVisibleAccounts().length > 0, "ann's account");
            ctx.getAddressBookModule().createContactFromEmail(1, new com.uvc.data.EmailInfoData(0, 0, 0, 0, "Carl", "Carl",
                "carl@example.org", com.uvc.data.EmailInfoData.EmailInfoType.EMAIL, true, false), false);
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "NewAction")));
            MessageDetailPanel compose = composeWindow();
            SwingUtilities.invokeAndWait(() -> {
                find(compose, RecipientField.class).setText("carl@example.org");
                find(compose, SpellTextField.class).setText("Minutes");
                find(SwingUtilities.getWindowAncestor(compose), AbstractButton.class, "Send").doClick();
            });
            assertTrue(mail.waitForIncomingEmail(10000, 1), "the mail goes out");
            mailbox.selectFolder(folder(mailbox, 0), true, true, false);
            Thread.sleep(1000);
            SwingUtilities.invokeAndWait(() -> assertFalse(mailbox.getMessageModel().getRows().stream()
                .anyMatch(r -> "Minutes".equals(((MessageRow) r).message.getSubject())), "not in ann's Inbox"));
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
        } finally {
            mail.stop();
        }
    }

    /** Forward of a received mail with a file sends the file on (the forward gets attachment rows of its own). */
    @Test
    void forwardOfAMailWithAFileSendsTheFile() throws Exception {
        GreenMail mail = mailServer();
        File data = Files.createTempDirectory("standin").toFile();
        standIn(data).close();
        // ann's account reads by POP3 at the test's mail server, as in MailSyncJobsTest
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:file:" + new File(data, "standin").getAbsolutePath(), "sa", "")) {
            c.createStatement().executeUpdate("UPDATE User_EmailAccounts SET AccountType = 0, IncomingServerPort = "
                + mail.getPop3().getPort() + " WHERE EmailAddress = 'ann@example.org'");
        }
        try (StandInServer server = standIn(data)) {
            GreenMailUtil.sendAttachmentEmail("ann@example.org", "dora@example.net", "Plans", "See the plan", "Floor plan".getBytes(),
                "text/plain", "plan.txt", "the plan", mail.getSmtp().getServerSetup());
            MailboxController mailbox = startAnn(server);
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "ReceiveAllAction")));
            selectSubject(mailbox, "Plans");
            // read back from the stand-in, its file keeps the row it was stored in
            mailbox.selectFolder(folder(mailbox, 0), true, true, false);
            selectSubject(mailbox, "Plans");
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "ForwardAction")));
            MessageDetailPanel compose = composeWindow();
            SwingUtilities.invokeAndWait(() -> {
                find(compose, RecipientField.class).setText("carl@example.org");
                find(SwingUtilities.getWindowAncestor(compose), AbstractButton.class, "Send").doClick();
            });
            ProgramStart.waitFor(() -> mail.getReceivedMessagesForDomain("carl@example.org").length == 1, "the forward goes out");
            Object content = mail.getReceivedMessagesForDomain("carl@example.org")[0].getContent();
            assertTrue(content instanceof javax.mail.Multipart, "the forward has parts: " + content);
            javax.mail.Multipart sent = (javax.mail.Multipart) content;
            assertEquals("plan.txt", sent.getBodyPart(sent.getCount() - 1).getFileName(), "the file goes with it");
            assertEquals("Floor plan", GreenMailUtil.getBody(sent.getBodyPart(sent.getCount() - 1)).trim());
            // ann's Sent Items (opened again while it does not show) lists it beside her reply, read from the local cache with its
            // forward flag 0x8000
            for (int i = 0; i < 20 && !listed(mailbox).containsAll(List.of("Re: Lunch on Friday?", "Plans")); i++) {
                SwingUtilities.invokeAndWait(() -> mailbox.selectFolder(folder(mailbox, 2), true, false, true));
                Thread.sleep(1000);
            }
            assertTrue(listed(mailbox).containsAll(List.of("Re: Lunch on Friday?", "Plans")), () -> "Sent Items lists " + listed(mailbox));
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
        } finally {
            mail.stop();
        }
    }

    /**
     * a compose window with only its body typed in asks before it closes: its close button and File > Exit of the
     * main window, Cancel keeping both; File > Close, Yes keeps the mail in Drafts.
     */
    @Test
    void closingAComposeWindowWithATypedBodyAsksToSaveIt() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mailbox = startAnn(server);
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "NewAction")));
            MessageDetailPanel compose = composeWindow();
            Window window = SwingUtilities.getWindowAncestor(compose);
            SwingUtilities.invokeAndWait(() -> find(compose, JEditorPane.class, "PasteSafeEditor").replaceSelection("Kept for later"));
            for (Window closed : new Window[] {window, SwingUtilities.getWindowAncestor(mailbox)}) {
                SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
                answer(JOptionPane.CANCEL_OPTION);
                assertTrue(ProgramStart.onEdt(() -> window.isShowing() && mailbox.isShowing()), "Cancel keeps the windows");
            }
            SwingUtilities.invokeLater(() -> menuItem(((JFrame) window).getJMenuBar(), "Close").doClick());
            answer(JOptionPane.YES_OPTION);
            ProgramStart.waitFor(() -> !ProgramStart.onEdt(window::isDisplayable), "Yes closes the window");
            SwingUtilities.invokeAndWait(() -> mailbox.selectFolder(folder(mailbox, 3), true, false, true));
            ProgramStart.waitFor(() -> listed(mailbox).size() == 1, () -> "Drafts lists " + listed(mailbox));
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
        }
    }

    /** Answers the question a dialog shows (waiting for it). */
    private static void answer(int option) throws Exception {
        JOptionPane[] question = new JOptionPane[1];
        ProgramStart.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                question[0] = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : question[0];
            }
            return question[0] != null;
        }, "a question");
        SwingUtilities.invokeAndWait(() -> question[0].setValue(option));
    }

    /** Right after a send the open Outbox no longer lists the mail and Sent Items, opened as a click does, lists it. */
    @Test
    void sentMailLeavesTheOutboxForSentItems() throws Exception {
        GreenMail mail = mailServer();
        try (StandInServer server = standIn(null)) {
            MailboxController mailbox = startAnn(server);
            mailbox.selectFolder(folder(mailbox, 1), true, true, false);
            SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "NewAction")));
            MessageDetailPanel compose = composeWindow();
            SwingUtilities.invokeAndWait(() -> {
                find(compose, RecipientField.class).setText("carl@example.org");
                find(compose, SpellTextField.class).setText("Agenda");
                find(SwingUtilities.getWindowAncestor(compose), AbstractButton.class, "Send").doClick();
            });
            assertTrue(mail.waitForIncomingEmail(10000, 1), "the mail goes out");
            ProgramStart.waitFor(() -> !listed(mailbox).contains("Agenda"), () -> "the Outbox lists " + listed(mailbox));
            SwingUtilities.invokeAndWait(() -> mailbox.selectFolder(folder(mailbox, 2), true, false, true));
            ProgramStart.waitFor(() -> listed(mailbox).contains("Agenda"), () -> "Sent Items lists " + listed(mailbox));
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
        } finally {
            mail.stop();
        }
    }

    /** The subjects the message list shows. */
    static List<String> listed(MailboxController mailbox) {
        return ProgramStart.onEdt(() -> {
            List<String> out = new ArrayList<>();
            for (Object r : mailbox.getMessageModel().getRows()) {
                out.add(((MessageRow) r).message.getSubject());
            }
            return out;
        });
    }

    /** Waits up to 5 s for a message (command 0) from the user; the code of the stored copy it names, 0 when none came. */
    static int heardMessage(List<String> heard, int from) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (String h : heard) {
                if (h.startsWith(from + ":0:")) {
                    return Integer.parseInt(h.substring(h.lastIndexOf(':') + 1));
                }
            }
            Thread.sleep(100);
        }
        return 0;
    }

    /** The body of a message of the session's user (GV_SelectMessageDetails_550), "" when it has none. */
    static String details(ClientSession s, int code) {
        List<String> r = rows(s, "GV_SelectMessageDetails_550", 0, code, s.getUserIDCode(), 0);
        return r.isEmpty() ? "" : r.get(0);
    }

    /** A select's rows, columns 1-3 (or the body, column 1, of the details) joined by "|". */
    static List<String> rows(ClientSession s, String name, Object... params) {
        RemoteProcedureInterface p = s.getRemoteProcedure(name, params.length, null);
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Integer) {
                p.setParamValue(i, (int) (Integer) params[i]);
            } else {
                p.setParamValue(i, (String) params[i]);
            }
        }
        List<String> out = new ArrayList<>();
        p.executeQuery(true);
        while (p.moveNext()) {
            out.add(name.contains("Details") ? p.getString(1) : p.getString(1) + "|" + p.getString(2) + "|" + p.getString(4));
        }
        p.close();
        return out;
    }

    static ClientSession signIn(StandInServer server, String handle, List<String> heard) throws Exception {
        return ProgramStart.signIn(server.getPort(), handle, new MessengerInterface() {
            public void newMessage(MessengerMessageInterface m, String text, byte[] data) {
                heard.add(m.getSrcUserIDCode() + ":" + m.getCmd() + ":" + m.getDBCode());
            }

            public void newIMPresenceMessage(MessengerMessageInterface m, String text) {
            }

            public void newChatlineMessage(MessengerMessageInterface m, String text) {
            }
        });
    }

    /** Starts the program as ann at the server; its mail module once it shows ann's accounts. */
    static MailboxController startAnn(StandInServer server) throws Exception {
        // no window of an earlier test stays in the way
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        return startMail(server, "ann", null);
    }

    /** Selects the first message of the list with the subject (waiting for it up to 10 s). */
    static void selectSubject(MailboxController mailbox, String subject) throws Exception {
        JTable table = find(mailbox, JTable.class, "MessageListTable");
        int[] found = {-1};
        for (int i = 0; i < 100 && found[0] < 0; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (int row = mailbox.getMessageModel().getRows().size() - 1; row >= 0; row--) {
                    if (subject.equals(((MessageRow) mailbox.getMessageModel().getRows().get(row)).message.getSubject())) {
                        found[0] = row < table.getRowCount() ? row : -1;
                    }
                }
                if (found[0] >= 0) {
                    table.setRowSelectionInterval(found[0], found[0]);
                }
            });
        }
        assertTrue(found[0] >= 0, subject + " is in the list");
        Thread.sleep(500);
    }

    /** The compose window showing, with its recipient field (waiting up to 10 s). */
    static MessageDetailPanel composeWindow() throws Exception {
        MessageDetailPanel[] compose = new MessageDetailPanel[1];
        for (int i = 0; i < 100 && compose[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    MessageDetailPanel panel = w.isShowing() && !"main".equals(w.getName()) ? find(w, MessageDetailPanel.class) : null;
                    if (panel != null && panel.isComposing() && find(panel, RecipientField.class) != null) {
                        compose[0] = panel;
                    }
                }
            });
        }
        return compose[0];
    }

    /** The size of the font the body's text "Hello" is drawn in, laid out as painting does. */
    private static float drawnSize(JEditorPane body) {
        body.getUI().getRootView(body).setSize(body.getWidth(), body.getHeight());
        return drawnSize(body.getUI().getRootView(body));
    }

    /** The size of the font the view's text "Hello" is drawn in (0: not in the view). */
    private static float drawnSize(javax.swing.text.View view) {
        if (view instanceof javax.swing.text.GlyphView
                && ((javax.swing.text.GlyphView) view).getText(view.getStartOffset(), view.getEndOffset()).toString().contains("Hello")) {
            return ((javax.swing.text.GlyphView) view).getFont().getSize2D();
        }
        float size = 0;
        for (int i = 0; i < view.getViewCount() && size == 0; i++) {
            size = drawnSize(view.getView(i));
        }
        return size;
    }

    /** The menu item with the text among the menu's items and sub-menus, or null. */
    private static AbstractButton menuItem(javax.swing.MenuElement menu, String text) {
        if (menu instanceof AbstractButton && text.equals(((AbstractButton) menu).getText())) {
            return (AbstractButton) menu;
        }
        for (javax.swing.MenuElement item : menu.getSubElements()) {
            AbstractButton found = menuItem(item, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
