package com.uvc;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.frame;
import static com.uvc.ProgramStart.onEdt;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.startMail;
import static com.uvc.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.contacts.AccessService;
import app.messenger.ui.MailboxController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** The start signs ann in at the server stand-in and shows the contact list with her contacts and the mail module with her folders. */
class MainTest {

    @Test
    void startShowsBothModulesWithTheContactsOfTheServer() throws Exception {
        File data = Files.createTempDirectory("program").toFile();
        try (StandInServer server = standIn(null)) {
            Files.writeString(new File(data, "settings.properties").toPath(), "server.port=" + server.getPort() + "\n");
            Properties settings = Main.readSettings(new String[] {"--data.folder=" + data, "user.handle=ann", "user.password=secret"});
            assertEquals(Integer.toString(server.getPort()), settings.getProperty("server.port"));
            assertEquals("ann", settings.getProperty("user.handle"));

            Frame main = frame(onEdt(() -> Main.start(settings)));
            assertTrue(main != null && "main".equals(main.getName()) && main.isShowing(), "main window showing");
            assertTrue(find(main, AccessService.class).isShowing(), "contact list shown");
            assertTrue(find(main, MailboxController.class).isShowing(), "mail module shown");

            List<String> names = new ArrayList<>();
            List<String> folders = new ArrayList<>();
            for (int i = 0; i < 100 && !(names.contains("bob") && names.contains("carl") && folders.contains("Inbox")); i++) {
                Thread.sleep(100);
                Frame shown = main;
                SwingUtilities.invokeAndWait(() -> {
                    names.clear();
                    names.addAll(treeNames(find(find(shown, AccessService.class), JTree.class)));
                    folders.clear();
                    folders.addAll(treeNames(find(find(shown, MailboxController.class), JTree.class)));
                });
            }
            assertTrue(names.contains("bob") && names.contains("carl"), "ann's contacts listed: " + names);
            assertTrue(folders.contains("Inbox") && folders.contains("Sent Items"), "ann's mail folders listed: " + folders);
            Frame shown = main;
            SwingUtilities.invokeAndWait(shown::dispose);
        }
    }

    /** Closing (File > Exit) writes the list style chosen in the mail module to DATA/preferences.properties. */
    @Test
    void closingWritesTheChosenListStyle() throws Exception {
        File data = Files.createTempDirectory("program").toFile();
        try (StandInServer server = standIn(null)) {
            Properties settings = Main.readSettings(new String[] {"data.folder=" + data, "user.handle=ann", "user.password=secret",
                "server.port=" + server.getPort()});
            AppContext[] ctx = new AppContext[1];
            SwingUtilities.invokeAndWait(() -> ctx[0] = Main.start(settings));
            javax.swing.JFrame frame = (javax.swing.JFrame) SwingUtilities.getWindowAncestor(((java.awt.Component) ctx[0].getStatusBar()));
            MailboxController mail = find(frame, MailboxController.class);
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new java.awt.event.ActionEvent(mail, 0, "ViewTypeAction1")));
            SwingUtilities.invokeAndWait(() -> Main.close(frame, ctx[0], (client.session.ClientSession) ctx[0].getGlobalPool(),
                find(frame, AccessService.class), mail));
            assertTrue(Files.readString(new File(data, "preferences.properties").toPath()).contains("MessageListViewStyle=1"));
        }
    }

    /** The sort kept at exit (From, ascending) orders the mail list at the next start. */
    @Test
    void theKeptSortOrdersTheListAtStart() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mail = startMail(server, "ann", "local.MessageListViewStyle=2\nremote.NewInboxColumns=3,1;\n");
            waitFor(() -> onEdt(() -> mail.getMessageModel().getRowCount()) == 2);
            assertEquals("bob", onEdt(() -> String.valueOf(mail.getMessageModel().getValueAt(0, 3))));
            SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(mail)::dispose);
        }
    }

    @Test
    void theMultiLineListKeepsASortByAColumnItDoesNotShow() throws Exception {
        try (StandInServer server = standIn(null)) {
            MailboxController mail = startMail(server, "ann", "remote.NewInboxMultiLineColumns=5,0;\n");
            for (int pass = 0; pass < 2; pass++) {
                waitFor(() -> onEdt(() -> mail.getMessageModel().getRowCount()) == 2);
                assertEquals("Project notes", onEdt(() -> ((app.messenger.ui.MessageRow) mail.getMessageModel().getRows().get(0)).message.getSubject()));
                // to Sent Items and back to the Inbox
                mail.selectFolder(ProgramStart.folder(mail, 2), true, true, false);
                waitFor(() -> onEdt(() -> mail.getMessageModel().getRowCount()) == 1);
                mail.selectFolder(ProgramStart.folder(mail, 0), true, true, false);
            }
            SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(mail)::dispose);
        }
    }

    /** The labels of a tree's nodes as it shows them. */
    private static List<String> treeNames(JTree tree) {
        List<String> names = new ArrayList<>();
        Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            Object node = nodes.nextElement();
            names.add(tree.convertValueToText(node, false, false, true, 0, false));
            names.add(String.valueOf(((DefaultMutableTreeNode) node).getUserObject()));
        }
        return names;
    }
}
