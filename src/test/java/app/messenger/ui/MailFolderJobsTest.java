package app.messenger.ui;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.frame;
import static com.uvc.ProgramStart.signIn;
import static com.uvc.ProgramStart.standIn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.ProgramStart;
import com.uvc.data.GroupFolderData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import shared.store.FolderStore;

import standin.server.StandInServer;

/**
 * The mail jobs on search, message source, layout and the server's change notices, run on the mail module as the
 * start (com.uvc.Main) joins it with ann signed in at the server stand-in, whose seeded Inbox holds "Lunch on Friday?"
 * (body: "... lunch on Friday at noon?") and "Project notes".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailFolderJobsTest {

    private static StandInServer server;
    private static Frame main;
    private static MailboxController mail;

    @BeforeAll
    static void start() throws Exception {
        server = standIn(null);
        main = frame(ProgramStart.start(server, "ann", null));
        mail = find(main, MailboxController.class);
        waitFor(() -> subjects().contains("Lunch on Friday?") && subjects().contains("Project notes"));
    }

    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(main::dispose);
        server.close();
    }

    /** The subjects the message list shows. */
    private static List<String> subjects() {
        List<String> subjects = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                for (Object row : new ArrayList<Object>(mail.getMessageModel().getRows())) {
                    subjects.add(((MessageRow) row).message.getSubject());
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return subjects;
    }

    /** Types the text into the quick search field and presses Enter, as the user does. */
    private static void search(String text) throws Exception {
        // while a search still runs the field only beeps, as it does for the user
        waitFor(() -> !mail.messageStore.searching && !mail.getMessageModel().fetchingRecipients);
        SwingUtilities.invokeAndWait(() -> {
            mail.searchPanel.searchField.setText(text);
            mail.searchPanel.searchField.postActionEvent();
        });
    }

    @Test
    void quickSearchFindsBodyTextOnTheServerAndAnEmptySearchListsNothing() throws Exception {
        search("noon");
        waitFor(() -> subjects().equals(List.of("Lunch on Friday?")));
        search("zzqx");
        waitFor(() -> subjects().isEmpty());
        search("");
        waitFor(() -> subjects().size() == 2);
    }

    @Test
    void aSearchTextUnderThreeCharactersMatchesSubjectsButNotBodies() throws Exception {
        // "no" is in the subject "Project notes" and only in the body ("noon") of "Lunch on Friday?"
        search("no");
        waitFor(() -> subjects().equals(List.of("Project notes")));
        search("");
        waitFor(() -> subjects().size() == 2);
    }

    @Test
    void searchFromToOnlyMatchesSendersButNotSubjects() throws Exception {
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "SearchAction3")));
        try {
            search("carl");
            waitFor(() -> subjects().equals(List.of("Project notes")));
            search("lunch");
            waitFor(() -> subjects().isEmpty());
        } finally {
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "SearchAction2")));
        }
        search("");
        waitFor(() -> subjects().size() == 2);
    }

    @Test
    void viewSourceShowsTheMessageText() throws Exception {
        waitFor(() -> subjects().size() == 2);
        // the row selected as the user does, its body read into the pane
        int row = subjects().indexOf("Lunch on Friday?");
        SwingUtilities.invokeAndWait(() -> find(main, javax.swing.JTable.class, "MessageListTable").setRowSelectionInterval(row, row));
        waitFor(() -> mail.selectedMessage != null && String.valueOf(mail.selectedMessage.getMessageString(0)).contains("lunch on Friday at noon"));
        SwingUtilities.invokeLater(() -> mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "ViewDetailsAction")));
        waitFor(() -> sourceWindow() != null);
        Window window = sourceWindow();
        SwingUtilities.invokeAndWait(window::dispose);
    }

    /** The open window whose text shows the body of "Lunch on Friday?". */
    private static Window sourceWindow() {
        for (Window w : Window.getWindows()) {
            JTextComponent text = w.isShowing() && w != main ? find(w, JTextComponent.class) : null;
            if (text != null && text.getText().contains("lunch on Friday at noon")) {
                return w;
            }
        }
        return null;
    }

    @Test
    void theReadingPaneMovesUnderTheListAndBack() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mail.searchPanel.bottomPaneItem.setSelected(true);
            mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "DetailPaneLocationAction"));
        });
        waitFor(() -> mail.getTree().getOrientation() == 0);
        SwingUtilities.invokeAndWait(() -> {
            mail.searchPanel.rightPaneItem.setSelected(true);
            mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "DetailPaneLocationAction"));
        });
        waitFor(() -> mail.getTree().getOrientation() == 1);
    }

    @Test
    void aFolderNameTakenInTheSameFolderIsRefusedWhileRenamesMovesAndDeletesWork() {
        int ann = mail.session.getUserIDCode();
        GroupFolderData projects = new GroupFolderData(0, ann, 255, "Projects", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(FolderStore.saveFolder(mail.session, projects, true, false), "new folder saved");
        assertTrue(projects.getFolderCode() != 0, "new folder has its code");
        GroupFolderData again = new GroupFolderData(0, ann, 255, "projects", 0, GroupFolderData.RecordType.INBOX);
        assertFalse(FolderStore.saveFolder(mail.session, again, true, false), "a name taken (any case) is refused");

        GroupFolderData old = new GroupFolderData(0, ann, 255, "Old", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(FolderStore.saveFolder(mail.session, old, true, false));
        old.setDescription("Projects");
        assertFalse(FolderStore.saveFolder(mail.session, old, false, false), "a rename to a taken name is refused");
        old.setParentCode(projects.getFolderCode());
        assertTrue(FolderStore.saveFolder(mail.session, old, false, false), "the same name inside another folder is free");

        assertTrue(FolderStore.deleteFolder(mail.session, projects, false), "folder deleted");
        assertTrue(FolderStore.saveFolder(mail.session, again, true, false), "a deleted folder's name is free again");
        assertFalse(FolderStore.deleteFolder(mail.session, projects, false), "a deleted folder is not deleted twice");
    }

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void aNewFolderIsReadAgainFromTheServerWhenTheDialogAsksForTheFolderRefresh() throws Exception {
        GroupFolderData ideas = new GroupFolderData(0, mail.session.getUserIDCode(), 255, "Ideas", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(FolderStore.saveFolder(mail.session, ideas, true, false));
        SwingUtilities.invokeAndWait(() -> mail.refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS, ideas));
        waitFor(() -> java.util.Arrays.stream(mail.userSettings.getGroupFolderData(GroupFolderData.RecordType.INBOX, false))
            .anyMatch(f -> "Ideas".equals(f.getDescription())));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void aSavedFolderIsLoadedOnReloadAndAnImapFolderSavedAgainIsTheSameOne() throws Exception {
        int ann = mail.session.getUserIDCode();
        GroupFolderData plans = new GroupFolderData(0, ann, 255, "Plans", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(FolderStore.saveFolder(mail.session, plans, true, false));
        GroupFolderData inbox = new GroupFolderData(0, ann, 0, "INBOX", 0, GroupFolderData.RecordType.INBOX);
        inbox.setURL("imap://ann@example.org@127.0.0.1");
        inbox.setRelativePath("INBOX");
        GroupFolderData again = new GroupFolderData(inbox);
        assertTrue(FolderStore.saveFolder(mail.session, inbox, true, false));
        assertTrue(FolderStore.saveFolder(mail.session, again, true, false));
        assertTrue(inbox.getFolderCode() == again.getFolderCode(), "the IMAP INBOX synced again is found, not inserted");
        SwingUtilities.invokeAndWait(mail::reloadFolders);
        List<String> names = new ArrayList<>();
        for (GroupFolderData f : mail.userSettings.getGroupFolderData(GroupFolderData.RecordType.INBOX, false)) {
            names.add(f.getDescription());
        }
        assertTrue(names.contains("Plans") && names.indexOf("INBOX") == names.lastIndexOf("INBOX"), names.toString());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aChangeNoticeGoesThroughTheServerAndTakesAMovedMessageOffTheList() throws Exception {
        // the Inbox on screen, whatever an earlier test showed (off the event thread its load runs inline)
        mail.selectFolder(mail.rootFolder, true, true, false);
        waitFor(() -> subjects().size() == 2);
        MessageData[] notes = new MessageData[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Object row : mail.getMessageModel().getRows()) {
                if ("Project notes".equals(((MessageRow) row).message.getSubject())) {
                    notes[0] = ((MessageRow) row).message;
                }
            }
        });
        // the module's notice (MessageUpdateBatcher's text) of a message moved from the Inbox (folder 0) to folder 7
        // (action 1), sent by another session of ann's; the stand-in passes it to ann's other sessions
        client.session.ClientSession other = signIn(server.getPort(), "ann", null);
        int ann = mail.session.getUserIDCode();
        app.contacts2.ChatContactList.sendMessageVia(new messenger.protocol.ChannelRequest("", "ann", ann, 309370, 150),
            "V2\r1\r" + notes[0].getDBCode() + "\t7\t0\t1\t0\t0\r" + ann + "\r", false, other.getSender());
        waitFor(() -> subjects().equals(List.of("Lunch on Friday?")));
        other.signOut();
    }

    /** Runs a command of the mail module as its menus and buttons do. */
    private static void command(String name) throws Exception {
        SwingUtilities.invokeLater(() -> mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, name)));
    }

    /** The folder node of ann's whose filter (a search folder) has the name, or null. */
    private static FolderNode searchFolder(String name) {
        // search folders hang under the tree's "Search Folders" node
        java.util.Enumeration<?> nodes = ((javax.swing.tree.DefaultMutableTreeNode) mail.folderTree.getModel().getRoot())
            .depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            Object node = nodes.nextElement();
            if (node instanceof FolderNode && ((FolderNode) node).folderKeys != null && name.equals(((FolderNode) node).folderKeys.name)) {
                return (FolderNode) node;
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void aNewSearchFolderKeepsItsConditionAndFolderAndListsTheMatchingMessages() throws Exception {
        command("NewSearchFolderAction");
        waitFor(() -> searchDialog() != null);
        Window dialog = searchDialog();
        SwingUtilities.invokeAndWait(() -> {
            ((javax.swing.JTextField) find(find(dialog, app.chat.prefs.FilterEditorPanel.class), javax.swing.JTextField.class))
                .setText("Lunch folder");
            find(dialog, filters.RuleListPanel.class).getTable().setValueAt("lunch", 0, 2);
            javax.swing.JTree tree = find(dialog, javax.swing.JTree.class);
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (tree.getPathForRow(row).getLastPathComponent().toString().equals("Inbox")) {
                    tree.setSelectionRow(row);
                }
            }
            ((shared.SearchFolderDialog) dialog).confirm();
        });
        // the folder goes with the saved filter (its shortcut), so the search folder lists what it finds there
        waitFor(() -> searchFolder("Lunch folder") != null && searchFolder("Lunch folder").folderKeys.shortcut != null);
        SwingUtilities.invokeAndWait(() -> mail.selectFolder(searchFolder("Lunch folder"), true, false, false));
        waitFor(() -> subjects().equals(List.of("Lunch on Friday?")));
        SwingUtilities.invokeAndWait(() -> mail.selectFolder(mail.rootFolder, true, false, false));
        waitFor(() -> subjects().size() == 2);
    }

    private static Window searchDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof shared.SearchFolderDialog && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    @Test
    @Order(2)
    void searchAllFoldersListsWhatTheServerFindsInEveryFolderAndTheUnreadViewOnlyUnreadOnes() throws Exception {
        SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "SearchAction1")));
        try {
            search("notes");
            waitFor(() -> mail.currentFolder == mail.inboxFolder && subjects().equals(List.of("Project notes")));
        } finally {
            search("");
            SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, ActionEvent.ACTION_PERFORMED, "SearchAction0")));
        }
        waitFor(() -> subjects().size() == 2);
        // the quick views filter the list: all messages are read (none unread) after marking them read
        SwingUtilities.invokeAndWait(() -> {
            for (Object row : mail.getMessageModel().getRows()) {
                ((MessageRow) row).message.setUnread(false);
            }
            mail.quickFilter = 2;
            mail.setView(null, false);
        });
        try {
            waitFor(() -> subjects().isEmpty());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                mail.quickFilter = 0;
                mail.setView(null, false);
            });
        }
        waitFor(() -> subjects().size() == 2);
    }

    @Test
    void aFolderDroppedOntoAnotherBecomesItsChildOnTheServer() throws Exception {
        int ann = mail.session.getUserIDCode();
        GroupFolderData parent = new GroupFolderData(0, ann, 255, "Parent", 0, GroupFolderData.RecordType.INBOX);
        GroupFolderData child = new GroupFolderData(0, ann, 255, "Child", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(FolderStore.saveFolder(mail.session, parent, true, false) && FolderStore.saveFolder(mail.session, child, true, false));
        SwingUtilities.invokeAndWait(() -> mail.onFolderChanged(child, parent));
        // the move is saved and the folders are read from the server again (FolderMoveTask)
        waitFor(() -> {
            for (GroupFolderData f : mail.userSettings.getGroupFolderData(GroupFolderData.RecordType.INBOX, false)) {
                if (f != child && f.getFolderCode() == child.getFolderCode()) {
                    return f.getParentCode() == parent.getFolderCode();
                }
            }
            return false;
        });
        GroupFolderData top = new GroupFolderData(0, ann, 255, "Child", 0, GroupFolderData.RecordType.INBOX);
        assertTrue(FolderStore.saveFolder(mail.session, top, true, false), "the name is free at the top again");
    }

    @Test
    void printOpensThePrintDialogWithTheMessagePanel() throws Exception {
        command("PrintAction");
        waitFor(() -> printDialog() != null);
        Window dialog = printDialog();
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    private static Window printDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof com.uvc.gui.PrintDialog && w.isShowing() && find(w, app.print.MessagePrintPanel.class) != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    @Order(3)
    void losingTheServerTakesBothModulesOfflineAndSigningInAgainBringsThemBack() throws Exception {
        javax.swing.AbstractButton online = button(main, "Online");
        client.session.ClientSession session = (client.session.ClientSession) mail.appContext.getGlobalPool();
        session.getClient().sendCommand(1, false);
        waitFor(() -> session.isDisconnected() && !online.isEnabled());
        session.getClient().connect(true);
        waitFor(() -> !session.isDisconnected() && online.isEnabled());
        // back online the mail module loads its user again (needsRefresh is consumed by that load)
        waitFor(() -> !mail.needsRefresh && subjects().size() == 2);
    }

    /** The button of the window with the text. */
    private static javax.swing.AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) child).getText())) {
                return (javax.swing.AbstractButton) child;
            }
            javax.swing.AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ProgramStart.waitFor(condition, () -> "condition not reached, list: " + subjects() + " folder " + mail.currentFolder + " q"
            + mail.quickFilter + " text [" + mail.searchText + "] x" + mail.expandAll);
    }

    /** The Advanced Search toggle shows the search criteria (common.SearchPane) in the window. */
    @Test
    void advancedSearchShowsItsCriteria() throws Exception {
        assertFalse(find(main, common.SearchPane.class) != null && find(main, common.SearchPane.class).isShowing());
        SwingUtilities.invokeAndWait(() -> mail.setAdvancedSearch(true));
        SwingUtilities.invokeAndWait(main::validate);
        assertTrue(find(main, common.SearchPane.class).isShowing());
        SwingUtilities.invokeAndWait(() -> mail.setAdvancedSearch(false));
    }

    /** The menu of a mini-view button acts on that button's folder ("Hide from mini view" reads contextFolder). */
    @Test
    void aMiniViewButtonsMenuActsOnItsFolder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mail.contextFolder = null;
            Component inbox = mail.folderListener.getComponent(0);
            try {
                mail.folderListener.showPopupMenu(new java.awt.event.MouseEvent(inbox, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, true));
            } catch (java.awt.IllegalComponentStateException e) {
                // the mini view is not on screen while the folder tree is
            }
        });
        assertTrue(mail.contextFolder != null && mail.contextFolder.getData().getFolderCode() == 0, "the first button's folder, the Inbox");
    }
}
