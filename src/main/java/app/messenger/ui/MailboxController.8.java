/*
 * Coordinates the messenger mailbox view: it keeps the folder nodes and the shared group folder
 * data, decides which folders a message belongs to, and moves, adds, removes, refreshes and
 * deletes messages while keeping folder counts, the message table model and the selection in step.
 * Sent messages go from the outbox to each account's sent items folder in background tasks, and to
 * the archive view synchronously. Permission checks combine offline state, in-flight send tasks
 * held in activeSendTasks, and access levels from users and shared folders. Reply, forward and
 * edit actions open message windows whose detail panel is loaded with the message and a recipient
 * list. Deletions run through removeMessage and addMessageToFolder, which touch table rows only
 * when the affected folder is the one on screen.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.mail.MessageContent;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.WindowInterface;
import com.uvc.ui.AppFrame;
import com.uvc.ui.ComponentUtils;
import com.uvc.ui.EditHistory;
import com.uvc.ui.forms.MailboxPanel;
import com.uvc.ui.tree.FolderTreeNode;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.UVCLogger;
import client.FolderSettings;
import client.MessageFilter;
import client.RecipientField;
import client.SearchPane;
import client.UserPreferences;
import client.sync.GroupPermissionQuery;
import client.files.AttachmentBar;
import client.files.MailItemStore;
import client.files.MessageAttachment;
import client.files.MessageViewHost;
import server.channels.ChannelRequest;
import server.session.ClientSession;
import app.contacts.AccessService;
import app.contacts.AlertType;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * Fields below are shared by the folder tree, the message table and background tasks, so several
 * are guarded by locking the folder node or the collection itself.
 */
public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener
{
    /**
     * Every group folder known to the session, including other users' folders; onMessagesSent,
     * getAccessLevel and getSharedFolders iterate it directly by folder code, so it must be set
     * before those calls.
     */
    private GroupFolderData[] folders2;
    /**
     * FolderNode list behind all folder lookups; while null, getFoldersForMessage returns an empty
     * array and findFolderByCodes and getFolderPanel return null.
     */
    ArrayList folderNodes;
    private FolderTreeNode folderTreeNode;
    private int currentIndex;
    private MessageFilter[] columnDefs = new MessageFilter[0];

    /**
     * External recipient strings, keyed by rec.toString(true), gathered from sent messages;
     * updated only while holding the set's own lock.
     */
    private final HashSet recipientKeys = new HashSet();
    /**
     * While true, onMessagesSent records no recipients.
     */
    private boolean initialState = true;
    MessageTableModel messageModel;
    UserPreferences userSettings;
    ClientSession session;
    UserInfoData currentUser;
    private ScheduledFuture refreshTask2 = null;
    AppContext appContext;
    MessageActionComponents searchPanel;
    UserSelectPanel screenRefresher;
    MessageData selectedMessage;
    private MessageListItem selectedItem;
    AccessService clientContext;
    private boolean showFilterPanel = false;
    /**
     * When false, getFoldersForMessage does not also place IMAP inbox messages in rootFolder.
     */
    public boolean inboxIncluded = true;
    boolean hasSelection = false;
    /**
     * Folder shown in the message table; addMessageToFolder and removeMessage change table rows
     * only when the affected folder is this one, and removeMessageRow locks it while changing the
     * model.
     */
    FolderNode currentFolder;
    public FolderNode inboxFolder;
    public FolderNode rootFolder;
    public FolderNode draftsFolder;
    public FolderNode outboxFolder;
    /**
     * archiveView receives every sent message in onMessagesSent; archiveFolder receives the user's
     * own deleted messages in deleteMessage and is the only folder touched by an offline removal
     * of a type 5 message.
     */
    public FolderNode archiveView;
    public FolderNode archiveFolder;

    /**
     * Messages currently being moved to sent items; these cannot be edited.
     */
    final LinkedList activeSendTasks = new LinkedList();
    private RecipientField bccHeader;
    MessageListTable messageTable;
    PreferenceProperties preferences;
    private FolderTree folderTree;
    CategoryList folderCacheManager;
    FolderButtonPanel folderListener;
    int defaultFolderCode = 0;

    private MessageHtmlEditorKit editorKit = new MessageHtmlEditorKit();
    private AppFrame dialog;
    JComponent folderPane;
    private SearchPane attachmentStore;
    private MailboxPanel mailbox;
    /**
     * isSearchQueryActive treats any non-empty value as an active simple search.
     */
    String searchText = "";
    private JPanel footerPanel;
    private JPanel bodyPanel3;
    JScrollPane bodyScroll;

    /**
     * Moves sent messages from the outbox to the sent items folders of their
     * accounts and to the archive view.
     *
     * @param messages the messages we are notified have been sent.
     */
    public void onMessagesSent(MessageData[] messages) {
        // Only non-UVC recipients are recorded, and nothing is recorded while initialState is
        // true.
        synchronized (recipientKeys) {
            if (!initialState) {
                for (MessageData message : messages) {
                    if (message.getRecipients() != null) {
                        for (MessageRecipientData rec : message.getRecipients()) {
                            if (!rec.isUVCRecipient()) {
                                String s = rec.toString(true);
                                if (!recipientKeys.contains(s)) {
                                    recipientKeys.add(s);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Works on a copy so grouped messages can be nulled out without altering the caller's
        // array, which is still needed whole for the archive move at the end.
        MessageData[] copy = new MessageData[messages.length];
        System.arraycopy(messages, 0, copy, 0, messages.length);
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == null) {
                continue;
            }
            // Messages with no account, or whose account has no sent items path, get no sent-items
            // move; they are still moved to the archive view below.
            MessageContent account = findAccountForMessage(copy[i], false);
            if (account == null || account.sentItemsPath == null || account.sentItemsPath.length() <= 0) {
                continue;
            }
            FolderNode dest = null;
            // Destination lookup runs in order: by sentItemsFolderCode across all users (user code
            // 0), then by sentItemsPath among the account's folders, then by code in folders2,
            // building a new FolderNode for a shared folder that has no node.
            if (account.sentItemsFolderCode != 0) {
                dest = findFolderByCodes(0, account.sentItemsFolderCode);
            }
            if (dest == null) {
                dest = findFolderByPath(account, account.sentItemsPath);
            }
            if (dest == null && account.sentItemsFolderCode != 0) {
                //try look at all users folders for owner
                UVCLogger.log(UVCLogger.INFO, "Unable to find shared sent items folder in folderList. Trying allUsersFolders");
                for (GroupFolderData wfd : folders2) {
                    if (account.sentItemsFolderCode == wfd.getFolderCode()) {
                        dest = new FolderNode(wfd);
                        break;
                    }
                }
            }
            // When no destination is found, later messages of the same account are not nulled, so
            // each of them repeats the lookup and logs its own warning.
            if (dest == null) {
                UVCLogger.log(UVCLogger.WARNING, "Unable to find shared sent items folder: " + account.sentItemsFolderCode + " - " + account.sentItemsPath);
                continue;
            }
            // Gathers this message and every later one with the same accountCode into one batch,
            // nulling the later entries so they are not processed again; e.g. messages A (account
            // 1), B (account 2), C (account 1) give batches [A, C] and [B].
            ArrayList tmp = new ArrayList();
            tmp.add(copy[i]);
            for (int j = i + 1; j < copy.length; j++) {
                if (copy[j] == null) {
                    continue;
                }
                if (copy[j].accountCode == account.accountCode) {
                    tmp.add(copy[j]);
                    copy[j] = null;
                }
            }
            // Each batch moves from the outbox to the sent items folder on the thread pool; the
            // fifth argument is true here, the position where transferMessages passes its copy
            // flag.
            MoveMessagesEdit task = new MoveMessagesEdit(this,
                    (MessageData[]) tmp.toArray(new MessageData[tmp.size()]), outboxFolder, dest, true, false, false);
            appContext.getThreadPool().invokeInBackground(task);
        }
        // The archive move covers all messages, including those skipped above, runs synchronously
        // on the calling thread, and is the only task of this method added to EditHistory.
        MoveMessagesEdit task = new MoveMessagesEdit(this, messages, outboxFolder, archiveView, false, false, false);
        task.run();
        EditHistory.add(task);
        // The alert receives the count followed by a space, e.g. "3 " for three messages.
        clientContext.getStatusBar().showAlert(AlertType.MESSAGESENT, "", null, Integer.toString(messages.length) + " ", ComponentUtils.getFrameForComponent(this), null);
    }

    /**
     * Moves an array of messages to one of the folders panels specified
     * by this Mailbox instance.
     *
     * @param messages the messages to move.
     * @param src      the folder panel where the messages are currently stored.
     * @param dest     the folder panel to store the messages in.
     * @param copy     if true, the messages are copied.
     */
    public void transferMessages(MessageData[] messages, FolderNode src,
                                 FolderNode dest, boolean copy) {
        if (messages == null) {
            return;
        }
        // Destinations of type 5 are handled by MessageCommandHandler command 10 with argument 100
        // instead of a move task, and a copy request to such a folder does nothing.
        if (dest.getFolderData().getType() == 5) {
            if (copy) {
                return;
            }
            new MessageCommandHandler(this, src, messages).onCommand(10, 100);
            return;
        }
        // Other destinations get a background MoveMessagesEdit carrying the caller's copy flag
        // with both trailing flags true, where the moves in onMessagesSent pass false.
        MoveMessagesEdit task = new MoveMessagesEdit(this, messages, src, dest, copy, true, true);
        appContext.getThreadPool().invokeInBackground(task);
    }

    /**
     * Stores the new item count setting of a folder panel.
     *
     * @param folderPanel the folder panel to update.
     * @param remote      if true, update on remote server.
     */
    public void updateFolderCount(FolderNode folderPanel, boolean remote) {
        // The stored count is pending minus flagged pending, e.g. 7 pending with 2 flagged gives
        // 5, formatted by numNewItemsToString into a setting built with 100 and false.
        UserColorsAndSettingsData setting = FolderSettings.createCountSetting(folderPanel.getFolderData(),
                100, false,
                UserColorsAndSettingsData.numNewItemsToString(folderPanel.getPendingCount() - folderPanel.getFlaggedPendingCount()));
        // The setting is always applied locally; only when remote is true is it also sent on the
        // thread pool for the folder's owning user.
        userSettings.applySetting(setting);
        if (!remote) {
            return;
        }
        appContext.getThreadPool().invokeInBackground(
                () -> GroupPermissionQuery.send(session, setting, folderPanel.getFolderData().getUserCode(), false));
    }

    /**
     * Utility method that deletes an array of messages.
     *
     * @param folderPanel the folderPanel to remove the messages from.
     * @param messages    the messages to delete.
     * @param doAsync     passed on as the offline flag of each deletion.
     */
    private void removeMessages(FolderNode folderPanel, MessageData[] messages, boolean doAsync) {
        // Batches of 2000 or more skip the per-message row updates and finish with a full
        // reloadFolders instead of count and table updates.
        int maxRecords = 2000;
        int decrementVal = 0;
        for (MessageData message : messages) {
            if (message != null) {
                if (message.isUnread()) {
                    decrementVal++;
                }
                // Each deletion is silent when several messages are deleted, so the table is
                // refreshed once at the end; deleteFile is false for batches of 2000 or more.
                deleteMessage(message, doAsync, messages.length > 1, messages.length < maxRecords);
            }
        }
        // One action call covers the whole batch, passing the negated unread total as the count
        // change; e.g. three messages with two unread pass -2.
        performMessageActionOnMessages(1, messages, folderPanel.getFolderData().getUserCode(),
                folderPanel.getFolderData().getFolderCode(),
                folderPanel.getFolderData().getFolderCode(), -decrementVal, 0, 1);
        if (messages.length >= maxRecords) {
            reloadFolders();
            return;
        }
        // Folder counts are pushed only when something unread was removed and the folder is not of
        // type 5.
        if (decrementVal > 0 && folderPanel != null && folderPanel.getFolderData().getType() != 5) {
            updateFolderCount(folderPanel, true);
        }
        // Because each deletion in a batch was silent, a multi-message deletion visible on screen
        // clears the selection and refires the whole table here.
        if (messages.length > 1 && (currentFolder == archiveFolder || folderPanel == currentFolder)) {
            messageTable.clearSelection();
            messageModel.fireTableDataChanged();
            updateStatusLabels();
            refreshNode(currentFolder);
        }
    }

    /**
     * addMessageToFolder uses this to decide whether new rows are appended directly.
     */
    public boolean isFolderSelected() {
        return currentFolder != null && hasSelection;
    }

    /**
     * With the advanced toggle selected this is false whatever searchText holds.
     */
    public boolean isSearchQueryActive() {
        return !searchPanel.advancedSearchToggle.isSelected()
                && searchText.length() > 0;
    }

    /**
     * Checks whether a message can be edited.
     *
     * @return true if the message can be edited.
     */
    private boolean canEditMessage(MessageData message) {
        // Messages without a database code are never editable, and neither are IMAP folder
        // messages while working offline.
        if (message == null || message.getDBCode() == 0) {
            return false;
        }
        if (session.isWorkingOffline()) {
            if (message.getFolder().isIMAPFolder()) {
                return false;
            }
        }
        // Any message held by a pending send task is locked; the scan compares by identity, so an
        // equal but distinct MessageData instance is not matched.
        synchronized (activeSendTasks) {
            for (MoveMessagesEdit task : (LinkedList<MoveMessagesEdit>) activeSendTasks) {
                MessageData[] m = task.messages;
                for (MessageData element : m) {
                    if (element == message) {
                        //message is transferring to sent items cannot ever edit this
                        return false;
                    }
                }
            }
        }
        // Only the low four bits of the access level are compared with 2; e.g. a level of 0x12 is
        // editable, 0x13 is not.
        int accessLevel = getAccessLevel(message.getFolderUserCode(), message.getFolderCode());
        return (accessLevel & 0xf) == 2;
    }

    /**
     * Checks whether a message can be deleted
     *
     * @return true if the message can be deleted, false otherwise.
     */
    boolean canDeleteMessage(MessageData message) {
        // Offline, only messages with requiresAck may be deleted; every other rule comes from
        // canEditMessage.
        if (message == null || message.getDBCode() == 0) {
            return false;
        }
        if (session.isWorkingOffline()) {
            if (!message.requiresAck) {
                return false;
            }
        }
        return canEditMessage(message);
    }

    /**
     * Checks whether a message can be moved.
     *
     * @return true if the message can be moved.
     */
    boolean canMoveMessage(MessageData message) {
        // Moving has no rules of its own and follows canEditMessage.
        return canEditMessage(message);
    }

    /**
     * Checks whether a message can be copied.
     *
     * @return true if the message can copied.
     */
    boolean canCopyMessage(MessageData message) {
        // Copying likewise has exactly the edit rules, so a message that cannot be edited cannot
        // be copied either.
        return canEditMessage(message);
    }

    /**
     * Checks whether a message can be opened.
     *
     * @return true if the message can be opened.
     */
    boolean canOpenMessage(MessageData message) {
        if (message == null) {
            return false;
        }
        // Messages of type 5 are never opened; otherwise opening needs the delete rules, which
        // include the edit rules.
        if (message.getMessageType() == 5) {
            return false;
        }
        return canDeleteMessage(message);
    }

    /**
     * The session's own user always gets level 2. Otherwise the level starts as the matching
     * user's access type, or 0 if the user is not listed, and is replaced by the folder's user
     * access when the folder is found in folders2 with a non-zero permission type; folder code 0
     * skips the folder check.
     */
    int getAccessLevel(int userCode, int folderCode) {
        if (userCode == session.getUserIDCode()) {
            return 2;
        }
        int accessLevel = 0;
        for (UserInfoData ud : (List<UserInfoData>) getUserList()) {
            if (userCode == ud.getUserCode()) {
                accessLevel = ud.getAccessType();
                break;
            }
        }
        if (folderCode != 0) {
            for (GroupFolderData gd : folders2) {
                if (folderCode != gd.getFolderCode()) {
                    continue;
                }
                if (gd.getPermissionType() != 0) {
                    accessLevel = gd.getUserAccess();
                }
                break;
            }
        }
        return accessLevel;
    }

    /**
     * Checks whether a message can be replied to. A channel message cannot
     * be replied to.
     */
    boolean canReplyToMessage(MessageData m) {
        // Replies are refused for messages without a source user, outgoing messages, channel
        // senders, command 5 and system messages; offline, only requiresAck messages qualify.
        if (m.getSrcUserIDCode() == 0 || !m.isIncoming() || ChannelRequest.isChannelUser(m.getSrcUserIDCode()) || m.getCmd() == 5 || m.isSystemMessage()) {
            return false;
        }
        return !session.isWorkingOffline() || m.requiresAck;
    }

    /**
     * Checks whether a message can be forwarded. A channel message cannot
     * be forwarded.
     */
    boolean canForwardMessage(MessageData m) {
        // Same rules as replying, except that outgoing messages may be forwarded.
        if (m.getSrcUserIDCode() == 0 || ChannelRequest.isChannelUser(m.getSrcUserIDCode()) || m.getCmd() == 5 || m.isSystemMessage()) {
            return false;
        }
        return !session.isWorkingOffline() || m.requiresAck;
    }

    /**
     * Unlike the reply and forward checks this requires the message to be outgoing; editMessage
     * and showReplyWindow use it as the gate for opening a message for editing.
     */
    boolean canForwardAsAttachment(MessageData m) {
        if (m.getSrcUserIDCode() == 0 || m.isIncoming() || ChannelRequest.isChannelUser(m.getSrcUserIDCode()) || m.getCmd() == 5 || m.isSystemMessage()) {
            return false;
        }
        return !session.isWorkingOffline() || m.requiresAck;
    }

    /**
     * Opens the selected message. This method should be called only once
     * row has been selected.
     */
    private void openSelectedMessage() {
        // The selected message opens with no preset recipients and toEnd true, so the editor is
        // not activated.
        if (selectedMessage == null) {
            return;
        }
        showMessageWindow(selectedMessage, (MessageRecipientData[]) null, true);
    }

    /**
     * rec is wrapped as a fixed-size list view; when toEnd is false the editor is activated at
     * once using the session's offline state, and the last loadMessage flag is set.
     */
    void showMessageWindow(MessageData message, MessageRecipientData[] rec, boolean toEnd) {
        List ta = null;
        if (rec != null) {
            ta = Arrays.asList(rec);
        }
        WindowInterface wi = createMessageWindow(ta, false, false);
        ((MessageDetailPanel) wi.getDetailPanel()).loadMessage(message, true, false, null, null, !toEnd);
        if (!toEnd) {
            ((MessageDetailPanel) wi.getDetailPanel()).activateEditor(true, false, session.isWorkingOffline(), null, false, false);
        }
    }

    /**
     * Opens the selected message and in replies mode. This method should be
     * called  once row has been selected.
     *
     * @param replyToAll Whether to reply to all recipients or just to the sender.
     */
    private void showSelectedMessage(boolean replyToAll) {
        if (selectedMessage == null) {
            return;
        }
        showReplyWindow(selectedMessage, replyToAll, null, true);
    }

    void showReplyWindow(MessageData message, boolean replyToAll, MessageData template, boolean reverseFocus) {
        // A message that cannot be replied to is opened for editing when it is outgoing and passes
        // the other forward-as-attachment rules; otherwise nothing happens.
        if (!canReplyToMessage(message)) {
            if (canForwardAsAttachment(message)) {
                editMessage(message);
            }
            //message cannot be replied to
            return;
        }
        // A source user code of 67 bypasses the normal reply: a new message is composed to the
        // from list with "Re: " prepended to the subject.
        if (message.getSrcUserIDCode() == 67) {
            //compose a new message to the sender
            clientContext.composeMessage(Arrays.asList(message.getFrom()), "Re: " + message.getSubject(), null, false);
            return;
        }
        // Recipients come from the reply-to list when present, each wrapped as
        // MessageRecipientData(5, r); else from the stored from list; else from the sender's user
        // info, skipped when the code is -1 or the user cannot be found.
        ArrayList sendTo = new ArrayList();
        if (message.getReplyTo() != null) {
            for (MessageRecipientData message2 : message.getReplyTo()) {
                sendTo.add(new MessageRecipientData(5, message2));
            }
        } else {
            if (message.isFromUserInfoSet()) {
                sendTo.addAll(Arrays.asList(message.getFrom()));
            } else if (message.getSrcUserIDCode() != -1) {
                UserInfoData senderUser = clientContext.getUserInfoDataFromCode(message.getSrcUserIDCode(), null);
                if (senderUser != null) {
                    sendTo.add(new MessageRecipientData(0, senderUser));
                }
            }
        }
        // Reply-to-all appends every original recipient except the current user and, for email
        // messages, any external recipient whose address matches, ignoring case, the email address
        // of the visible account with the message's accountCode; the last matching account wins.
        if (replyToAll) {
            MessageContent[] ad = getVisibleAccounts();
            for (MessageRecipientData message2 : message.getRecipients()) {
                String ownerEmail = "";
                if (message.isEmailMessage()) {
                    for (MessageContent element : ad) {
                        if (element.accountCode == message.accountCode) {
                            ownerEmail = element.emailAddress;
                        }
                    }
                }
                if (message2.getUserCode() == session.getUserIDCode()) {
                    continue;
                }
                if (!message2.isUVCRecipient() && ownerEmail.equalsIgnoreCase(message2.getEmailAddress())) {
                    continue;
                }
                sendTo.add(message2);
            }
        }

        // reverseFocus feeds the last loadMessage flag directly, and when false the editor is
        // activated at once; the template, if any, is passed through to loadMessage.
        WindowInterface wi = createMessageWindow(sendTo, false, false);
        ((MessageDetailPanel) wi.getDetailPanel()).loadMessage(message, true, false, template, null, reverseFocus);
        if (!reverseFocus) {
            ((MessageDetailPanel) wi.getDetailPanel()).activateEditor(true, false, session.isWorkingOffline(), null, false, false);
        }
    }

    public PluggablePanelInterface createCrmPanel() {
        // Returns null without the CRM01 subscription, so callers must accept having no panel.
        if (userSettings.isSubscribedUser("CRM01", false, null, null)) {
            return new MailMergePanel(appContext, this);
        } else {
            return null;
        }
    }

    /**
     * Asks the user to pick a template and opens a reply to the message
     * using it.
     */
    void promptForRecipients(final MessageData message) {
        if (message == null) {
            return;
        }
        // The dialog runs r when it finishes; r opens a reply to the sender only if the choice was
        // confirmed, using the chosen template and reverseFocus true.
        final TemplatePickerDialog dialogBox = new TemplatePickerDialog(ComponentUtils.getFrameForComponent(this), false, this, appContext);
        Runnable r = () -> {
            if (!dialogBox.isConfirmed()) {
                return;
            }
            showReplyWindow(message, false, dialogBox.getSelectedTemplate(), true);
        };
        dialogBox.showDialog(appContext.getDesktopExtensions().getGlassPaneParent(this), r, false);
    }

    /**
     * Opens the selected message and in edit mode.
     */
    private void editSelectedMessage() {
        if (selectedMessage == null) {
            return;
        }
        editMessage(selectedMessage);
    }

    void editMessage(MessageData message) {
        // Only outgoing messages passing canForwardAsAttachment are opened, loaded with the second
        // and third flags the reverse of showMessageWindow's.
        if (!canForwardAsAttachment(message)) {
            return;
        }
        WindowInterface wi = createMessageWindow((List) null, false, false);
        //open existing draft
        ((MessageDetailPanel) wi.getDetailPanel()).loadMessage(message, false, true, null, null, false);
    }

    /**
     * Identifies the folderPanels for a given message. If the message
     * cannot be matched to a folder panel the method will return a zero length
     * array.
     *
     * @param m The message to find a folder panel for.
     * @return An array of folderPanels that the message is associated with. May be
     * zero length.
     */
    public FolderNode[] getFoldersForMessage(MessageData m) {
        // Matching needs the same folder user code, no folderKeys and matchesFolder. A root folder
        // match for a message with folder code 0 also adds draftsFolder when it is a different
        // node, and an IMAP inbox match for the root folder's user also adds rootFolder while
        // inboxIncluded is true, so one message can appear in two nodes.
        if (folderNodes == null) {
            return new FolderNode[0];
        }
        ArrayList tmp = new ArrayList(1);
        for (FolderNode fp : (ArrayList<FolderNode>) folderNodes) {
            if (fp.getFolderData().getUserCode() == m.getFolderUserCode() && fp.folderKeys == null && fp.matchesFolder(m)) {
                tmp.add(fp);
                if (fp == rootFolder && rootFolder != draftsFolder && m.getFolderCode() == 0) {
                    tmp.add(draftsFolder);
                } else if (fp.getFolderData().isIMAPInboxFolder() && rootFolder.getFolderData().getUserCode() == m.getFolderUserCode()) {
                    if (inboxIncluded) {
                        tmp.add(rootFolder);
                    }
                }
            }
        }
        return (FolderNode[]) tmp.toArray(new FolderNode[tmp.size()]);
    }

    /**
     * Finds a folder by it's user code and folder code.
     *
     * @param userCode   the user code; 0 matches any user.
     * @param folderCode the folder code.
     * @return the folderPanel; null if none could be found.
     */
    FolderNode findFolderByCodes(int userCode, int folderCode) {
        // Returns the first match in folderNodes order; with userCode 0, the first folder of any
        // user with that code wins.
        if (folderNodes == null) {
            return null;
        }
        for (FolderNode fp : (ArrayList<FolderNode>) folderNodes) {
            if (userCode != 0) {
                if (fp.getFolderData().getUserCode() != userCode) {
                    continue;
                }
            }
            if (fp.getFolderData().getFolderCode() == folderCode) {
                return fp;
            }
        }
        return null;
    }

    FolderNode findFolderForMessage(MessageData message) {
        FolderNode fn = getFolderPanel(message.getFolder());
        // For a message with a folder but folder code 0 and no node of its own, rootFolder's items
        // and then archiveView's items are searched with contains, which relies on MessageData
        // equality.
        if (fn == null && message.getFolder() != null && message.getFolderCode() == 0) {
            ArrayList temp = rootFolder.getItems();
            if (temp != null && temp.contains(message)) {
                fn = rootFolder;
            } else {
                temp = archiveView.getItems();
                if (temp != null && temp.contains(message)) {
                    fn = archiveView;
                }
            }
        }
        return fn;
    }

    public FolderNode getFolderPanel(GroupFolderData wfd) {
        if (folderNodes == null || wfd == null) {
            return null;
        }
        for (FolderNode fp : (ArrayList<FolderNode>) folderNodes) {
            // Matches by equals on the folder data, so an equal copy of the data finds the node.
            if (fp.getFolderData().equals(wfd)) {
                return fp;
            }
        }
        return null;
    }

    public GroupFolderData[] getSharedFolders(MessageContent address) {
        // The session user, or the account's owner, gets the folder data of the account's linked
        // nodes; the local folders2 shadows the field only inside this branch.
        if (currentUser.getUserCode() == session.getUserIDCode()
                || currentUser.getUserCode() == address.ownerCode) {
            FolderNode[] folders = getFolderPanelsForAccount(address);
            GroupFolderData[] folders2 = new GroupFolderData[folders.length];
            for (int i = 0; i < folders.length; i++) {
                folders2[i] = folders[i].getFolderData();
            }
            return folders2;
        }
        // Anyone else gets, from the folders2 field, the folders owned by the account owner whose
        // URL equals the account's server URL, ignoring case.
        ArrayList tmp = new ArrayList();
        for (GroupFolderData wfd : folders2) {
            if (wfd.getUserCode() == address.ownerCode) {
                if (address.getServerUrl().equalsIgnoreCase(wfd.getURL())) {
                    // Permitir mostrar carpetas solamente si la cuenta sigue siendo la misma
                    tmp.add(wfd);
                }
            }
        }
        return (GroupFolderData[]) tmp.toArray(new GroupFolderData[tmp.size()]);
    }

    /**
     * Returns all the folders linked to a email account.
     *
     * @param account the account to get the folders for.
     * @return an array of folder panels; never null.
     */
    public FolderNode[] getFolderPanelsForAccount(MessageContent account) {
        ArrayList tmp = new ArrayList();
        // Folders of other owners are skipped. A folder whose itemIndex equals a non-zero
        // accountCode matches directly; an unlinked IMAP folder with the same server URL matches
        // and gets itemIndex set, so it stays linked on later calls.
        for (FolderNode fp : (ArrayList<FolderNode>) folderNodes) {
            if (fp.getFolderData().getUserCode() != account.ownerCode) {
                continue;
            }
            if (account.accountCode != 0 && account.accountCode == fp.itemIndex) {
                tmp.add(fp);
            } else if (fp.itemIndex == 0 && fp.getFolderData().isIMAPFolder()) {
                // an unlinked IMAP folder with the account's URL is linked to the account
                if (account.getServerUrl().equalsIgnoreCase(fp.getFolderData().getURL())) {
                    tmp.add(fp);
                    fp.itemIndex = account.accountCode;
                }
            }
        }
        return (FolderNode[]) tmp.toArray(new FolderNode[tmp.size()]);
    }

    /**
     * Finds a folder panel for a particular account with a given folder path.
     */
    private FolderNode findFolderByPath(MessageContent account, String folderPath) {
        // Path comparison ignores case and returns the first match; as it calls
        // getFolderPanelsForAccount, it can link unlinked IMAP folders too.
        FolderNode[] folders = getFolderPanelsForAccount(account);
        for (FolderNode fp : folders) {
            if (folderPath.equalsIgnoreCase(fp.getFolderData().getRelativePath())) {
                return fp;
            }
        }
        return null;
    }

    /**
     * Adds a message to the relevant folders in this Mailbox.
     *
     * @param incoming   the message to add.
     * @param onlyFolder if set, only add message to this folderPanel.
     * @param silent     if true, update message counts but do not update the table model.
     * @param setCache   if true, an unread message updates the stored folder counts.
     */
    void addMessageToFolder(MessageData incoming, FolderNode onlyFolder, boolean silent, boolean setCache) {
        FolderNode[] folders;
        // onlyFolder restricts the add to one node; otherwise the message goes to every node from
        // getFoldersForMessage, which may be none.
        if (onlyFolder != null) {
            folders = new FolderNode[]{onlyFolder};
        } else {
            folders = getFoldersForMessage(incoming);
        }
        MessageListItem mli = new MessageListItem(incoming, null);
        for (FolderNode folder : folders) {
            // Each node is locked while its items change; counts are pushed only for unread
            // messages added non-silently with setCache.
            synchronized (folder) {
                folder.addItem(incoming);
                if (!silent && setCache && incoming.isUnread()) {
                    updateFolderCount(folder, true);
                }
            }
            refreshNode(folder);
            if (folder == currentFolder) {
                // scroll is captured before markChanged. With no folder selected the row is always
                // appended; with a selection, the first branch instead rebuilds the view through
                // selectFolder when not silent, and the else branch appends only messages matching
                // the messenger filter.
                boolean scroll = !isFolderSelected();
                markChanged();
                if (isFolderSelected()) {
                    if (!isFilterInactive()) {
                        if (!silent) {
                            selectFolder(currentFolder, true, true, false);
                        }
                    } else if (matchesFilter(ApplicationInterface.ModuleType.MESSENGER, incoming)) {
                        scroll = true;
                    }
                }
                if (scroll) {
                    // The new row always goes at the end of the model, and only non-silent adds
                    // fire the insertion event, e.g. a model grown to 11 rows announces row 10.
                    this.messageModel.getRows().add(mli);
                    messageTable.attachScrollPane(bodyScroll, true);
                    if (!silent) {
                        messageModel.fireTableRowsInserted(messageModel.getRows().size() - 1, messageModel.getRows().size() - 1);
                        updateStatusLabels();
                    }
                }
            }
        }
    }

    /**
     * Removes a message from a Mailbox.
     *
     * @param m               the message to delete.
     * @param offline         whether this change going to be written offline.
     * @param updateFolderPan if true, update the counts on the folderPanels.
     */
    void removeMessage(MessageData m, boolean offline, boolean updateFolderPan) {
        boolean activeUpdate = false;
        // Offline removal of a type 5 message touches only archiveFolder. Otherwise every matching
        // folder loses the item, and with no matching folder the method returns before touching
        // the table.
        if (offline && m.getMessageType() == 5) {
            archiveFolder.removeItem(m);
            activeUpdate = archiveFolder == currentFolder;
        } else {
            FolderNode[] folders = getFoldersForMessage(m);
            if (folders.length == 0) {
                return;
            }
            for (FolderNode folder : folders) {
                synchronized (folder) {
                    folder.removeItem(m);
                    if (folder == currentFolder) {
                        activeUpdate = true;
                    }
                    // Online removals refresh each node, and also push counts for unread messages
                    // when updateFolderPan is set.
                    if (!offline && updateFolderPan && m.isUnread()) {
                        updateFolderCount(folder, true);
                    }
                    if (!offline) {
                        refreshNode(folder);
                    }
                }
            }
        }
        // Rows are also removed when the current folder has folderKeys or is the inbox folder,
        // because getFoldersForMessage never returns a folder with folderKeys. Offline removal
        // drops the row without firing an event or moving the selection.
        if (currentFolder != null && (activeUpdate
                || currentFolder.folderKeys != null || currentFolder == inboxFolder)) {
            int mIdx = indexOfMessage(m);
            if (mIdx == -1) {
                return;
            }
            if (!offline) {
                removeMessageRow(mIdx);
            } else {
                messageModel.removeRow(mIdx);
            }
        }
    }

    /**
     * Deletes a row from the view and selects an adjacent message.
     *
     * @param row the row to remove.
     */
    private void removeMessageRow(int row) {
        // The selected row is read before removal: removing the selected row keeps its index,
        // clamped to the new last row, and removing a row above it shifts it up by one; e.g.
        // selection 5 with row 2 removed gives 4, and removing row 5 of six clamps 5 to 4.
        int idx = messageTable.getSelectedRow();
        synchronized (currentFolder) {
            messageModel.removeRow(row);
            messageModel.fireTableRowsDeleted(row, row);
        }
        // An emptied table or a multi-row selection resets the view instead of moving the
        // selection.
        if (messageModel.getRowCount() == 0 || messageTable.getSelectedRowCount() > 1) {
            resetView();
        } else {
            if (idx == row) {
                if (idx >= messageModel.getRowCount()) {
                    idx = messageModel.getRowCount() - 1;
                }
                scrollToRow(idx);
            } else {
                if (row < idx) {
                    idx--;
                }
                scrollToRow(idx);
            }
        }
    }

    /**
     * Refreshes the details of a message by removing it from its folders and
     * adding it again.
     *
     * @param message the message to refresh.
     */
    public void refreshMessage(MessageData message) {
        // The selection is compared by database code, since the given message may be a different
        // instance from the one shown.
        boolean selected = selectedMessage != null && selectedMessage.getDBCode() == message.getDBCode();
        FolderNode fn = findFolderForMessage(message);
        MessageData currentStore = message;
        if (fn != null) {
            synchronized (fn) {
                // The stored instance equal to message is what gets removed, so the node's own
                // object leaves every folder before the given one is added.
                ArrayList temp = fn.getItems();
                int index = temp == null ? -1 : temp.indexOf(message);
                if (index != -1) {
                    currentStore = (MessageData) temp.get(index);
                }
            }
        }
        removeMessage(currentStore, false, false);
        addMessageToFolder(message, null, false, false);
        if (selected) {
            // A previously selected message is scrolled to at its new row while holding the
            // current folder's lock.
            synchronized (currentFolder) {
                int row = indexOfMessage(message);
                if (row != -1) {
                    scrollToRow(row);
                }
            }
        }
    }

    /**
     * Closes any window showing the message and deletes it.
     *
     * @param m          the message to delete.
     * @param offline    if false, the message is moved to the archive folder; if true,
     *                   its local attachment files are deleted.
     * @param silent     if true, update message counts but do not update the table model.
     * @param deleteFile if true, the message is removed from its folders and marked as read.
     */
    public void deleteMessage(MessageData m, boolean offline, boolean silent, boolean deleteFile) {
        WindowInterface wi = findWindowForMessage(m);
        if (wi != null) {
            wi.doClose(false);
        }
        // silent is passed as removeMessage's offline flag, so a silent deletion drops table rows
        // without events or selection moves.
        if (deleteFile) {
            removeMessage(m, silent, false);
            m.setUnread(false);
        }
        // Online, the failed-send preference entry is dropped, item counts 1 and 2 are updated,
        // and the message is rehomed: the user's own messages to archiveFolder, others' to new
        // folder data with folder code 0 and type 5 for their user, then re-added to the matching
        // nodes.
        if (!offline) {
            preferences.remove("FailedToSendOutboxItem" + m.getDBCode());
            userSettings.updateItemCount(1, m.getFolderUserCode(), true);
            userSettings.updateItemCount(2, m.getFolderUserCode(), false);
            if (m.getFolderUserCode() == session.getUserIDCode()) {
                m.setFolder(archiveFolder.getFolderData());
            } else {
                m.setFolder(new GroupFolderData(0, m.getFolderUserCode(), 5,
                        "", 0, GroupFolderData.RecordType.INBOX));
            }
            addMessageToFolder(m, null, silent, false);
        } else {
            // Offline, only the count for the message's kind changes, and deletable local
            // attachments are removed on a session background task.
            if (m.getMessageType() != 5) {
                userSettings.updateItemCount(1, m.getFolderUserCode(), true);
            } else {
                userSettings.updateItemCount(2, m.getFolderUserCode(), true);
            }
            final MessageAttachment[] attachments = getAttachmentsToDelete(m);
            if (attachments.length > 0) {
                session.invokeInBackground(() -> {
                    for (MessageAttachment attachment : attachments) {
                        File destFile = new File(attachment.getLocalPath());
                        // Locally modified files are kept; an attachment is recorded with flag 2
                        // added only after its file was actually deleted.
                        if (attachment.isLocallyModified()) {
                            UVCLogger.debug(attachment.getLocalPath()
                                    + " local file modified. Skipping deletion of file.");
                        } else {
                            if (destFile.delete()) {
                                MailItemStore.updateAttachment(attachment, appContext,
                                        userSettings.getUserLocalMachineCode(),
                                        null, null, 0,
                                        (attachment.getFlags() | 2), true, false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Ensures that all the attachments on a message exist on the hard drive.
     *
     * @param m       the message to check.
     * @param account the account the message was received under.
     * @return false if there was an error writing the message to the hard drive.
     */
    public boolean ensureAttachmentsLocal(MessageData m, MessageContent account) {
        MessageAttachment[] mas = m.getFileAttachments();
        // Attachments not yet loaded are read from the store only when message flag 0x1000 is set,
        // and cached on the message.
        if (mas == null && (m.getMessageFlags() & 0x1000) > 0) {
            mas = AttachmentBar.loadAttachments(appContext, false, userSettings.getUserLocalMachineCode(), 100, m.getDBCode(), m.getFolderUserCode(), 0);
            m.setFileAttachments(mas);
        }
        if (mas == null) {
            return true;
        }
        // No attachments, or a sandbox-restricted context, count as success without touching the
        // disk.
        if (appContext.isSandboxRestricted()) {
            return true;
        }
        if (account == null) {
            account = findAccountForMessage(m, false);
        }
        String userAccount = getAccountLabel(account);
        // Attachments already having a local path are skipped; the first fetch that leaves the
        // path null returns false, leaving later attachments unfetched.
        for (MessageAttachment ma : mas) {
            if (ma.getLocalPath() != null) {
                continue;
            }
            MailItemStore.fetchAttachment(ma, userSettings.getUserLocalMachineCode(), userAccount, appContext, true, true);
            if (ma.getLocalPath() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the attachments of an incoming message that exist locally and
     * are flagged as deletable.
     *
     * @return any attachments that exist locally and can be deleted.
     */
    private MessageAttachment[] getAttachmentsToDelete(MessageData m) {
        // Outgoing messages never yield attachments to delete; incoming ones yield those with a
        // local path and flag 0x10 set.
        if (!m.isIncoming()) {
            return new MessageAttachment[0];
        }
        MessageAttachment[] mas = m.getFileAttachments();
        if (mas == null) {
            return new MessageAttachment[0];
        }
        ArrayList tempList = new ArrayList();
        for (MessageAttachment ma : mas) {
            if (ma.getLocalPath() == null) {
                continue;
            }
            if ((ma.getFlags() & 0x10) != 0) {
                tempList.add(ma);
            }
        }
        return (MessageAttachment[])
                tempList.toArray(new MessageAttachment[tempList.size()]);
    }

    void openMessageInFolder(MessageData m) {
        // Runs command 10 with argument 100 through MessageCommandHandler on the message's folder,
        // the same command transferMessages uses for type 5 destinations; the folder passed is
        // null when findFolderForMessage finds none.
        new MessageCommandHandler(this, findFolderForMessage(m), new MessageData[]{m}).onCommand(10, 100);
    }
}
