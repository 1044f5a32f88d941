package app.messenger.ui;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.mailServer;
import static com.uvc.ProgramStart.onEdt;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.startMail;
import static com.uvc.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.uvc.Main;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.SpellTextField;
import java.awt.Component;
import java.awt.Container;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.mail.MailServer;

import shared.RecipientField;
import standin.server.StandInServer;

/**
 * The mail jobs of writing and syncing from the start, in one program signed in as ann at the stand-in, with ann's IMAP
 * account at the test's mail server: reply with template, template, draft and send later, read receipts,
 * mail merge for the unpaid user, address-chip actions; the import's date and the pending-request count.
 */
class MailSyncJobsTest {

    private static GreenMail mail;
    private static StandInServer server;
    private static File sdata;
    private static MailboxController mailbox;

    @BeforeAll
    static void start() throws Exception {
        mail = mailServer();
        sdata = Files.createTempDirectory("standin").toFile();
        standIn(sdata).close();
        // ann's account reads by POP3 (a new IMAP account shows its folders only from the next start on)
        update("UPDATE User_EmailAccounts SET AccountType = 0, IncomingServerPort = " + mail.getPop3().getPort()
            + " WHERE EmailAddress = 'ann@example.org'");
        server = standIn(sdata);
        mailbox = startMail(server, "ann", null);
        waitFor(() -> mailbox.getVisibleAccounts().length > 0, "ann's account is loaded");
    }

    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(mailbox).dispose());
        server.close();
        mail.stop();
    }

    @Test
    void templateSavedFromComposeAnswersAMessageByReplyWithTemplate() throws Exception {
        MessageDetailPanel compose = compose("", "Standard answer", "Thanks, I will answer soon.");
        SwingUtilities.invokeAndWait(() -> compose.actionPerformed(new ActionEvent(compose, 0, "SaveAsTemplateAction")));
        waitFor(() -> onEdt(() -> mailbox.getTemplates().stream().anyMatch(m -> "Standard answer".equals(((MessageData) m).getSubject()))),
            "the template is in the Templates folder the picker lists");
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(compose).dispose());
        MessageData lunch = onEdt(() -> (MessageData) mailbox.getMessagesInFolder(mailbox.rootFolder.getData(), false).stream()
            .filter(m -> "Lunch on Friday?".equals(((MessageData) m).getSubject())).findFirst().orElse(null));
        assertNotNull(lunch, "bob's seeded message");
        SwingUtilities.invokeAndWait(() -> mailbox.promptForRecipients(lunch));
        TemplatePickerDialog picker = onEdt(() -> window(TemplatePickerDialog.class));
        SwingUtilities.invokeAndWait(() -> {
            // OK with nothing chosen keeps the picker open and opens no reply
            assertFalse(picker.confirm());
            find(picker, JList.class, null).setSelectedIndex(0);
            assertTrue(picker.confirm());
        });
        MessageDetailPanel reply = waitForCompose(compose);
        String body = onEdt(() -> find(reply, JEditorPane.class, "PasteSafeEditor").getDocument().getText(0,
            find(reply, JEditorPane.class, "PasteSafeEditor").getDocument().getLength()));
        assertTrue(body.contains("Thanks, I will answer soon.") && body.contains("shall we have lunch"), body);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(reply).dispose());
    }

    @Test
    void draftAndSendLaterKeepTheMailUntilItsTimeThenItGoesOut() throws Exception {
        MessageDetailPanel compose = compose("carl@example.org", "Later on", "Sent when due.");
        SwingUtilities.invokeAndWait(() -> compose.actionPerformed(new ActionEvent(compose, 0, "SaveAction")));
        waitFor(() -> count("Subject = 'Later on' AND StatusFolderType = 512") == 1, "Save as Draft keeps it in Drafts");
        // what the Send Later dialog's OK does with a date an hour ahead
        Date due = new Date(System.currentTimeMillis() + 3600000L);
        SwingUtilities.invokeAndWait(() -> compose.sendMessage(true, false, true, due, false, false));
        waitFor(() -> count("Subject = 'Later on' AND StatusFolderType = 256 AND DelayedSendDate IS NOT NULL") == 1,
            "the draft moves to the Outbox with its send date");
        sendAll();
        sendAll();
        assertEquals(0, mail.getReceivedMessagesForDomain("carl@example.org").length, "not before its time");
        update("UPDATE User_Messages SET DelayedSendDate = DATEADD(MINUTE, -1, CURRENT_TIMESTAMP) WHERE Subject = 'Later on'");
        // the user opens the Outbox again (it loads in the background), then sends
        for (int i = 0; i < 5 && mail.getReceivedMessagesForDomain("carl@example.org").length == 0; i++) {
            SwingUtilities.invokeAndWait(() -> mailbox.selectFolder(mailbox.outboxFolder, false, true, false));
            Thread.sleep(1000);
            sendAll();
        }
        waitFor(() -> mail.getReceivedMessagesForDomain("carl@example.org").length == 1, "the mail goes out once due");
        assertEquals("Later on", mail.getReceivedMessagesForDomain("carl@example.org")[0].getSubject());
        // read back from the server, the mail keeps its normal priority (no X-Priority header)
        assertNull(mail.getReceivedMessagesForDomain("carl@example.org")[0].getHeader("X-Priority"));
    }

    /** "on next sync": the queued mail goes out at the next Send and Receive with its body and its file. */
    @Test
    void mailSentOnNextSyncGoesOutWithItsBodyAndFile() throws Exception {
        MessageDetailPanel compose = compose("carl@example.org", "On next sync", "The body goes along.");
        File notes = new File(Files.createTempDirectory("files").toFile(), "notes.txt");
        Files.writeString(notes.toPath(), "Notes");
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(find(compose, core.attachments.AttachmentListModel.class, null).addFile(notes));
            compose.sendMessage(true, false, true, null, false, false);
        });
        waitFor(() -> count("Subject = 'On next sync' AND StatusFolderType = 256") == 1, "the mail waits in the Outbox");
        MimeMessage[] sent = new MimeMessage[1];
        for (int i = 0; i < 5 && sent[0] == null; i++) {
            sendAll();
            for (MimeMessage m : mail.getReceivedMessagesForDomain("carl@example.org")) {
                sent[0] = "On next sync".equals(m.getSubject()) ? m : sent[0];
            }
        }
        javax.mail.Multipart parts = (javax.mail.Multipart) sent[0].getContent();
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(parts.getBodyPart(0)).contains("The body goes along."));
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
    }

    @Test
    void readReceiptApprovedGoesBackToTheSenderAndDeclinedSendsNothing() throws Exception {
        deliver("Please confirm", "bob@example.org");
        deliver("Please decline", "bob@example.org");
        SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "ReceiveAllAction")));
        waitFor(() -> count("Subject LIKE 'Please %' AND BITAND(BitFlags2, 2) = 2 AND FromUserCode = -1") == 2,
            "the requests are stored as received mail asking for a receipt");
        FolderNode inbox = onEdt(() -> mailbox.getInboxFolders()[0]);
        MessageData confirm = received(inbox, "Please confirm");
        MessageData decline = received(inbox, "Please decline");
        assertEquals(2, confirm.statusFlags & 2, "the Disposition-Notification-To header asks for the receipt");
        SwingUtilities.invokeAndWait(() -> {
            mailbox.respondToReceiptRequest(confirm, true);
            mailbox.respondToReceiptRequest(decline, false);
        });
        waitFor(() -> mail.getReceivedMessagesForDomain("bob@example.org").length == 1, "the receipt reaches bob");
        assertEquals("Read: Please confirm", mail.getReceivedMessagesForDomain("bob@example.org")[0].getSubject());
        waitFor(() -> count("Subject = 'Please confirm' AND BITAND(BitFlags2, 512) = 512") == 1
            && count("Subject = 'Please decline' AND BITAND(BitFlags2, 1024) = 1024") == 1, "the answers are kept");
        Thread.sleep(1000);
        assertEquals(1, mail.getReceivedMessagesForDomain("bob@example.org").length, "a declined request sends nothing");
        // reloaded, the answered request shows no buttons again (recipient flags 0x200 / 0x400)
        SwingUtilities.invokeAndWait(() -> inbox.setItems(null));
        assertEquals(0x400, received(inbox, "Please decline").statusFlags & 0x600);
    }

    /** A synced mail keeps its To and Cc on the server (recipient rows, flag 0x40), which a Reply All reads back. */
    @Test
    void syncedMailKeepsItsRecipientsForReplyAll() throws Exception {
        java.util.Properties smtp = new java.util.Properties();
        smtp.put("mail.smtp.host", "127.0.0.1");
        smtp.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        MimeMessage m = new MimeMessage(Session.getInstance(smtp));
        m.setFrom(new InternetAddress("dora@example.net"));
        m.setRecipients(MimeMessage.RecipientType.TO, "ann@example.org, bob@example.org");
        m.setRecipients(MimeMessage.RecipientType.CC, "carl@example.org");
        m.setSubject("Team offsite");
        m.setText("Where shall we meet?");
        Transport.send(m);
        SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "ReceiveAllAction")));
        waitFor(() -> count("Subject = 'Team offsite' AND BITAND(BitFlags, 64) = 64 AND Code IN (SELECT UserMessageCode FROM"
            + " User_MessageEmailRecipients WHERE RecipientType = 6 AND RecipientUserName = 'carl@example.org')") == 1, "the Cc is kept");
    }

    @Test
    void mailMergeStaysClosedToTheUnpaidUser() throws Exception {
        // the stand-in answers every subscription question unpaid: no CRM01, so the host gets no merge panel
        assertNull(onEdt(() -> mailbox.createCrmPanel()));
    }

    @Test
    void addressChipAddsToTheAddressBookAndStartsAMail() throws Exception {
        MessageDetailPanel before = onEdt(() -> window(MessageDetailPanel.class));
        EmailChip chip = onEdt(() -> {
            EmailChip c = new EmailChip(mailbox, mailbox.appContext, false);
            c.setAction(new RecipientAction(new MessageRecipientData(5, 0, 0, "dora@example.net", "Dora Dunn"), true, mailbox.appContext));
            c.actionPerformed(new ActionEvent(c, 0, "AddEmailToAddressBookAction"));
            c.actionPerformed(new ActionEvent(c, 0, "SendEmailAction"));
            return c;
        });
        assertEquals(1, mailbox.appContext.getAddressBookModule().getContactsFromEmail("dora@example.net", false).length);
        MessageDetailPanel compose = waitForCompose(before);
        assertEquals(1, (int) onEdt(() -> find(compose, RecipientField.class, null).getRecipientCount()), "the mail is addressed to dora");
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(compose).dispose());
        assertNotNull(chip);
    }

    /** A mail imported from a file (the drop's Import wizard) is stored with its own date as its received date. */
    @Test
    void importedMailKeepsItsOwnDate() throws Exception {
        File eml = File.createTempFile("old", ".eml");
        Files.writeString(eml.toPath(), "From: Edna Old <edna@example.net>\r\nTo: ann@example.org\r\nSubject: Kept in a file\r\n"
            + "Date: Mon, 03 Mar 2025 09:15:00 +0000\r\n\r\nAn old mail.\r\n");
        ImportWizard wizard = onEdt(() -> new ImportWizard((Frame) SwingUtilities.getWindowAncestor(mailbox), false, mailbox.appContext, mailbox));
        SwingUtilities.invokeAndWait(() -> {
            wizard.updateSelectedFilesLabel(new File[] {eml});
            wizard.startImport();
        });
        waitFor(() -> count("Subject = 'Kept in a file' AND YEAR(ReceivedDate) = 2025 AND ReceivedDate = MessageDate") == 1,
            "the import's date is the received date the list shows");
        SwingUtilities.invokeAndWait(wizard::dispose);
    }

    /** An mbox file is read mail by mail: each mail between its "From " lines is imported once. */
    @Test
    void eachMailOfAnMboxIsImported() throws Exception {
        File mbox = File.createTempFile("old", ".mbox");
        Files.writeString(mbox.toPath(), "From edna@example.net Mon Mar  3 09:15:00 2025\nFrom: edna@example.net\nSubject: Mbox one\n\nFirst.\n\n"
            + "From edna@example.net Tue Mar  4 09:15:00 2025\nFrom: edna@example.net\nSubject: Mbox two\n\nSecond.\n");
        ImportWizard wizard = onEdt(() -> new ImportWizard((Frame) SwingUtilities.getWindowAncestor(mailbox), false, mailbox.appContext, mailbox));
        SwingUtilities.invokeAndWait(() -> {
            wizard.updateSelectedFilesLabel(new File[] {mbox});
            wizard.startImport();
        });
        waitFor(() -> count("Subject IN ('Mbox one', 'Mbox two')") == 2, "both mails of the mbox");
        SwingUtilities.invokeAndWait(wizard::dispose);
    }

    /** The folder's pending-request count ("You have N Pending Request(s)") counts requests (commands 100-199) only. */
    @Test
    void pendingRequestCountCountsRequestsOnly() throws Exception {
        FolderNode inbox = new FolderNode(onEdt(() -> mailbox.rootFolder.getData()));
        inbox.setItems(new java.util.ArrayList<>());
        for (int cmd : new int[] {0, 100, 0}) {
            inbox.addItem(new MessageData("", 0, 1, cmd, 0, new Date(), 2, null, inbox.getData(), null, null, null, 0, true, 0));
        }
        assertEquals(1, inbox.getRootCount());
    }

    // -- the program's windows

    private static MessageDetailPanel compose(String to, String subject, String body) throws Exception {
        MessageDetailPanel before = onEdt(() -> window(MessageDetailPanel.class));
        SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "NewAction")));
        MessageDetailPanel compose = waitForCompose(before);
        SwingUtilities.invokeAndWait(() -> {
            find(compose, RecipientField.class, null).setText(to);
            find(compose, SpellTextField.class, null).setText(subject);
            find(compose, JEditorPane.class, "PasteSafeEditor").setText(body);
        });
        return compose;
    }

    private static MessageDetailPanel waitForCompose(MessageDetailPanel other) throws Exception {
        MessageDetailPanel[] found = new MessageDetailPanel[1];
        waitFor(() -> (found[0] = onEdt(() -> window(MessageDetailPanel.class))) != null && found[0] != other, "a compose window opens");
        return found[0];
    }

    /** The first showing component of the type in a window of this program's mail module, other than the main one. */
    private static <T> T window(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !"main".equals(w.getName())) {
                T found = find(w, type, null);
                if (found != null && (!(found instanceof MessageDetailPanel) || ((MessageDetailPanel) found).messageActions == mailbox)) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sendAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "SendAllAction")));
        Thread.sleep(1500);
    }

    private static MessageData received(FolderNode folder, String subject) throws Exception {
        MessageData[] found = new MessageData[1];
        waitFor(() -> (found[0] = onEdt(() -> (MessageData) ((List<?>) mailbox.getMessagesInFolder(folder.getData(), false)).stream()
            .filter(m -> subject.equals(((MessageData) m).getSubject())).findFirst().orElse(null))) != null, subject + " is listed");
        return found[0];
    }

    /** Puts a mail from the sender asking for a read receipt into ann's mailbox. */
    private static void deliver(String subject, String from) throws Exception {
        java.util.Properties smtp = new java.util.Properties();
        smtp.put("mail.smtp.host", "127.0.0.1");
        smtp.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        MimeMessage m = new MimeMessage(Session.getInstance(smtp));
        m.setFrom(new InternetAddress(from, "Bob Baker"));
        m.setRecipients(MimeMessage.RecipientType.TO, "ann@example.org");
        m.setSubject(subject);
        m.setText("Please tell me you read this.");
        m.setHeader("Disposition-Notification-To", from);
        Transport.send(m);
    }

    // -- the stand-in's tables

    private static int count(String where) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(sdata, "standin").getAbsolutePath(), "sa", "");
             ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM User_Messages WHERE UserCode = 1 AND " + where)) {
            r.next();
            return r.getInt(1);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void update(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(sdata, "standin").getAbsolutePath(), "sa", "")) {
            c.createStatement().executeUpdate(sql);
        }
    }
}
