package app.messenger;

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
import com.uvc.ui.SpellTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import shared.RecipientField;
import standin.mail.MailServer;
import standin.server.StandInServer;

/** A4 compose and send from the start: a new message written in the compose window reaches bob's mailbox by SMTP. */
class MailSendJobsTest {

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void newMessageSentFromTheComposeWindowArrivesInTheMailbox() throws Exception {
        int smtp = freePort();
        GreenMail mail = MailServer.start(new File("stubs/users.txt"), smtp, freePort(), freePort());
        File sdata = Files.createTempDirectory("standin").toFile();
        File data = Files.createTempDirectory("program").toFile();
        StandInServer.setMailPorts(smtp, mail.getImap().getPort());
        try (StandInServer server = new StandInServer(0, sdata, new File("stubs/users.txt"))) {
            Main.main(new String[] {"data.folder=" + data, "user.handle=ann", "user.password=secret", "server.port=" + server.getPort()});
            MailboxController mailbox = null;
            for (Frame f : Frame.getFrames()) {
                if ("main".equals(f.getName()) && f.isDisplayable()) {
                    mailbox = find(f, MailboxController.class);
                }
            }
            MailboxController shown = mailbox;
            for (int i = 0; i < 100 && shown.getVisibleAccounts().length == 0; i++) {
                Thread.sleep(100);
            }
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
                find(compose[0], RecipientField.class).setText("bob@example.org");
                find(compose[0], SpellTextField.class).setText("Compose test");
                JEditorPane body = find(compose[0], JEditorPane.class, "PasteSafeEditor");
                body.setText("Hello Bob");
                find(SwingUtilities.getWindowAncestor(compose[0]), AbstractButton.class, "Send").doClick();
            });
            assertTrue(mail.waitForIncomingEmail(10000, 1), "the message reaches the mail server");
            MimeMessage received = mail.getReceivedMessagesForDomain("bob@example.org")[0];
            assertEquals("Compose test", received.getSubject());
            String body = GreenMailUtil.getBody(received);
            assertTrue(body.contains("Hello Bob"), "the body is sent whole: " + body);
            assertFalse(body.contains("<p style=\"margin: 0\">&nbsp;</p>H"), "no paragraph between the letters: " + body);
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown).dispose());
        } finally {
            mail.stop();
        }
    }

    @Test
    void receivedMessageCanBeRepliedToAndForwarded() throws Exception {
        File sdata = Files.createTempDirectory("standin").toFile();
        File data = Files.createTempDirectory("program").toFile();
        try (StandInServer server = new StandInServer(0, sdata, new File("stubs/users.txt"))) {
            Main.main(new String[] {"data.folder=" + data, "user.handle=ann", "user.password=secret", "server.port=" + server.getPort()});
            Frame main = null;
            for (Frame f : Frame.getFrames()) {
                if ("main".equals(f.getName()) && f.isDisplayable()) {
                    main = f;
                }
            }
            MailboxController mailbox = find(main, MailboxController.class);
            JTable table = find(mailbox, JTable.class);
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

    private static <T> T find(Component c, Class<T> type) {
        return find(c, type, null);
    }

    /** The first component of the type (with the class name or button text when given) in the tree under c. */
    private static <T> T find(Component c, Class<T> type, String name) {
        if (type.isInstance(c) && (name == null || c.getClass().getSimpleName().equals(name)
                || c instanceof AbstractButton && name.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
