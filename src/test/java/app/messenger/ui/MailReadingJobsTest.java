package app.messenger.ui;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.frame;
import static com.uvc.ProgramStart.mailServer;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.mail.ops.MessageResultSet;
import com.icegreen.greenmail.util.GreenMail;
import com.uvc.ProgramStart;
import com.uvc.data.GroupFolderData;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.FetchResult;
import com.uvc.mail.MailFetchSession;
import com.uvc.mail.MessageContent;
import com.uvc.mail.ProtocolFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * The reading side of the mail module as the start joins it (com.uvc.Main with ann signed in at the server stand-in):
 * folders, delete and empty Deleted Items, moves and copies, flag changes and categories through the module's own
 * calls (MailboxController, MessageCommandHandler, the edits, app.mail.ops.MessageResultSet).
 */
class MailReadingJobsTest {

    private static StandInServer server;
    private static Frame main;
    private static MailboxController mail;
    /** The run's mail server (standin.mail.MailServer) on free ports; ann's seeded IMAP account points at it. */
    private static GreenMail mailServer;
    private static int smtpPort;
    private static int imapPort;

    @BeforeAll
    static void start() throws Exception {
        mailServer = mailServer();
        smtpPort = mailServer.getSmtp().getPort();
        imapPort = mailServer.getImap().getPort();
        server = standIn(null);
        main = frame(ProgramStart.start(server, "ann", null));
        mail = find(main, MailboxController.class);
        waitFor(() -> mail.inboxFolder != null && mail.folderNodes != null);
    }

    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(main::dispose);
        server.close();
        mailServer.stop();
        StandInServer.setMailPorts(3025, 3143);
    }

    /** Sends a mail to ann's mailbox: plain text, with an HTML alternative when html is given. */
    private static void sendToAnn(String subject, String plain, String html) throws Exception {
        Properties p = new Properties();
        p.put("mail.smtp.host", "127.0.0.1");
        p.put("mail.smtp.port", Integer.toString(smtpPort));
        MimeMessage m = new MimeMessage(javax.mail.Session.getInstance(p));
        m.setFrom(new InternetAddress("dora@example.net"));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress("ann@example.org"));
        m.setSubject(subject);
        if (html == null) {
            m.setText(plain);
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(plain);
            MimeBodyPart page = new MimeBodyPart();
            page.setContent(html, "text/html; charset=utf-8");
            m.setContent(new MimeMultipart("alternative", text, page));
        }
        Transport.send(m);
    }

    @SuppressWarnings("unchecked")
    private static FolderNode folder(int type) {
        for (FolderNode node : (List<FolderNode>) mail.folderNodes) {
            if (node.getData().getFolderCode() == 0 && node.getData().getType() == type && !node.toString().isEmpty()) {
                return node;
            }
        }
        throw new AssertionError("no folder of type " + type);
    }

    /** The subjects the folder lists once loaded again from the server. */
    private static List<String> subjects(FolderNode node) throws Exception {
        // off the event thread the folder's load runs inline; its screen update follows on the event thread
        mail.selectFolder(node, true, true, false);
        SwingUtilities.invokeAndWait(() -> { });
        waitFor(() -> node.getItems() != null && mail.currentFolder == node);
        List<String> s = new ArrayList<>();
        for (Object m : new ArrayList<>(node.getItems())) {
            s.add(((MessageData) m).getSubject());
        }
        return s;
    }

    private static MessageData message(FolderNode node, String subject) throws Exception {
        subjects(node);
        for (Object m : new ArrayList<>(node.getItems())) {
            if (((MessageData) m).getSubject().equals(subject)) {
                return (MessageData) m;
            }
        }
        throw new AssertionError("no message " + subject);
    }

    /** The folders list their messages: ann's received mail in the Inbox, her reply in Sent Items. */
    @Test
    void foldersListTheirMessages() throws Exception {
        assertTrue(subjects(folder(2)).contains("Re: Lunch on Friday?"));
        assertFalse(subjects(folder(0)).contains("Re: Lunch on Friday?"));
    }

    /** A deleted message leaves the Inbox for Deleted Items; emptying Deleted Items (answer yes) removes it for good. */
    @Test
    void deleteThenEmptyDeletedItems() throws Exception {
        MessageData lunch = message(folder(0), "Lunch on Friday?");
        assertTrue(MessageResultSet.deleteMessages(mail.session, 0, new MessageData[] {lunch}, false));
        assertTrue(!subjects(folder(0)).contains("Lunch on Friday?"));
        FolderNode deleted = folder(5);
        assertEquals(List.of("Lunch on Friday?"), subjects(deleted));
        select("Lunch on Friday?");
        waitFor(() -> !bodyText().trim().isEmpty());
        new MessageCommandHandler(mail, deleted).onCommand(25, MessageCommandHandler.CONFIRMED);
        // the list on screen empties without a reload (the reading pane with it), and the server keeps none
        waitFor(() -> mail.messageModel.getRowCount() == 0 && bodyText().trim().isEmpty());
        assertEquals(List.of(), subjects(deleted));
    }

    /** The subjects of one of ann's own folders, as the folder's list query reads them. */
    private static List<String> ownFolder(int code) {
        List<String> s = new ArrayList<>();
        ResultSetInterface rows = new MessageResultSet(MessageResultSet.TYPE_FOLDER, 255, code, mail.session.getUserIDCode(), null,
            mail.appContext).execute();
        while (rows.moveNext()) {
            s.add(rows.getString(5));
        }
        rows.close();
        return s;
    }

    /** A copy leaves the message where it was, a move takes it out of its folder into the target. */
    @Test
    void copyKeepsAndMoveTakesTheMessage() throws Exception {
        GroupFolderData kept = new GroupFolderData(0, mail.session.getUserIDCode(), 255, "Kept", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(shared.store.FolderStore.saveFolder(mail.session, kept, true, false));
        MessageData reply = message(folder(2), "Re: Lunch on Friday?");
        assertTrue(MessageResultSet.moveMessages(mail.session, new MessageData[] {reply}, kept, true));
        assertEquals(List.of("Re: Lunch on Friday?"), ownFolder(kept.getFolderCode()));
        assertTrue(subjects(folder(2)).contains("Re: Lunch on Friday?"));

        MessageData notes = message(folder(0), "Project notes");
        assertTrue(MessageResultSet.moveMessages(mail.session, new MessageData[] {notes}, kept, false));
        assertFalse(subjects(folder(0)).contains("Project notes"));
        assertEquals(List.of("Re: Lunch on Friday?", "Project notes"), ownFolder(kept.getFolderCode()));
        notes.setFolderCode(kept.getFolderCode());
        assertTrue(MessageResultSet.moveMessages(mail.session, new MessageData[] {notes}, folder(0).getData(), false));
        assertEquals(List.of("Re: Lunch on Friday?"), ownFolder(kept.getFolderCode()));
        assertTrue(subjects(folder(0)).contains("Project notes"));
    }

    /** A move to Junk undone (Edit > Undo) is listed in the Inbox again. */
    @Test
    void aMoveUndoneIsListedAgain() throws Exception {
        FolderNode inbox = folder(0);
        MessageData notes = message(inbox, "Project notes");
        FolderNode junk = null;
        for (Object node : new ArrayList<>(mail.folderNodes)) {
            junk = "Junk".equals(node.toString()) ? (FolderNode) node : junk;
        }
        FolderNode target = junk;
        SwingUtilities.invokeAndWait(() -> mail.appContext.getThreadPool().invokeInBackground(
            new MoveMessagesEdit(mail, new MessageData[] {notes}, inbox, target, false, true, true)));
        waitFor(() -> mail.appContext.getUndoManager().getUndoPresentationName().contains("Junk"));
        SwingUtilities.invokeAndWait(mail.appContext.getUndoManager()::undo);
        waitFor(() -> mail.indexOfMessage(notes) != -1);
    }

    private static javax.swing.JMenuItem item(javax.swing.JMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (text.equals(menu.getItem(i).getText())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * View > Sort by offers the titled columns (both list styles) and sorts by the one chosen, ascending, and the
     * other way round when it is chosen again; View > Headers shows To.
     */
    @Test
    void sortByAColumnAndShowTheToColumn() throws Exception {
        subjects(folder(0));
        List<String> shown = new ArrayList<>();
        javax.swing.JMenu sort = new javax.swing.JMenu();
        SwingUtilities.invokeAndWait(() -> {
            mail.setListStyle(1, false);
            mail.columnHeader.updateSortMenu(sort);
            item(sort, "Subject");
            mail.setListStyle(2, false);
            mail.columnHeader.updateSortMenu(sort);
            item(sort, "Subject").doClick();
            javax.swing.JMenu headers = new javax.swing.JMenu();
            mail.columnHeader.updateHeadersMenu(headers);
            item(headers, "To").doClick();
            for (int row = 0; row < mail.messageModel.getRowCount(); row++) {
                shown.add(mail.messageModel.messageAt(row).getSubject().toLowerCase());
            }
        });
        List<String> sorted = new ArrayList<>(shown);
        sorted.sort(null);
        assertEquals(sorted, shown);
        shown.clear();
        SwingUtilities.invokeAndWait(() -> {
            mail.columnHeader.updateSortMenu(sort);
            item(sort, "Subject").doClick();
            for (int row = 0; row < mail.messageModel.getRowCount(); row++) {
                shown.add(mail.messageModel.messageAt(row).getSubject().toLowerCase());
            }
        });
        java.util.Collections.reverse(sorted);
        assertEquals(sorted, shown);
        assertTrue(mail.messageTable.getColumnModel().getColumn(4).getPreferredWidth() > 0, "the To column has room");
        SwingUtilities.invokeAndWait(() -> mail.setListStyle(0, false));
    }

    /** Mark unread clears the read bit, undo sets it again; junk sets its bit (and the "was junk" bit). */
    @Test
    void markUnreadUndoAndJunk() throws Exception {
        MessageData notes = message(folder(0), "Project notes");
        assertFalse(notes.isUnread());
        mail.changeFlags(new MessageData[] {notes}, false, false, 128, true, false);
        Thread.sleep(500);
        assertTrue(message(folder(0), "Project notes").isUnread());
        // Edit > Undo of the main window's menu bar
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JMenuBar bar = ((javax.swing.JFrame) main).getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if ("Edit".equals(bar.getMenu(i).getText())) {
                    bar.getMenu(i).getItem(0).doClick();
                }
            }
        });
        Thread.sleep(500);
        assertFalse(message(folder(0), "Project notes").isUnread());

        mail.changeFlags(new MessageData[] {notes}, true, true, 0x2000, true, false);
        Thread.sleep(500);
        assertEquals(0x6000, message(folder(0), "Project notes").statusFlags & 0x6000);

        // not junk clears the junk bit and keeps "was junk"
        mail.changeFlags(new MessageData[] {notes}, true, false, 0x2000, true, false);
        Thread.sleep(500);
        assertEquals(0x4000, message(folder(0), "Project notes").statusFlags & 0x6000);
    }

    /** A follow-up set on a message is kept on the server and read back with the folder; one the server refuses is not stored. */
    @Test
    void followUpIsKeptOnTheServer() throws Exception {
        MessageData notes = message(folder(0), "Project notes");
        new UpdateMessageEdit(mail, notes, 1, null, false, false).run();
        assertEquals(1, message(folder(0), "Project notes").followUpFlags & 7);
        fetch.FetchRequest other = new fetch.FetchRequest(0, mail.session.getUserIDCode(), 100, 999999, 1, null, "", "");
        assertEquals(0, fetch.service.MessageFetcher.fetch(mail.session, 1, other, null), "no such message of ann's on the server");
    }

    /** Shown with all headers, a message's headers go into the headers' block at the top of its body, not after its text. */
    @Test
    void headersGoIntoTheirBlockAboveTheBody() throws Exception {
        com.uvc.gui.PrintableEditor pane = new com.uvc.gui.PrintableEditor();
        pane.setEditorKit(new javax.swing.text.html.HTMLEditorKit());
        pane.setText("<html><head></head><body><blockquote class=\"messageheadersblock\"><p></p></blockquote><p>text</p></body></html>");
        pane.getDocument().insertString(pane.getInsertPosition(), "Subject: x", null);
        javax.swing.text.Element at = ((javax.swing.text.html.HTMLDocument) pane.getDocument()).getParagraphElement(pane.getInsertPosition());
        assertEquals("blockquote", at.getParentElement().getName());
        assertTrue(pane.getDocument().getText(0, pane.getDocument().getLength()).trim().startsWith("Subject: x"));
    }

    /** A category set on a sent message (the sent copy's column) is read back as the message's category. */
    @Test
    void categoryOfASentMessageIsKept() throws Exception {
        MessageData reply = message(folder(2), "Re: Lunch on Friday?");
        new CategoryEdit(mail, new MessageData[] {reply}, new String[] {"Work"}, 150, true, false).execute();
        assertEquals("Work", message(folder(2), "Re: Lunch on Friday?").categoryName);
    }

    /** Selects the message's row in the list, as a click does. */
    private static void select(String subject) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < mail.messageTable.getRowCount(); row++) {
                if (subject.equals(mail.messageModel.messageAt(row).getSubject())) {
                    mail.messageTable.setRowSelectionInterval(row, row);
                }
            }
        });
    }

    private static void chips(Component c, List<ChipDropTarget> found) {
        if (c instanceof ChipDropTarget) {
            found.add((ChipDropTarget) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                chips(child, found);
            }
        }
    }

    /** The reading pane shows From and To on a message's first display, each row at least as high as its text. */
    @Test
    void readingPaneShowsFromAndTo() throws Exception {
        message(folder(0), "Project notes");
        select("Project notes");
        List<ChipDropTarget> rows = new ArrayList<>();
        chips(mail, rows);
        waitFor(() -> rows.get(1).getTextPane().getText().contains("Ann Archer"));
        assertTrue(rows.get(0).getTextPane().getText().contains("carl"));
        assertTrue(rows.get(0).getMinimumSize().height >= rows.get(0).getPreferredSize().height);
        SwingUtilities.invokeAndWait(mail.messageTable::clearSelection);
    }

    /** The IMAP INBOX node of ann's account in the folder tree, or null. */
    @SuppressWarnings("unchecked")
    private static FolderNode imapInbox() {
        for (FolderNode node : new ArrayList<FolderNode>(mail.folderNodes)) {
            if (node.getData().isIMAPInboxFolder()) {
                return node;
            }
        }
        return null;
    }

    private static String bodyText() {
        try {
            return mail.bodyPane.getDocument().getText(0, mail.bodyPane.getDocument().getLength());
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * from the start, on IMAP mail: Receive All first stores the account's server folders, which then show in the
     * folder tree, and fetches the mail on the next pass; the HTML mail shows its HTML part and, with "Show plain", its
     * plain part.
     */
    @Test
    void imapMailArrivesByReceiveAllAndShowsItsHtmlAndPlainParts() throws Exception {
        sendToAnn("HTML news", "news", "<html><body><h1>News</h1><p>Some <b>bold</b> text</p></body></html>");
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
        waitFor(() -> imapInbox() != null);
        FolderNode inbox = imapInbox();
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
        for (int i = 0; i < 20 && !subjects(inbox).contains("HTML news"); i++) {
            Thread.sleep(250);
        }
        assertTrue(subjects(inbox).contains("HTML news"));
        select("HTML news");
        waitFor(() -> bodyText().contains("Some bold text"));
        SwingUtilities.invokeAndWait(mail.showPlainButton::doClick);
        assertFalse(mail.plainTextButton.isSelected(), "the HTML button leaves its group's selection");
        waitFor(() -> bodyText().trim().equals("news"));
        SwingUtilities.invokeAndWait(mail.plainTextButton::doClick);
        waitFor(() -> bodyText().contains("Some bold text"));
        SwingUtilities.invokeAndWait(mail.messageTable::clearSelection);
    }

    /**
     * A mail that comes in while the Inbox is on screen joins its list once, without opening the folder again; read by
     * another client, it stays listed and shows read after the next sync.
     */
    @Test
    void aMailReceivedWhileTheInboxIsShownJoinsItsList() throws Exception {
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
        waitFor(() -> imapInbox() != null);
        subjects(mail.rootFolder);
        sendToAnn("Live one", "arrives while shown", null);
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
        waitFor(() -> listed("Live one") > 0);
        Thread.sleep(500);
        assertEquals(1, listed("Live one"));
        assertSame(mail.rootFolder, mail.currentFolder);
        javax.mail.Store store = javax.mail.Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, "ann@example.org", "secret");
        javax.mail.Folder inbox = store.getFolder("INBOX");
        inbox.open(javax.mail.Folder.READ_WRITE);
        for (Message m : inbox.getMessages()) {
            if (m.getSubject().equals("Live one")) {
                m.setFlag(Flags.Flag.SEEN, true);
            }
        }
        store.close();
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
        waitFor(() -> new ArrayList<>(mail.messageModel.getRows()).stream()
            .anyMatch(row -> ((MessageRow) row).message.getSubject().equals("Live one") && !((MessageRow) row).message.isUnread()),
            "listed and read");
        Thread.sleep(1000);
        assertEquals(1, listed("Live one"), "still listed once the sync has ended");
    }

    /** How many rows of the list on screen show a message with the subject. */
    private static int listed(String subject) {
        int n = 0;
        for (Object row : new ArrayList<>(mail.messageModel.getRows())) {
            n += ((MessageRow) row).message.getSubject().equals(subject) ? 1 : 0;
        }
        return n;
    }

    /** The next message of the server's INBOX of ann with the subject, as the mail sync reads it. */
    private static MessageData fetchFromServer(String subject) throws Exception {
        MessageContent account = new MessageContent(99, mail.session.getUserIDCode(), "ann@example.org", 1, 0);
        account.incomingHost = "127.0.0.1";
        account.incomingPort = imapPort;
        account.userName = "ann@example.org";
        account.password = "secret";
        GroupFolderData folder = new GroupFolderData(0, mail.session.getUserIDCode(), 0, "INBOX", 0, GroupFolderData.RecordType.INBOX);
        folder.setRelativePath("INBOX");
        ProtocolFactory factory = new ProtocolFactory();
        MailFetchSession fm = factory.openSession("imap", account, folder, false, null);
        try {
            factory.prepareFetch(fm, 0, true);
            for (FetchResult r = factory.nextMessage(fm, null, factory); r != null; r = factory.nextMessage(fm, null, factory)) {
                if (((MessageData) r.message).getSubject().equals(subject)) {
                    return (MessageData) r.message;
                }
            }
        } finally {
            factory.closeSession(fm);
        }
        throw new AssertionError("no mail " + subject);
    }

    /**
     * The rules of reading a server's mail: a plain mail is a plain body (no HTML flag 0x400), an HTML one has its HTML
     * part as the body and its plain part as the plain view; reading either leaves it unread, here and on the server.
     */
    @Test
    void aMailReadFromTheServerKeepsItsPartsAndStaysUnread() throws Exception {
        sendToAnn("Plain hello", "Hello Ann,\nthis is plain text.", null);
        sendToAnn("Both parts", "plain words", "<p>html <i>words</i></p>");
        MessageData plain = fetchFromServer("Plain hello");
        assertEquals(0, plain.getMessageFlags() & 0x400);
        assertTrue(plain.getMessageString(0).startsWith("Hello Ann,"));
        assertEquals(0, plain.getMessageFlags() & 0x80, "not read");
        assertEquals(-1, plain.getSrcUserIDCode(), "a sender outside the program, whom Reply answers by address");
        MessageData both = fetchFromServer("Both parts");
        assertEquals(0x400, both.getMessageFlags() & 0x400);
        assertTrue(both.getMimeString().startsWith("text/html"));
        assertTrue(both.getMessageString(0).contains("<i>words</i>"));
        assertEquals("plain words", both.getMessageString(1).trim());
        assertEquals(0, both.getMessageFlags() & 0x80, "not read");
        Properties p = new Properties();
        javax.mail.Store store = javax.mail.Session.getInstance(p).getStore("imap");
        store.connect("127.0.0.1", imapPort, "ann@example.org", "secret");
        javax.mail.Folder inbox = store.getFolder("INBOX");
        inbox.open(javax.mail.Folder.READ_ONLY);
        for (Message m : inbox.getMessages()) {
            if (m.getSubject().equals("Plain hello") || m.getSubject().equals("Both parts")) {
                assertFalse(m.isSet(Flags.Flag.SEEN), m.getSubject());
            }
        }
        store.close();
    }

    /** A message the Inbox holds, read anew from the server by its code (a change notice, refreshCache), is not listed twice. */
    @Test
    void aMessageReadAgainByItsCodeIsListedOnce() throws Exception {
        FolderNode inbox = folder(0);
        subjects(inbox);
        MessageData lunch = (MessageData) inbox.getItems().get(0);
        MessageData[] again = mail.fetchMessages(inbox.getData(), new int[] {lunch.getDBCode()}, lunch.getFolderUserCode(), true);
        assertEquals(1, again.length);
        SwingUtilities.invokeAndWait(() -> mail.addMessages(again, false));
        int listed = 0;
        for (Object m : new ArrayList<>(inbox.getItems())) {
            listed += ((MessageData) m).getDBCode() == lunch.getDBCode() ? 1 : 0;
        }
        assertEquals(1, listed);
    }

    /**
     * a picture the HTML body shows by "cid:" (a part with a Content-ID and no file name) is found by it in the pane
     * and window; the mail's file shows in the pane's attachment bar.
     */
    @Test
    void aCidPictureKeepsItsContentIdInThePaneAndTheWindow() throws Exception {
        Properties p = new Properties();
        p.put("mail.smtp.host", "127.0.0.1");
        p.put("mail.smtp.port", Integer.toString(smtpPort));
        MimeMessage m = new MimeMessage(javax.mail.Session.getInstance(p));
        m.setFrom(new InternetAddress("dora@example.net"));
        m.setSubject("Cid picture");
        MimeBodyPart page = new MimeBodyPart();
        page.setContent("<html><body><img src=\"cid:pic1\"></body></html>", "text/html");
        MimeBodyPart picture = new MimeBodyPart();
        picture.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(new byte[] {1}, "image/png")));
        picture.setContentID("<pic1>");
        MimeBodyPart file = new MimeBodyPart();
        file.setText("notes");
        file.setFileName("notes.txt");
        m.setContent(new MimeMultipart("related", page, picture, file));
        Transport.send(m, new javax.mail.Address[] {new InternetAddress("ann@example.org")});
        subjects(mail.rootFolder);
        for (int i = 0; i < 20 && listed("Cid picture") == 0; i++) {
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
            Thread.sleep(1000);
        }
        select("Cid picture");
        waitFor(() -> mail.selectedMessage != null && mail.selectedMessage.getFileAttachments() != null);
        assertEquals("pic1", mail.selectedMessage.getFileAttachments()[0].getContentId());
        for (core.attachments.MessageAttachment stored : mail.selectedMessage.getFileAttachments()) {
            assertTrue(stored.getId() != 0, "the code of its stored row");
        }
        core.mail.AttachmentBar bar = find(main, core.mail.AttachmentBar.class);
        waitFor(() -> bar.isShowing() && bar.getItemCount() == 1);
        SwingUtilities.invokeAndWait(main::validate);
        assertTrue(bar.getWidth() > 100, "A26: the file of the attachment bar has its room");
        SwingUtilities.invokeAndWait(() -> mail.openMessage(mail.selectedMessage));
        waitFor(() -> mail.findWindowForMessage(mail.selectedMessage) != null);
        MessageDetailPanel window = (MessageDetailPanel) mail.findWindowForMessage(mail.selectedMessage).getDetailPanel();
        waitFor(() -> window.editorKit.attachments != null);
        assertEquals("pic1", window.editorKit.attachments[0].getContentId());
        // the window's list, not editable, saves its file where the reader chooses (Save as...)
        AttachmentChooser files = (AttachmentChooser) find(window, "AttachmentChooser");
        waitFor(() -> files.getAttachmentList().stream().anyMatch(a -> "notes.txt".equals(a.getFileName()) && a.getLocalFile() != null));
        javax.swing.JTable table = find(files, javax.swing.JTable.class);
        File saved = new File(ProgramStart.temp("saved"), "notes-copy.txt");
        SwingUtilities.invokeAndWait(() -> {
            // a right-click on a row that is not selected selects it; on X11 its press shows the menu
            int row = files.getAttachmentList().indexOf(files.getAttachmentList().stream().filter(a -> "notes.txt".equals(a.getFileName())).findFirst().get());
            table.clearSelection();
            java.awt.Rectangle cell = table.getCellRect(row, 0, true);
            table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    java.awt.event.InputEvent.BUTTON3_DOWN_MASK, cell.x + 5, cell.y + 5, 1, true, java.awt.event.MouseEvent.BUTTON3));
        });
        SwingUtilities.invokeLater(() -> ((javax.swing.AbstractButton) table.getComponentPopupMenu().getComponent(1)).doClick());
        javax.swing.JFileChooser[] chooser = new javax.swing.JFileChooser[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                chooser[0] = w.isShowing() && chooser[0] == null ? find(w, javax.swing.JFileChooser.class) : chooser[0];
            }
            return chooser[0] != null;
        }, "Save as... shows a file chooser");
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(saved);
            chooser[0].approveSelection();
        });
        // the copy is made on the event thread after the chooser closes: its file is there before its bytes
        waitFor(() -> saved.length() == "notes".length(), "the copy is written");
        assertEquals("notes", Files.readString(saved.toPath()));
    }

    /** After a new start: a cid picture's content id is read back from the local cache and the body is drawn again with it. */
    @Test
    void theCidPictureAfterANewStart() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", png);
        MimeBodyPart page = new MimeBodyPart();
        page.setContent("<html><body><img src=\"cid:pic2\"></body></html>", "text/html");
        MimeBodyPart picture = new MimeBodyPart();
        picture.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(png.toByteArray(), "image/png")));
        picture.setContentID("<pic2>");
        Properties p = new Properties();
        p.put("mail.smtp.host", "127.0.0.1");
        p.put("mail.smtp.port", Integer.toString(smtpPort));
        MimeMessage m = new MimeMessage(javax.mail.Session.getInstance(p));
        m.setFrom(new InternetAddress("dora@example.net"));
        m.setSubject("Cid again");
        m.setContent(new MimeMultipart("related", page, picture));
        Transport.send(m, new javax.mail.Address[] {new InternetAddress("ann@example.org")});
        sendToAnn("Between", "read between", null);
        subjects(mail.rootFolder);
        for (int i = 0; i < 20 && listed("Cid again") + listed("Between") < 2; i++) {
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
            Thread.sleep(1000);
        }
        select("Cid again");
        waitFor(() -> mail.selectedMessage != null && mail.selectedMessage.getFileAttachments() != null);
        MessageData cid = mail.selectedMessage;
        select("Between");
        cid.setFileAttachments(null); // as a new start reads it: its files come from the local cache
        select("Cid again");
        waitFor(() -> mail.selectedMessage == cid && cid.getFileAttachments() != null);
        assertEquals("pic2", cid.getFileAttachments()[0].getContentId());
        List<String> srcs = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.text.ElementIterator it = new javax.swing.text.ElementIterator(mail.bodyPane.getDocument());
            for (javax.swing.text.Element e = it.first(); e != null; e = it.next()) {
                srcs.add(String.valueOf(e.getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.SRC)));
            }
        });
        assertTrue(srcs.contains("cid:pic2") && !srcs.toString().contains("uvcimage:"), "drawn again, not added under: " + srcs);
    }

    /** A move of IMAP mail shown in the Inbox to another IMAP folder of the account takes it out of the server's INBOX. */
    @Test
    void anImapToImapMoveLeavesNoCopyInTheInbox() throws Exception {
        javax.mail.Store store = javax.mail.Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, "ann@example.org", "secret");
        store.getFolder("Filed").create(javax.mail.Folder.HOLDS_MESSAGES);
        sendToAnn("To be filed", "keep me", null);
        FolderNode[] filed = new FolderNode[1];
        for (MessageContent account : mail.getVisibleAccounts()) {
            account.lastFolderSync = null; // the next Receive All reads the server's folders again
        }
        for (int i = 0; i < 20 && (filed[0] == null || !subjects(imapInbox()).contains("To be filed")); i++) {
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
            Thread.sleep(1000);
            for (Object node : new ArrayList<>(mail.folderNodes)) {
                filed[0] = "Filed".equals(node.toString()) ? (FolderNode) node : filed[0];
            }
        }
        MessageData mail1 = message(imapInbox(), "To be filed");
        new MoveMessagesEdit(mail, new MessageData[] {mail1}, mail.rootFolder, filed[0], false, true, true).run();
        javax.mail.Folder inbox = store.getFolder("INBOX");
        inbox.open(javax.mail.Folder.READ_ONLY);
        for (Message m : inbox.getMessages()) {
            assertFalse(m.getSubject().equals("To be filed") && !m.isSet(Flags.Flag.DELETED));
        }
        assertEquals(1, store.getFolder("Filed").getMessageCount());
        store.close();
    }

    /**
     * Download for offline loads ann's tables and the month's bodies (the program's own join then
     * finds no message without its body); a loaded table is current and a query is answered from its rows; a write marks the
     * tables dirty and the next query loads them again.
     */
    @Test
    void downloadForOfflineFillsTheCacheThatThenAnswersLocally() throws Exception {
        int ann = mail.session.getUserIDCode();
        MessageData lunch = message(folder(0), "Lunch on Friday?");
        com.uvc.database.LocalTableManager tables = mail.session.getLocalDatabaseManager().getTableManager();
        SwingUtilities.invokeLater(() -> mail.actionPerformed(new ActionEvent(mail, 0, "GetMessageBodyPeriodAction1")));
        waitFor(() -> {
            ArrayList<Object> uncached = new ArrayList<>();
            return MessageResultSet.fetchMessageDates(ann, ann, mail.appContext, null, null, false, false, false, 0, uncached,
                new java.util.HashMap<>()) && uncached.isEmpty() && lunch.getDBCode() > 0;
        });
        try (java.sql.Connection c = mail.session.getLocalDatabaseManager().getPooledConnection(null, "test");
             java.sql.ResultSet r = c.createStatement().executeQuery("SELECT D.Message FROM User_Messages M JOIN User_MessageDetails D"
                 + " ON D.UserMessageCode = M.Code WHERE M.localBlobLastModifiedDate IS NOT NULL AND M.Code = " + lunch.getDBCode())) {
            assertTrue(r.next() && r.getString(1).contains("lunch on Friday"));
        }
        assertFalse(tables.isTableDirty(ann, "User_Messages", false));
        for (int i = 0; i < 2; i++) {
            ResultSetInterface rows = new MessageResultSet(4, 1, ann, Integer.toString(lunch.getDBCode()), mail.appContext).execute();
            assertTrue(!rows.isRemoteResultSet() && rows.moveNext());
            rows.close();
            assertFalse(tables.isTableDirty(ann, "User_MessageDetails", false));
            MessageResultSet.markTablesDirty(mail.session, ann);
            assertTrue(tables.isTableDirty(ann, "User_MessageDetails", false));
        }
    }

    /**
     * after Download for offline in a program of its own, a start on its data folder without the server shows
     * the IMAP account's folders, lists its mail in the Inbox with its body, and a quick search finds it.
     */
    @Test
    void anOfflineStartShowsTheImapAccountsMail() throws Exception {
        sendToAnn("Harbour report", "The quokka counts are in.", null);
        MailboxController shared = mail;
        mail = ProgramStart.startMail(server, "ann", null);
        try {
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
            waitFor(() -> mail.folderNodes != null && imapInbox() != null);
            subjects(mail.rootFolder);
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ReceiveAllAction")));
            waitFor(() -> listed("Harbour report") > 0);
            // Download Messages for Offline: its progress dialog is modal, so the call returns once the download is done
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "GetMessageBodyPeriodAction1")));
            String data = mail.session.getSetting("data.folder", null);
            exit(mail);
            com.uvc.Main.main(new String[] {"data.folder=" + data, "user.handle=ann", "user.password=secret",
                "server.port=" + ProgramStart.freePort()});
            for (Frame f : Frame.getFrames()) {
                mail = f.isShowing() && f != main && "main".equals(f.getName()) ? find(f, MailboxController.class) : mail;
            }
            assertTrue(mail.session.isWorkingOffline() && mail.isShowing(), "the second start works offline");
            waitFor(() -> mail.folderNodes != null && imapInbox() != null, "the IMAP account's INBOX is in the tree");
            waitFor(() -> listed("Harbour report") == 1, "the Inbox lists the IMAP mail");
            select("Harbour report");
            waitFor(() -> bodyText().contains("quokka counts"));
            SwingUtilities.invokeAndWait(() -> {
                mail.searchPanel.searchField.setText("quokka");
                mail.searchPanel.searchField.postActionEvent();
            });
            waitFor(() -> mail.messageModel.getRowCount() == 1 && listed("Harbour report") == 1, "the quick search finds it");
        } finally {
            exit(mail);
            mail = shared;
            // each start sets the mail module's one context (MessageData.app) to its own: the shared program's again
            MessageData.app = mail.appContext;
        }
    }

    /** Ends the program of the mail module as its exit does: the module's cleanup (its cached local query too), the window, the sign-out. */
    private static void exit(MailboxController program) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            program.cleanup();
            SwingUtilities.getWindowAncestor(program).dispose();
        });
        program.session.signOut();
    }

    /** The cache's rule offline: a session that loaded its tables online answers a folder's query from those rows offline. */
    @Test
    void anOfflineQueryIsAnsweredFromTheLoadedRows() throws Exception {
        File data = ProgramStart.temp("cache");
        client.session.ClientSession ann = ProgramStart.signIn(server.getPort(), "ann", null, "local.caching=true", "data.folder=" + data);
        com.uvc.AppContext ctx = new com.uvc.AppContext(ann, new common.UserPreferences(data));
        List<String> online = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ResultSetInterface rows = new MessageResultSet(MessageResultSet.TYPE_FOLDER, 0, 0, ann.getUserIDCode(), null, ctx).execute();
            assertEquals(i == 1, ann.isWorkingOffline() && !rows.isRemoteResultSet());
            List<String> subjects = i == 0 ? online : new ArrayList<>();
            while (rows.moveNext()) {
                subjects.add(rows.getString(5));
            }
            rows.close();
            assertEquals(online, subjects);
            ann.signOut();
        }
        assertFalse(online.isEmpty());
    }
}
