/*
 * Runs a mailbox module panel: it reacts to list selection and key events, deletes or moves
 * messages, decides which folders count as sent or deleted, opens messages and linked items, and
 * supplies icons and preference and printing panels to the host application. A delete usually
 * starts in deleteSelectedMessages, which passes a MessageCommandHandler either to a confirmation
 * dialog or straight to handleResult. Message deletion goes through groupMessagesByFolder, which
 * hands each folder's batch to processFolderMessages; that method either moves the batch with
 * tryMoveToSharedDeleted or deletes it through commandDispatcher. The methods share
 * selectedMessage, messageModel's rows, the folderNodes list (each node locked while its message
 * list is changed) and the filterText buffer for multi-key shortcuts.
 */
package app.messenger.ui;

import app.ClientContext;
import app.chat.prefs.AccountSetupPanel;
import app.preferences.ActionsPanel;
import app.chat.prefs.CategoriesPreferencePanel;
import app.chat.prefs.ChatPreferencePanel;
import app.chat.prefs.FilterPreferencePanel;
import app.chat.prefs.MediaOptionsPanel;
import app.chat.prefs.MessageOptionsPanel;
import app.chat.prefs.MessengerOptionsPanel;
import app.chat.prefs.PrivacyPanel;
import app.chat.prefs.SafeSendersPanel;
import app.chat.prefs.SignaturePanel;
import app.chat.prefs.VacationResponderPanel;
import app.print.MessagePrintPanel;
import client.session.SessionContext;
import client.ui.ContactTable;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.HistoryTableHeader;
import com.uvc.gui.PlatformUtils;
import com.uvc.gui.PopupMenuUtils;
import com.uvc.gui.PrintableEditor;
import com.uvc.gui.UndoManager;
import com.uvc.gui.util.FrameRegistry;
import com.uvc.gui.util.IconLoader;
import com.uvc.gui.util.ImageSizer;
import com.uvc.mail.MessageContent;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.module.SaveRunnable;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class MailboxController extends AbstractPanelPluggableModule implements shared.view.MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {
    /**
     * Fallback list of group folders searched when an account's deleted-items folder is not among
     * the known folder nodes.
     */
    private GroupFolderData[] folders2;
    ArrayList folderNodes;
    private com.uvc.gui.model.ViewModel viewModel;
    private com.uvc.mail.MessageContent[] attachmentsCopy;
    /**
     * Message rules that may carry a keyboard shortcut; handleKeyStroke matches typed key
     * sequences against their shortcut text.
     */
    shared.MessageFilter[] flaggedSearches = new shared.MessageFilter[0];
    /**
     * Same instance returned by getDateFormat for code 1: abbreviated weekday, abbreviated month
     * and day of month, with no year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");
    MessageBodyRenderer contentController;
    MessageTableModel2 messageModel;
    shared.UserPreferences userSettings;
    SessionContext session;
    UserInfoData currentUser;
    EmailSyncManager commandDispatcher;
    com.uvc.AppContext appContext;
    MessageActionComponents searchPanel;
    UserSelectPanel screenRefresher;
    MessageData selectedMessage;
    private MessageListItem selectedItem;
    ClientContext clientContext;
    private MessageData attachmentMessage;
    /**
     * Registry of open message windows; closeDetailWindows and canCloseAndExit walk its windows
     * and treat each detail panel as a MessageDetailPanel.
     */
    FrameRegistry newMessageFramePos = new FrameRegistry("NewMessageFramePos", false);
    public boolean pendingRefresh = false;
    FolderNode currentFolder;
    private FolderNode lastFolder;
    private shared.RecipientField filterText1;
    private shared.RecipientField filterText2;
    private shared.RecipientField ccHeader;
    MessageListTable messageTable;
    HistoryTableHeader historyHeader;
    PreferenceProperties preferences;
    int selectionIndex = 0;
    JComponent headerView;
    private shared.InputField attachmentStore;
    private shared.MessageFilter activeFilter;
    private com.uvc.gui.tree.TreeState treeState;
    private com.uvc.gui.PanelState panelState;
    FolderNode highlightedFolder = null;
    AbstractButton toolbarButton;
    /**
     * Flavor for dragging node objects within the same JVM, built on the standard local object
     * reference MIME type.
     */
    static final DataFlavor dragNodeFlavor = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
    /**
     * Extra pluggable panels that are told about the selected item; resetView clears each one with
     * null data.
     */
    private PluggablePanelInterface[] extraPanels = null;
    /**
     * Key-sequence prefix typed so far that matches the start of some rule shortcut; empty when no
     * sequence is in progress.
     */
    private String filterText = "";
    /**
     * Set after a shortcut runs a rule, so the keyTyped event that follows the same key press is
     * swallowed instead of starting a type-ahead search.
     */
    private boolean filterActive = false;
    private JPanel attachmentsContainer;
    private JLabel bccLabel;
    private JScrollPane attachmentScroll;
    private JPanel categoryPanel;
    private JLabel ccLabel;
    private JScrollPane ccScroll;
    JPanel approvalPanel;
    private JPanel priorityPanel;
    private JLabel emptyLabel;
    private JPanel attachmentPanel;
    private JPanel bodyPanel3;
    private JPanel recipientsPanel;
    private JTextField searchField;
    JTextPane bodyPane;
    private JPanel buttonPanel2;

    // Moves the messages into the account's deleted items folder instead of deleting them.
    private boolean tryMoveToSharedDeleted(com.uvc.mail.MessageContent message, MessageData[] messages, FolderNode currentFolder) {
        // Needs an account with a non-empty deleted folder path; otherwise false is returned and
        // the caller deletes the messages.
        if (null != message && null != message.deletedFolderPath && message.deletedFolderPath.length() > 0) {
            // Messages shown in Gmail's All Mail folder are not moved, and neither are messages
            // already in the deleted folder, since moving them there would change nothing.
            if ("[Gmail]/All Mail".equalsIgnoreCase(currentFolder.getFolderData().getRelativePath())) {
                return false;
            } else if (isSharedDeletedFolder(message, currentFolder)) {
                return false;
            }
            FolderNode custom = findFolderByPath(message, message.deletedFolderPath);

            // Fallback lookup: accept a folder only if it is an IMAP folder on the same server URL
            // and its relative path equals the deleted folder path, ignoring case.
            if (null == custom) {
                UVCLogger.log(UVCLogger.WARNING, "Unable to find shared deleted items folder in folderList. Trying allUsersFolders");
                for (GroupFolderData allUsersFolder : folders2) {
                    if (allUsersFolder.isIMAPFolder() && message.getServerUrl().equalsIgnoreCase(allUsersFolder.getURL())
                            && message.deletedFolderPath.equalsIgnoreCase(allUsersFolder.getRelativePath())) {
                        custom = new FolderNode(allUsersFolder);
                        break;
                    }
                }
            }
            // The move is added to the undo stack only after execute reports success, so a failed
            // move leaves nothing to undo.
            if (custom != null && custom != currentFolder) {
                MoveMessagesEdit moveMessages = new MoveMessagesEdit(this, messages, currentFolder, custom, false, true, false);
                if (moveMessages.execute()) {
                    UndoManager.add(moveMessages);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean processFolderMessages(MessageData[] messages, FolderNode folderNode, boolean confirm, ArrayList custom) {
        // Visible accounts are searched first; the second list is tried only for folders owned by
        // a user other than the session user.
        com.uvc.mail.MessageContent message = findAccountForFolder(getVisibleAccounts(), folderNode.getFolderData());
        if (null == message && folderNode.getFolderData().getUserCode() != session.getUserIDCode()) {
            MessageContent[] allAccounts = attachmentsCopy;
            message = findAccountForFolder(allAccounts, folderNode.getFolderData());
        }
        if (null != message) {
            // When no confirmation was asked for, the batch is moved instead of deleted; the moved
            // messages are added to custom, and false keeps the caller from marking them as
            // removed.
            if (!confirm && tryMoveToSharedDeleted(message, messages, folderNode)) {
                if (null != custom) {
                    custom.addAll(Arrays.asList(messages));
                }
                return false;
            }

            MessageData[] failures = commandDispatcher.deleteIMAPMessages(message, folderNode.getFolderData(), messages);
            if (failures.length == 0) {
                return false;
            }
            if (!app.mail.ops.MessageResultSet.deleteMessages(session, 0, messages, confirm)) {
                return false;
            }
        } else if (folderNode.getFolderData().getUserCode() == session.getUserIDCode()) {
            if (!app.mail.ops.MessageResultSet.deleteMessages(session, 0, messages, false)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    // Deletes local messages in one batch, then IMAP messages folder by folder; returns the deleted messages.
    List groupMessagesByFolder(GlobalPoolInterface pool, MessageData[] messages, boolean confirm, ArrayList custom) {
        // Collects the messages whose deletion was reported as done; only these are marked removed
        // at the end and returned.
        ArrayList<MessageData> folder1 = new ArrayList(messages.length);
        ArrayList<MessageData> folder = new ArrayList();
        MessageData temp;
        // Works on a copy because slots are set to null as messages are handled, which must not
        // change the caller's array.
        MessageData[] temp2 = new MessageData[messages.length];
        System.arraycopy(messages, 0, temp2, 0, temp2.length);

        // First pass: all non-IMAP messages are taken out and deleted in one call, whatever folder
        // they are in.
        for (int i = 0; i < temp2.length; i++) {
            temp = temp2[i];
            if (temp != null && !temp.getFolder().isIMAPFolder()) {
                folder.add(temp);
                temp2[i] = null;
            }
        }
        if (!folder.isEmpty()) {
            messages = folder.toArray(new MessageData[folder.size()]);
            if (app.mail.ops.MessageResultSet.deleteMessages(pool, 0, messages, confirm)) {
                folder1.addAll(folder);
            }
        }

        // Each round takes the folder of the first message still present and collects every
        // remaining message with that folder code. Example: A in folder 1, B in folder 2, C in
        // folder 1 gives round one {A, C}, round two {B}, then an empty round that ends the loop.
        while (true) {
            folder = new ArrayList<MessageData>(temp2.length);
            FolderNode folderNode = null;
            for (int i = 0; i < temp2.length; i++) {
                temp = temp2[i];
                if (temp == null) {
                    continue;
                }
                if (folderNode == null) {
                    folderNode = findFolderByCodes(temp.getOwnerUserCode(), temp.getFolderCode());
                    // A folder that cannot be found leaves this round empty, which ends the outer
                    // loop as well.
                    if (folderNode == null) {
                        break;
                    }
                }
                // Only the folder code is compared here; the owner code was used just to find the
                // node.
                if (folderNode.getFolderData().getFolderCode() == temp.getFolderCode()) {
                    folder.add(temp);
                    temp2[i] = null;
                }
            }
            if (folder.isEmpty()) {
                break;
            }
            if (processFolderMessages(folder.toArray(new MessageData[folder.size()]), folderNode, confirm, custom)) {
                folder1.addAll(folder);
            }
        }

        boolean flag = false;
        for (MessageData temporary : folder1) {
            // The settings flush happens at most once per call, on the first removed message that
            // carries this flag when confirmation was requested.
            if (!flag && confirm && (temporary.getMessageFlags() & 4096) > 0) {
                flag = true;
                userSettings.flushSettings();
            }
            temporary.setRemoved(true);
        }
        return folder1;
    }

    void onMessageRemoved(MessageData message, boolean pending) {
        // Only non-pending removals refresh another module; command 100 selects the contact
        // module, any other value the calendar module.
        if (!pending) {
            appContext.refreshModule(message.getCmd() == 100 ? ModuleType.CONTACT : ModuleType.CALENDAR,
                    RefreshType.ACCOUNTMAINTENANCE);
        }
        closeDetailWindows(message);
        // Read before the loop because the matching copy is marked read inside it, and the unread
        // state decides whether pending counts drop.
        boolean flag = message.isUnread();

        for (FolderNode folderNode : (ArrayList<FolderNode>) folderNodes) {
            // Each folder's message list is changed under that node's lock, so other code holding
            // the same lock sees counts and list changes together.
            synchronized (folderNode) {
                ArrayList temp = folderNode.getMessages();
                int idx = temp == null ? -1 : temp.indexOf(message);
                if (idx != -1) {
                    MessageData removed = (MessageData) temp.get(idx);
                    removed.setUnread(false);
                    // Pending removals set flag 32 and completed ones set flag 16; the message
                    // stays in the list and is only marked.
                    removed.pendingFlags |= pending ? 32 : 16;
                    updateMessageState(removed, false, flag ? -1 : 0, true);
                    // If the removed message was the selected one, the selection is moved on so
                    // the view does not keep showing it.
                    if (removed == selectedMessage) {
                        selectMessage(true, true);
                    }
                    folderNode.setCounts(-1, -1, folderNode.getRootCount() - 1, -1, -1);
                    if (flag) {
                        folderNode.setCounts(-1, folderNode.getPendingCount() - 1, -1, -1, -1);
                    }
                    refreshNode(folderNode);
                }
                // Runs for every folder node, so the table row's cached data is cleared even when
                // this node did not hold the message.
                int rowNum = indexOfMessage(message);
                if (rowNum != -1) {
                    ((MessageListItem) messageModel.getRows().get(rowNum)).clearCache();
                }
            }
        }
    }

    void closeDetailWindows(MessageData message) {
        // Stops after the first window whose detail panel returns true from buildMessage for this
        // message, so at most one window closes.
        for (WindowInterface windowInterface : (List<WindowInterface>) (List) newMessageFramePos.getWindows()) {
            MessageDetailPanel detailPanel = (MessageDetailPanel) windowInterface.getDetailPanel();
            if (detailPanel.buildMessage(message, true)) {
                windowInterface.doClose(false);
                break;
            }
        }
    }

    public boolean isSentFolder(FolderNode folder) {
        if (folder == null) {
            return false;
        } else if (folder.getFolderData().getType() == 2) {
            return true;
        } else if ("Sent Items".equalsIgnoreCase(folder.toString()) || "Sent".equalsIgnoreCase(folder.toString())
                || "Sent Mail".equalsIgnoreCase(folder.toString())) {
            return true;
        } else if (folder.getFolderData().isIMAPFolder()) {
            MessageContent account = findAccountForFolder(getVisibleAccounts(), folder.getFolderData());
            if (account != null) {
                return account.sentFolderPath != null && account.sentFolderPath.length() > 0 && account.sentFolderPath.equalsIgnoreCase(folder.getFolderData().getRelativePath());
            }
        }

        return false;
    }

    public boolean isDeletedFolder(FolderNode folder) {
        if (folder == null) {
            return false;
        } else if (folder.getFolderData().getType() == 5) {
            return true;
        } else if (folder.getFolderData().isIMAPFolder()) {
            MessageContent account = findAccountForFolder(getVisibleAccounts(), folder.getFolderData());
            return isSharedDeletedFolder(account, folder);
        } else {
            return false;
        }
    }

    private boolean isSharedDeletedFolder(com.uvc.mail.MessageContent account, FolderNode folder) {
        // Without an account there is no deleted path to compare, so the folder is not treated as
        // the deleted folder.
        if (account == null) {
            return false;
        } else {
            return account.deletedFolderPath != null && account.deletedFolderPath.length() > 0 && account.deletedFolderPath.equalsIgnoreCase(folder.getFolderData().getRelativePath());
        }
    }

    private void deleteSelectedMessages() {
        MessageData[] temp = getSelectedMessages();
        // Messages that canCopyMessage rejects are set to null in place, so the array keeps its
        // length.
        for (int i = 0; i < temp.length; i++) {
            if (!canCopyMessage(temp[i])) {
                temp[i] = null;
            }
        }
        // Only a single rejected selection stops here; with several selected, null entries are
        // passed on to the handler.
        if (temp.length == 1 && temp[0] == null) {
            return;
        }

        MessageCommandHandler deleteChecker = new MessageCommandHandler(this, currentFolder, temp);
        // Deleting from the deleted folder asks for confirmation first; anywhere else the handler
        // runs at once with the same result code the dialog would send.
        if (isDeletedFolder(currentFolder)) {
            PopupMenuUtils.showConfirmDialog(PopupMenuUtils.getFrameForComponent(this),
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Are_you_sure_you_want_to_delete_selected_messages?"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
                    0, 3, 10, deleteChecker, true);
        } else {
            deleteChecker.handleResult(10, 100);
        }
    }

    final void resetView() {
        updateStatusLabels();
        // The search field text and tooltip are cleared together so no stale hint is left from an
        // earlier search.
        searchField.setText("");
        searchField.setToolTipText(null);

        emptyLabel.setVisible(false);
        filterText1.setFilter("");
        filterText2.setFilter("");
        ccHeader.setFilter("");
        contentController.reset();
        headerView.setVisible(false);
        buttonPanel2.setVisible(false);
        attachmentPanel.setVisible(false);
        bodyPanel3.setVisible(false);
        approvalPanel.setVisible(false);
        categoryPanel.setVisible(false);
        priorityPanel.setVisible(false);
        attachmentsContainer.setVisible(false);
        ccLabel.setVisible(false);
        ccScroll.setVisible(false);
        bccLabel.setVisible(false);
        attachmentScroll.setVisible(false);

        // Clearing selection references here means later callers such as
        // getPrintingPreferencePanels see no selected message.
        selectedItem = null;
        selectedMessage = null;
        attachmentMessage = null;
        if (extraPanels != null) {
            for (PluggablePanelInterface extraPanel : extraPanels) {
                extraPanel.setItemData(null, null);
            }
        }
    }

    public void onPanelShown(ComponentEvent ce, boolean setAuto) {
        messageTable.requestFocus();

        // Auto mark-as-read is scheduled only for an unread message with a database code while the
        // tree has drag enabled.
        if (selectedMessage != null && selectedMessage.isUnread() && selectedMessage.getDBCode() != 0 && getTree().isDragEnabled()) {
            scheduleAutoMarkRead(selectedMessage);
        }
    }

    public void componentResized(ComponentEvent ce) {
    }

    public void componentMoved(ComponentEvent ce) {
    }

    public void componentHidden(ComponentEvent ce) {
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        // Selection events raised while the model rebuilds its rows are ignored, so a refresh does
        // not reselect and reload the message.
        if (messageModel.isUpdating()) {
            return;
        }
        selectMessage(true, false);
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        int code = ke.getKeyCode();

        // In the search input, Enter starts a search and every other key is left to the field, so
        // shortcuts are not checked.
        if (ke.getSource() == attachmentStore.getComponent()) {
            if (code == KeyEvent.VK_ENTER) {
                runSearch(false);
                ke.consume();
            }
            return;
        }

        if (!messageTable.isEditing() && PlatformUtils.isPopupKey(code)) {
            deleteSelectedMessages();
            ke.consume();
        } else if (code == KeyEvent.VK_ENTER) {
            openMessage(selectedMessage);
            ke.consume();
        }

        // Shortcut handling runs after the keys above, so a key may be handled there and also be
        // consumed here.
        if (handleKeyStroke(ke)) {
            ke.consume();
        }
    }

    // Collects multi-key shortcut sequences and runs the rule whose shortcut matches.
    private boolean handleKeyStroke(KeyEvent ke) {
        int code = ke.getKeyCode();
        // Modifier keys on their own never extend the sequence; they only arrive as modifiers of
        // the next key.
        if (code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT
                && code != KeyEvent.VK_META && code != KeyEvent.VK_ALT_GRAPH) {
            KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
            String text = this.filterText;

            // Strokes are joined with single spaces, so a two-stroke shortcut is stored as the
            // text of stroke one, a space, then the text of stroke two.
            if (text.length() > 0) {
                text += ' ';
            }
            text += ContactTable.keyStrokeToText(keyStroke);

            for (shared.MessageFilter filter : flaggedSearches) {
                if (filter.shortcut == null || filter.shortcut.length() == 0) {
                    continue;
                }
                // Exact match runs the rule on the selection and clears the buffer; a prefix match
                // stores the text and waits for the next stroke. Example: with shortcut "A B",
                // stroke A is buffered, and then stroke B makes "A B" and runs the rule.
                if (filter.shortcut.equals(text)) {
                    this.filterText = "";
                    filterActive = true;
                    runRuleActions(filter, getSelectedMessages(), currentFolder, true, null);
                    return true;
                } else if (filter.shortcut.startsWith(text)) {
                    this.filterText = text;
                    return true;
                }
            }
            // Reached when a sequence was in progress but the new stroke fits no shortcut; the
            // buffer is dropped and the key is consumed.
            if (filterText.length() > 0) {
                if (ke.getSource() == messageTable && !ke.isActionKey() && searchPanel.searchPanel.isVisible()) {
                    KeyStroke[] keyStrokes = ContactTable.textToKeyStrokes(text);

                    if (keyStrokes != null) {
                        text = "";
                        for (KeyStroke stroke : keyStrokes) {
                            // Any modifier other than Shift discards the whole text, so only plain
                            // key names are typed into the search query.
                            if ((stroke.getModifiers() & ~KeyEvent.SHIFT_DOWN_MASK) > 0) {
                                text = "";
                                break;
                            }
                            text += KeyEvent.getKeyText(stroke.getKeyCode());
                        }
                        if (text.length() > 0) {
                            searchPanel.searchField.setQuery(text);
                        }
                    }
                }
                this.filterText = "";
                return true;
            }
        }
        return false;
    }

    @Override
    public void keyReleased(KeyEvent ke) {
    }

    @Override
    public void keyTyped(KeyEvent ke) {
        // Swallows the typed character of a key press that handleKeyStroke used, either as part of
        // a sequence or to run a rule.
        if (filterText.length() > 0 || filterActive) {
            filterActive = false;
            return;
        }
        if (ke.getSource() == messageTable && !ke.isActionKey() && searchPanel.searchPanel.isVisible()) {
            char c = ke.getKeyChar();

            // Type-ahead takes only letters and digits typed without Alt, Control or Meta; the
            // character becomes the whole search query.
            if (ke.isAltDown() || ke.isControlDown() || ke.isMetaDown() || !Character.isLetterOrDigit(c)) {
                return;
            }
            searchPanel.searchField.setQuery(Character.toString(ke.getKeyChar()));
            ke.consume();
        }

    }

    public int indexOfMessage(MessageData message) {
        return indexOfItem(messageModel.getRows(), message);
    }

    final int indexOfDbCode(int dbCode) {
        List data = messageModel.getRows();
        // Returns -1 when the model has no rows; otherwise the first row whose message has this
        // database code.
        if (data == null) {
            return -1;
        }
        MessageListItem row;
        int idx = 0;
        for (Iterator it = data.iterator(); it.hasNext(); idx++) {
            row = (MessageListItem) it.next();
            if (row.message.getDBCode() == dbCode) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * A row matches by identity, or by database code when the code is non-zero; a message with
     * code 0 is found only as the same object.
     */
    public static int indexOfItem(List items, MessageData message) {
        if (items == null || message == null) {
            return -1;
        }
        MessageListItem row;
        int idx = 0;
        for (Iterator it = items.iterator(); it.hasNext(); idx++) {
            row = (MessageListItem) it.next();
            if (row.message == message
                    || message.getDBCode() != 0 && row.message.getDBCode() == message.getDBCode()) {
                return idx;
            }
        }
        return -1;
    }

    DateFormat getDateFormat(int code) {
        // Code 0 gives a medium date, 1 the shared weekday and month format, 2 a medium date and
        // time, and any other value a short date and time.
        if (code == 0) {
            return LocaleUtils.getDateFormat(DateFormat.MEDIUM);
        } else if (code == 1) {
            return dateFormat;
        } else if (code == 2) {
            return LocaleUtils.getDateTimeFormat(DateFormat.MEDIUM);
        } else {
            return LocaleUtils.getDateTimeFormat(DateFormat.SHORT);
        }
    }

    public boolean canCloseAndExit() {
        // Any open message window that cannot close blocks exit; windows are checked in registry
        // order and none is closed here.
        for (WindowInterface windowInterface : (List<WindowInterface>) (List) newMessageFramePos.getWindows()) {
            MessageDetailPanel detailPanel = (MessageDetailPanel) windowInterface.getDetailPanel();
            if (!detailPanel.canClose()) {
                return false;
            }
        }
        return true;
    }

    public ModuleActionComponentInterface getModuleActionComponentsInterface() {
        return searchPanel;
    }

    void openContactLink(MessageData message, String className, boolean isView, boolean sync) {
        ModuleType type;
        // Only the task and note action names are matched; any other class name opens a calendar
        // link.
        if (className.equals("NewContactLinkTaskAction")) {
            type = ModuleType.TASK;
        } else if (className.equals("NewContactLinkNoteAction")) {
            type = ModuleType.NOTE;
        } else {
            type = ModuleType.CALENDAR;
        }
        BackgroundTask task = new LinkOpenTask(this, message, type, isView, sync, className);
        // The task runs at once on the calling thread when the message text is loaded and the
        // masked status and extra flags are clear; otherwise it shows a wait cursor and runs in
        // the thread pool.
        if (message.getMessageString(0) != null && (message.statusFlags & 0x70) <= 0 && (message.extraFlags & 1) <= 0) {
            task.runSwingUpdate();
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            appContext.getThreadPool().invokeInBackground(task);
        }
    }

    public ImageIcon getModuleIcon(TitleAndIconType wide) {
        // A null type gets the small icon, the same as any type not listed.
        if (null == wide) {
            return IconLoader.load("SmallMessengerIcon");
        }

        switch (wide) {
            case MEDIUM:
            case TABVIEW:
                return IconLoader.load("TabViewMessengerIcon");
            case SPCIALVIEW:
                return IconLoader.load("SpecialViewMessengerIcon");
            // Scaled sizes depend on HiDPI: dual view gives 42 by 42 or 28 by 28, mini and large
            // views give 48 by 48 or 32 by 32.
            case DUALVIEW:
                return ImageSizer.scale(IconLoader.load("SpecialViewMessengerIcon"),
                        PlatformUtils.isHiDpi()?42:28, PlatformUtils.isHiDpi()?42:28, true);
            case MINIVIEW:
            case LARGE:
                return ImageSizer.scale(IconLoader.load("SpecialViewMessengerIcon"),
                        PlatformUtils.isHiDpi()?48:32, PlatformUtils.isHiDpi()?48:32, true);
            default:
                return IconLoader.load("SmallMessengerIcon");
        }
    }

    public JPanel getPanel() {
        return screenRefresher;
    }

    public ComponentListener getPanelListener() {
        return screenRefresher;
    }

    public PluggablePanelInterface[] getPreferencePanels(PreferencePanelType type) {
        // Only normal preference panels are offered; any other type gets null rather than an empty
        // array.
        if (type != PreferencePanelType.NORMAL) {
            return null;
        }

        PluggablePanelInterface[] pluggablePanelInterfaces;
        // Fixed slots: slots 6 and 9 stay null on restricted systems and slot 10 stays null
        // without the subscription, so callers must allow null entries.
        pluggablePanelInterfaces = new PluggablePanelInterface[13];
        SignaturePanel signaturesPanel = new SignaturePanel(appContext, getVisibleAccounts(), clientContext.getMailSettings());
        // The signature and account setup panels refer to each other: the setup panel takes the
        // signature panel, then is set back as its signature provider.
        AccountSetupPanel setupPanel = new AccountSetupPanel(clientContext.getUserGroups(), appContext.getGlobalPool(), signaturesPanel, appContext, this);
        signaturesPanel.setSignatureProvider(setupPanel);
        pluggablePanelInterfaces[0] = new PrivacyPanel(session.getUserIDCode(), clientContext, userSettings, appContext);
        pluggablePanelInterfaces[1] = setupPanel;
        pluggablePanelInterfaces[2] = new MessengerOptionsPanel(appContext);
        pluggablePanelInterfaces[3] = new MessageOptionsPanel(appContext);
        pluggablePanelInterfaces[4] = new CategoriesPreferencePanel(this, commandDispatcher, appContext);
        pluggablePanelInterfaces[5] = new ChatPreferencePanel(appContext, false);
        if (!SystemUtils.isRestricted) {
            pluggablePanelInterfaces[6] = new MediaOptionsPanel(clientContext.getWindowHandler(), userSettings, session.getSessionInfo().getDefaultAddress());
        }
        pluggablePanelInterfaces[7] = signaturesPanel;
        pluggablePanelInterfaces[8] = new FilterPreferencePanel(appContext, this);
        if (!SystemUtils.isRestricted) {
            pluggablePanelInterfaces[9] = clientContext.createEmoticonTheme((Component) this);
        }
        if (userSettings.isSubscribedUser("GOLD1", false, null, null)) {
            pluggablePanelInterfaces[10] = new VacationResponderPanel(appContext, getVisibleAccounts(), setupPanel, MailboxController.this);
        }
        pluggablePanelInterfaces[11] = new SafeSendersPanel(appContext, MailboxController.this);
        pluggablePanelInterfaces[12] = new ActionsPanel(appContext, MailboxController.this);
        return pluggablePanelInterfaces;
    }

    public PluggablePanelInterface[] getPrintingPreferencePanels() {
        ArrayList<PluggablePanelInterface> panels = new ArrayList();

        // A print panel is offered only for a selected message that does not need the full view;
        // otherwise the array returned is empty.
        if (selectedMessage != null && !requiresFullView(selectedMessage)) {
            // Printing is marked active only when this module's frame is the desktop's active
            // frame and the panel is showing.
            boolean isActive = (appContext.getDesktopExtensions().getActiveFrame()
                    == PopupMenuUtils.getFrameForComponent(MailboxController.this)) && isShowing();

            panels.add(new MessagePrintPanel(appContext, preferences, ((PrintableEditor) bodyPane).createPrintable(new MessageEditorKit(), contentController.getOriginalText(), true),
                    selectedMessage, isActive));
        }

        return panels.toArray(new PluggablePanelInterface[panels.size()]);
    }

    public String getTitle(TitleAndIconType wide) {
        return LocaleUtils.getString("Resources/LocaleInfo", "Inbox");
    }

    public void onWakeupFromSystray() {
        // Replays a component-shown event only when the panel is visible, so the refresh logic in
        // screenRefresher runs as if the panel had just appeared.
        if (isShowing()) {
            screenRefresher.componentShown(new ComponentEvent(screenRefresher, ComponentEvent.COMPONENT_SHOWN));
        }
    }


    public void openMessage(MessageData message) {
        BackgroundTask task = new ItemOpenTask(this, message);
        // Opens at once when the message text is loaded and recipients need no refresh; otherwise
        // loads in the background under a wait cursor.
        if (message.getMessageString(0) != null && !message.needsRecipientRefresh()) {
            task.runSwingUpdate();
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            appContext.getThreadPool().invokeInBackground(task);
        }
    }

    @Override
    public boolean openItem(ModuleItemData item, boolean reserved, SaveRunnable compressData) {
        // An item whose owner is not a known user is not opened and false is returned.
        UserInfoData user = getUserInfoByCode(item.getOwnerUserCode());
        if (user != null) {
            // Opens a new message window with no message list, then loads the item by owner,
            // folder and table reference codes.
            MessageDetailPanel detailPanel = (MessageDetailPanel) showMessageWindow((List) null, true, false).getDetailPanel();
            detailPanel.startLoading(item.getOwnerUserCode(), item.getFolderCode(), item.getTableRefCode());
            return true;
        }
        return false;
    }

    public boolean deleteItems(ModuleItemData[] items, Runnable task) {
        return false;
    }

    public PluggablePanelInterface[] getItemPrintingPreferencePanels(ModuleItemData[] items) {
        return null;
    }

    public boolean updateInPlaceItem(ModuleItemData item, String action, int index) {
        return false;
    }

}
