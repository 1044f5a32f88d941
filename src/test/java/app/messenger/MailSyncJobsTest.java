package app.messenger;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.mailServer;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.startMail;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MailboxController;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.uvc.Main;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import standin.mail.MailServer;

import standin.server.StandInServer;

/** Send and receive from the start: mail put into ann's POP3 mailbox reaches the program once, and the results window says so. */
class MailSyncJobsTest {

    @Test
    void sendAndReceiveTakesNewPop3MailOnceAndReportsIt() throws Exception {
        GreenMail mail = mailServer();
        int pop3 = mail.getPop3().getPort();
        File sdata = Files.createTempDirectory("standin").toFile();
        standIn(sdata).close();
        // ann's account becomes a POP3 one (type 0) at the test's mail server
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(sdata, "standin").getAbsolutePath(), "sa", "")) {
            c.createStatement().executeUpdate("UPDATE User_EmailAccounts SET AccountType = 0, IncomingServerPort = " + pop3
                + " WHERE EmailAddress = 'ann@example.org'");
        }
        GreenMailUtil.sendTextEmail("ann@example.org", "dora@example.net", "Plain hello", "Hello Ann", mail.getSmtp().getServerSetup());
        try (StandInServer server = standIn(sdata)) {
            MailboxController shown = startMail(server, "ann", null);
            assertTrue(waitFor(shown, "1 messages received"), "the results window tells of the new mail: " + text());
            // the UID list keeps the second pass from taking the same message again
            assertTrue(waitFor(shown, "0 messages received"), "nothing taken twice: " + text());
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown).dispose());
        } finally {
            mail.stop();
        }
    }

    /** Runs Send & Receive All as the tool bar does and waits for the results window to show the text. */
    private static boolean waitFor(MailboxController mailbox, String expected) throws Exception {
        SwingUtilities.invokeAndWait(() -> mailbox.actionPerformed(new ActionEvent(mailbox, 0, "SyncMessagesAction")));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            if (text().contains(expected)) {
                return true;
            }
        }
        return false;
    }

    private static String text() throws Exception {
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            JEditorPane pane = find(SendRecvSummaryPanel.getInstance(), JEditorPane.class);
            try {
                text[0] = pane.getDocument().getText(0, pane.getDocument().getLength());
            } catch (javax.swing.text.BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
        return text[0];
    }
}
