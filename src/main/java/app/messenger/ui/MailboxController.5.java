/*
 * Controls the mailbox panel: it builds the folder tree, loads a folder's messages into the table,
 * syncs folders, receives incoming messenger commands and runs filter rules over messages.
 * Incoming messages enter through handleIncomingMessage, which dispatches on the command number.
 * Ordinary messages are marked with bit 0x800, shown, added to a folder and then handed to
 * runRules, either directly or through a receipt task. Rule processing goes from runRules or
 * runRuleForFolder to runRule, which picks the matching messages, and then to runRuleActions,
 * which applies edits off the event thread. scheduleRuleUpdate and applyRuleResults then update
 * the UI on the event thread. The flat folderNodes list is the shared lookup for every folder
 * search, so it must be loaded before any lookup returns results.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.accounts.MessageContent;
import com.uvc.accounts.RuleMatcher;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.database.DatabaseUtils;
import com.uvc.gui.ComponentUtils;
import com.uvc.gui.SwingUpdateTask;
import com.uvc.gui.TaskMonitor;
import com.uvc.gui.layout.FramePosition;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.WindowInterface;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;
import fetch.FetchRequest;
import fetch.service.MessageFetcher;
import app.contacts.AlertType;
import messenger.ClientContext;
import app.contacts.ContactNode;
import app.mail.ops.MessageResultSet;
import model.ActionFilter;
import model.FilterRule;
import model.MessageFilter;
import model.UserPreferences;
import model.handlers.FileRequestHandler;
import model.handlers.MessageViewHost;
import net.crypto.ChannelRequest;
import net.crypto.MessageCipher;
import net.session.ClientSession;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {

    /**
     * Flat list of every folder node. It is null until folders are loaded, and while it is null
     * getInboxFolders and getMessagesInFolder return empty results. Rule move actions also search
     * it for the target folder code.
     */
    ArrayList folderNodes;
    /**
     * Account list that syncFolder searches when the folder belongs to another user; the user's
     * own folders use getVisibleAccounts instead.
     */
    private MessageContent[] attachmentsCopy;
    /**
     * Rules that runRules runs after those in filtered. It starts empty, so its loop does nothing
     * until rules are set.
     */
    private MessageFilter[] filters = new MessageFilter[0];
    MessageTableModel messageModel;
    UserPreferences userSettings;
    ClientSession session;
    UserInfoData userInfo;
    CommandDispatcher commandDispatcher;
    private ScheduledFuture scheduledRefresh = null;
    AppContext appContext;
    SearchPanel searchPanel;
    /**
     * Message selected in the table; selectFolder stores its database code as the sort order of
     * the folder being left.
     */
    MessageData selectedMessage;
    ClientContext clientContext;
    private boolean loading = false;
    FramePosition newMessageFramePos = new FramePosition("NewMessageFramePos", false);
    public boolean refreshRequested = false;
    /**
     * Folder whose messages the table shows; selectFolder compares a newly chosen folder against
     * it to decide whether column definitions must change.
     */
    FolderNode currentFolder;
    public FolderNode primaryFolder;
    public FolderNode rootFolder;
    /**
     * Folder that getInboxFolders always puts first, and that handleIncomingMessage uses as the
     * target folder for new messages when it is set.
     */
    public FolderNode draftsFolder;
    private FolderNode selectedFolder;
    private final ArrayMap itemMap = new ArrayMap();
    final LinkedList pendingMessages = new LinkedList<>();
    MessageTable messageTable;
    /**
     * Overlay that selectFolder makes visible while a reload or search runs.
     */
    JComponent activeOverlay;
    private MessageFilter[] filtered;
    AbstractButton headersButton;
    AbstractButton plainTextButton;
    /**
     * Quick search text. Non-empty text turns on quick search in selectFolder, unless advanced
     * search is toggled on.
     */
    String searchText = "";
    private JPanel folderTreePanel;
    private JPanel messageListPanel;
    JScrollPane bodyScroll;

    /**
     * Applies the new item count of the matching settings entry to the folder.
     */
    private void applyUserColors(FolderNode parent, UserColorsAndSettingsData[] userColorsArray) {
        for (UserColorsAndSettingsData eachUserColor : userColorsArray) {
            // A top-level folder (folder code 0) matches an entry by its type, and a subfolder
            // matches by its folder code; both also need the same user code. If several entries
            // match, the last one processed sets the count. For example, a subfolder with user
            // code 9 and folder code 57 takes the new-item count of the entry with contact user
            // code 9 and folder code 57.
            if ((parent.getData().getUserCode() == eachUserColor.getContactUserCode()) && (parent.getData().getFolderCode() == 0) 
                && (parent.getData().getType() == eachUserColor.getFolderCode())) {
                    // Only the new-item count is supplied here; the other count slots get -1 or 0.
                    parent.setCounts(-1, eachUserColor.getFolderNumNewItem(), -1, -1, 0);
            } else if ((parent.getData().getUserCode() == eachUserColor.getContactUserCode()) && 
                (parent.getData().getFolderCode() != 0) && (parent.getData().getFolderCode() == eachUserColor.getFolderCode())) {
                parent.setCounts(-1, eachUserColor.getFolderNumNewItem(), -1, -1, 0);
            }
        }
    }

    /**
     * This method moves the folder node below its parent folder with a
     * matching UserCode, or to the root when no parent takes it.
     */
    private void applyFolderToTree(FolderNode eachNode, ArrayList folders, FolderTreeNode rootFolders) {
        // Scans every folder of the same user as eachNode, looking for its parent. The first match
        // places the node and returns, so only a folder with no match falls through to the root.
        for (Iterator it2 = folders.iterator(); it2.hasNext();) {
            FolderNode subNode = (FolderNode) it2.next();
            if (subNode.getData().getUserCode() != eachNode.getData().getUserCode()) {
                continue;
            }
            // parent codes below 10 name a built-in folder type
            if (eachNode.getData().getParentCode() < 10) {
                if (subNode.getData().getFolderCode() != 0) { // only top-level folders
                    continue;
                }
                // Maps the parent code to the type of a top-level folder: 1 to type 0, 2 to type
                // 2, 3 to type 3 and 4 to type 5. For example, a folder with parent code 2 goes
                // under the user's top-level folder of type 2. Parent codes 5 to 9 never match
                // here and end at the root.
                if (((eachNode.getData().getParentCode() == 1) && (subNode.getData().getType() == 0))
                        || ((eachNode.getData().getParentCode() == 2) && (subNode.getData().getType() == 2))
                        || ((eachNode.getData().getParentCode() == 3) && (subNode.getData().getType() == 3))
                        || ((eachNode.getData().getParentCode() == 4) && (subNode.getData().getType() == 5))) {
                    subNode.add(eachNode);
                    return;
                }
            } else if (subNode.getData().getFolderCode() == eachNode.getData().getParentCode()) {
                // A parent code of 10 or more is matched against a folder code. Before adding, a
                // cycle check stops a folder from being placed under its own descendant. For a
                // different node the folder is left unplaced and the method returns; when the
                // folder is its own parent, the loop breaks and the folder goes to the root.
                if (subNode.isNodeAncestor(eachNode)) {
                    UVCLogger.log(UVCLogger.WARNING,
                            ("applyFolderToTree circular dependancy for: " + eachNode.toString() + " and " + subNode
                                    .toString()));
                    if (eachNode != subNode) {
                        return;
                    }
                    break;
                }

                // An add that throws is logged, and the folder is still treated as placed, so it
                // is not also added to the root.
                try {
                    subNode.add(eachNode);
                } catch (Throwable t) {
                    UVCLogger.logError(t, "applyFolderToTree failed for: " + eachNode.toString(), true);
                }
                return;
            }
        }
        // Reached only when no folder of the same user matched.
        rootFolders.add(eachNode);
    }

    /**
     * This method runs the enabled rules against a set of messages
     */
    public void runRules(MessageData[] messageItems, FolderNode parentNode) {
        // Rules in filtered run before those in filters, and each runs only when enabled. All of
        // them run in one task, so their actions are applied in that order.
        Runnable rulesTask = () -> {
            for (MessageFilter rule : filtered) {
                if (rule.enabled) {
                    runRule(rule, messageItems, parentNode, null);
                }
            }
            for (MessageFilter rule : filters) {
                if (rule.enabled) {
                    runRule(rule, messageItems, parentNode, null);
                }
            }
        };
        // When called on the event thread, the work moves to the thread pool so rule edits do not
        // block the UI. When called from any other thread, it runs inline and returns only after
        // all rules have run.
        if (SwingUtilities.isEventDispatchThread()) {
            appContext.getThreadPool().invokeInBackground(rulesTask);
        } else {
            rulesTask.run();
        }
    }

    /**
     * This method runs the rule against the messages of a folder and then performs the operation.
     */
    public void runRuleForFolder(MessageFilter rule, GroupFolderData folderRecord, Runnable updateHandler) {
        Runnable ruleTask = () -> {
            // Uses the cached messages of the folder record rather than reloading from the service
            // folder. An empty folder ends the task without running the rule, so updateHandler is
            // not called in that case.
            List messageItems = getMessagesInFolder(folderRecord, false);
            if (messageItems.isEmpty()) {
                return;
            }
            FolderNode parentNode = getFolderPanel(folderRecord);
            runRule(rule, (MessageData[]) messageItems.toArray(new MessageData[messageItems.size()]), parentNode, updateHandler);
        };
        // Same thread choice as runRules: pooled when on the event thread, inline otherwise.
        if (SwingUtilities.isEventDispatchThread()) {
            appContext.getThreadPool().invokeInBackground(ruleTask);
        } else {
            ruleTask.run();
        }
    }

    /**
     * Keeps the messages that the rule matches and that canDeleteMessage allows, then hands only
     * those to runRuleActions. An empty result still reaches runRuleActions, so updateHandler
     * still runs.
     */
    private void runRule(MessageFilter rule, MessageData[] messageItems, FolderNode parentNode, Runnable updateHandler) {
        ArrayList actualMessages = new ArrayList();
        // Criterion keys 6 and 7 need recipient data, so recipients are fetched once for all
        // messages before any matching. The loop stops at the first such key so the fetch is not
        // repeated.
        for (Object criterion : rule.criteria) {
            FilterRule filterRule = (FilterRule) criterion;
            if ((filterRule.key == 6) || (filterRule.key == 7)) {
                messageModel.fetchRecipientsFor(parentNode.getData(), Arrays.asList(messageItems));
                break;
            }
        }
        for (MessageData eachMsg : messageItems) {
            if ((RuleMatcher.matches(rule, eachMsg, appContext.getAddressBookModule())) && (canDeleteMessage(eachMsg))) {
                actualMessages.add(eachMsg);
            }
        }
        runRuleActions(rule, (MessageData[]) actualMessages.toArray(new MessageData[actualMessages.size()]),
                parentNode, false, updateHandler);
    }

    /**
     * This method runs the actions specified in the rule against a set of messages
     */
    private void runRuleActions(MessageFilter rule, MessageData[] messageItems,
                                FolderNode sourceFolder, boolean hideErrors, Runnable oneAction) {
        // With no matched messages nothing is edited; only the callback is passed on through
        // applyRuleResults, so it still runs on the event thread.
        if (messageItems.length > 0) {
            // Holds, per message index, the fetch request of a type 7 action whose fetch returned
            // non-zero; applyRuleResults reads it afterwards.
            Object[] results = new Object[messageItems.length];
            // Each action that sets success overwrites it, so the flag update below depends on the
            // last such action. The default branch sets it to true, while types 3 and 7 leave it
            // unchanged.
            boolean success = false;
            // Set only when a type 0 move succeeds, so the flag update can record the messages in
            // their new folder.
            FolderNode moveFolder = null;
            for (Object ruleAction : rule.actions) {
                ActionFilter action = (ActionFilter) ruleAction;
                switch (action.type) {
                    case 0:
                    case 1: {
                        try {
                            // The argument holds tab-separated parts, with the target folder code
                            // in the second part. An empty argument skips the action, and an
                            // argument with only one part throws, which the catch below turns into
                            // a skip.
                            if (action.argument.length() == 0) {
                                break;
                            }
                            String[] folderParts = StringUtils.split(action.argument, '\t');
                            NumberUtils.toInt(folderParts[0], 0);
                            int folderID = NumberUtils.toInt(folderParts[1], 0);
                            for (Object folderNode : folderNodes) {
                                FolderNode entryNode = (FolderNode) folderNode;
                                if (folderID != entryNode.getData().getFolderCode()) {
                                    continue;
                                }
                                boolean canMoveToFolder = false;
                                // Messages the target folder does not accept are set to null in
                                // the shared array, so they stay null for every later action of
                                // this rule. If no message is accepted, the action stops without a
                                // move.
                                for (int i = 0; i < messageItems.length; i++) {
                                    if (!(entryNode.acceptsItem(messageItems[i]))) {
                                        messageItems[i] = null;
                                    } else {
                                        canMoveToFolder = true;
                                    }
                                }
                                if (!canMoveToFolder) {
                                    break;
                                }
                                // A target folder of type 5 is handled through collectForSession
                                // instead of a move edit, and type 1 actions skip such a folder.
                                if (entryNode.getData().getType() == 5) {
                                    if (action.type == 1) {
                                        break;
                                    }
                                    success = (collectForSession(session, messageItems, false, null).size() > 0);
                                    if (success) {
                                        scheduleRuleUpdate(action, messageItems, sourceFolder, entryNode, null);
                                    }
                                    break;
                                }
                                // Whether the action is type 1 is passed as a boolean flag of
                                // MoveMessagesEdit, which separates it from type 0 for the same
                                // move; only type 0 records moveFolder.
                                MoveMessagesEdit folderMoveTask = new MoveMessagesEdit(this, messageItems, sourceFolder, entryNode,
                                        action.type == 1, hideErrors, hideErrors);
                                success = folderMoveTask.execute();
                                if ((success) && (action.type == 0)) {
                                    moveFolder = entryNode;
                                }
                                if (success) {
                                    // The UI part of the edit is deferred to the event thread
                                    // through scheduleRuleUpdate, and only after execute succeeds.
                                    scheduleRuleUpdate(action, messageItems, sourceFolder, entryNode, folderMoveTask);
                                }
                                // Only the first folder node with the matching code is used.
                                break;
                            }
                        } catch (Throwable t) {
                            // a malformed rule argument skips this action
                        }
                        break;
                    }
                    case 3: {
                        try {
                            // The argument is the code of a stored message, looked up with 4 and
                            // the session user code. Its attachments are made local here, off the
                            // event thread, and applyRuleResults later opens replies with it.
                            int originalMessageID = NumberUtils.toInt(action.argument, 0);
                            MessageData message = findMessage(4, session.getUserIDCode(), originalMessageID);
                            if (message != null) {
                                ensureAttachmentsLocal(message, (MessageContent) null);
                            }
                        } catch (Throwable t) {
                            // a malformed rule argument skips this action
                        }
                        break;
                    }
                    case 4:
                    case 5: {
                        // Types 4 and 5 share one flags edit with mask 128, with type 4 passing
                        // true. Types 9 and 10 below do the same with mask 8192, and their first
                        // boolean is true.
                        MessageFlagsEdit flagsMoveTask = new MessageFlagsEdit(this, messageItems, false,
                                action.type == 4, 128, hideErrors, hideErrors);
                        success = flagsMoveTask.execute();
                        if (success) {
                            scheduleRuleUpdate(action, messageItems, sourceFolder, null, flagsMoveTask);
                        }
                        break;
                    }
                    case 6: {
                        // Type 6 reports success when collectForSession returns at least one
                        // entry; scheduleRuleUpdate then removes the messages from the source
                        // folder.
                        success = (collectForSession(session, messageItems, false, null).size() > 0);
                        if (success) {
                            scheduleRuleUpdate(action, messageItems, sourceFolder, null, null);
                        }
                        break;
                    }
                    case 7: {
                        // Each message is fetched with type 1. A non-zero result marks the message
                        // with fetchState 1 and keeps the request in results, for applyRuleResults
                        // to apply as a contact update.
                        for (int intI = 0; intI < messageItems.length; intI++) {
                            FetchRequest fetch = messageItems[intI].toRecord();
                            fetch.setType(1);
                            int intResult = MessageFetcher.fetch(session, 1, fetch, null);
                            if (intResult != 0) {
                                messageItems[intI].fetchState = 1;
                                fetch.setResult(intResult);
                                results[intI] = fetch;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // Every message gets the same argument value, so the category edit
                        // receives one value per message.
                        String[] messageIDs = new String[messageItems.length];
                        for (int i = 0; i < messageItems.length; i++) {
                            messageIDs[i] = action.argument;
                        }
                        CategoryEdit categoryTask = new CategoryEdit(this, messageItems, messageIDs, 150, hideErrors, hideErrors);
                        success = categoryTask.execute();
                        if (success) {
                            scheduleRuleUpdate(action, messageItems, sourceFolder, null, categoryTask);
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                        MessageFlagsEdit flagsPriorityTask = new MessageFlagsEdit(this, messageItems, true,
                                action.type == 9, 8192, hideErrors, hideErrors);
                        success = flagsPriorityTask.execute();
                        if (success) {
                            scheduleRuleUpdate(action, messageItems, sourceFolder, null, flagsPriorityTask);
                        }
                        break;
                    }
                    default: {
                        // Other types, such as 2, need no edit here and only count as success;
                        // their UI work is done in applyRuleResults.
                        success = true;
                        break;
                    }
                }
            }
            /**
             * update our message flags
             */
            ArrayList messages = new ArrayList();
            // Only messages carrying bit 0x800, which handleIncomingMessage sets on every message
            // it adds, are written back, and only when success holds. After a successful type 0
            // move, copies pointing at the new folder are written, so the originals keep their old
            // folder.
            for (MessageData messageItem : messageItems) {
                if (success && ((messageItem.bitflags & 0x800) > 0)) {
                    if (moveFolder != null) {
                        MessageData message = new MessageData(messageItem);
                        message.setFolder(moveFolder.getData());
                        messages.add(message);
                    } else {
                        messages.add(messageItem);
                    }
                }
            }
            if (messages.size() > 0) {
                // The mask 2048 passed here equals the tested bit 0x800.
                MessageResultSet.updateFlags(appContext, (MessageData[]) messages.toArray(new MessageData[messages.size()]),
                        true, false, 2048, true);
            }
            // UI actions and the callback run only after all edits.
            applyRuleResults(rule, messageItems, results, oneAction);
        } else if (oneAction != null) {
            applyRuleResults(rule, (MessageData[]) null, (Object[]) null, oneAction);
        }
    }

    private void scheduleRuleUpdate(final ActionFilter action, final MessageData[] messageItems,
                                    final FolderNode sourceFolder, final FolderNode moveFolder,
                                    final SwingUpdateTask task) {
        // Runs on the event thread. Type 6, and type 0 into a folder of type 5, remove the
        // messages from the source folder's list. Both are scheduled with a null task, so this
        // condition keeps runSwingUpdate from being called on it. moveFolder is read only for type
        // 0, which always passes the target node. Other listed types run the Swing update of their
        // edit.
        SwingUtilities.invokeLater(() -> {
            if ((action.type != 6) && ((action.type != 0) || (moveFolder.getData().getType() != 5))) {
                if ((action.type == 0) || (action.type == 1) || (action.type == 4) || (action.type == 5)
                        || (action.type == 8) || (action.type == 9) || (action.type == 10)) {
                    task.runSwingUpdate();
                }
            } else {
                removeMessages(sourceFolder, messageItems, false);
            }
        });
    }

    private void applyRuleResults(final MessageFilter rule, final MessageData[] messageItems,
                                  final Object[] results, final Runnable oneAction) {
        // Runs on the event thread after the edits, so windows open only once the data changes are
        // done. Type 2 opens a message window addressed to the argument as a single recipient of
        // kind 5. Type 3 opens a reply to each message, using the stored message named by the
        // argument. Type 7 applies the kept fetch results as contact updates. The callback always
        // runs last, even when messageItems is null.
        SwingUtilities.invokeLater(() -> {
            if (messageItems != null) {
                for (Object ruleAction : rule.actions) {
                    ActionFilter action = (ActionFilter) ruleAction;
                    switch (action.type) {
                        case 2: {
                            for (MessageData messageItem : messageItems) {
                                showMessageWindow(messageItem, new MessageRecipientData[]{new MessageRecipientData(
                                        5, 0, 0, action.argument)}, false);
                            }
                            break;
                        }
                        case 3: {
                            try {
                                int originalMessageID = NumberUtils.toInt(action.argument, 0);
                                MessageData message = findMessage(4, session.getUserIDCode(), originalMessageID);
                                if (message != null) {
                                    for (MessageData messageItem : messageItems) {
                                        showReplyWindow(messageItem, false, message, false);
                                    }
                                }
                            } catch (Throwable t) {
                                // a malformed rule argument skips this action
                            }
                            break;
                        }
                        case 7: {
                            for (int i = 0; i < messageItems.length; i++) {
                                if (results[i] != null) {
                                    applyContactUpdate(messageItems[i], (FetchRequest) results[i], true);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            if (oneAction != null) {
                oneAction.run();
            }
        });
    }

    /**
     * This method returns the messages of the selected folder
     */
    public List getSelectedFolderMessages() {
        // Requires a selected folder and returns its cached messages.
        return getMessagesInFolder(selectedFolder.getData(), false);
    }

    /**
     * Returns draftsFolder first, then every IMAP inbox folder in folderNodes order; syncFolder
     * skips draftsFolder when syncing from the root.
     */
    FolderNode[] getInboxFolders() {
        if (folderNodes == null) {
            return new FolderNode[0];
        }
        ArrayList inboxFolders = new ArrayList();

        inboxFolders.add(draftsFolder);
        for (Object folderNode1 : folderNodes) {
            FolderNode folderNode = (FolderNode) folderNode1;
            if (folderNode.getData().isIMAPInboxFolder()) {
                inboxFolders.add(folderNode);
            }
        }
        return (FolderNode[]) inboxFolders.toArray(new FolderNode[inboxFolders.size()]);
    }

    /**
     * A folder matches only when its user code, folder code and type all equal the record's.
     * reloadFromServiceFolder picks buildRows over fetchMessages. No match, or unloaded folders,
     * give an empty list.
     */
    List getMessagesInFolder(GroupFolderData folderRecord, boolean reloadFromServiceFolder) {
        if (folderNodes == null) {
            return new ArrayList(0);
        }
        for (Object folderNode : folderNodes) {
            FolderNode eachNode = (FolderNode) folderNode;
            if ((eachNode.getData().getUserCode() == folderRecord.getUserCode())
                    && (eachNode.getData().getFolderCode() == folderRecord.getFolderCode())
                    && (eachNode.getData().getType() == folderRecord.getType())) {
                if (reloadFromServiceFolder) {
                    return messageModel.buildRows(eachNode, null, false, false);
                }
                return messageModel.fetchMessages(eachNode, null);

            }
        }
        return new ArrayList(0);
    }

    /**
     * Empties the table model, clears the selection and fires the change before resetting the
     * view, so the view sees no rows.
     */
    private void clearMessageList() {
        messageModel.setRows(new ArrayList(0));
        messageTable.clearSelection();
        messageModel.fireTableDataChanged();
        resetView();
        updateStatusLabels();
    }


    /**
     * This method loads up the messages into cache depending on the folder
     * selected
     */
    public void selectFolder(final FolderNode folderPanel, boolean selectTableRow, boolean forceReload, boolean isScrollToTop) {
        // Selecting the current folder again keeps the column definitions and the selected folder
        // unchanged.
        boolean dontModifyColumnDefinitions = (folderPanel == currentFolder);
        if (selectTableRow) {
            // The code of the message selected in the folder being left is stored as that folder's
            // sort order.
            if ((currentFolder != null) && (selectedMessage != null)) {
                currentFolder.setSortOrder(selectedMessage.getDBCode());
            }
            if (!dontModifyColumnDefinitions) {
                setSelectedFolder(folderPanel);
                markChanged();
                /**
                 * Update Message Columns
                 */
                if (folderPanel != null) {
                    updateColumns(folderPanel, false, false);
                }
            }
            /**
             * Update the text for the search for the Folder
             */
            updateSearchText();
        }

        // A null folder clears the list only when a row selection was asked for, and it loads
        // nothing.
        if (folderPanel == null) {
            if (selectTableRow) {
                clearMessageList();
            }
            return;
        }

        // The viewport's scroll mode is saved before it is switched to simple mode for the load,
        // and the saved mode is handed to the load task.
        final int preScrollMode = bodyScroll.getViewport().getScrollMode();

        final boolean useAdvancedSearchCriteria = (searchPanel.advancedSearchToggle.isSelected());
        final boolean useQuickSearchCriteria = (!useAdvancedSearchCriteria && (searchText.length() > 0));
        // Any quick or advanced search combined with a row selection makes the load run delayed.
        // Quick search counts only when advanced search is off and the search text is non-empty.
        final boolean isRunDelayed = ((selectTableRow) && (((useQuickSearchCriteria || useAdvancedSearchCriteria))));

        // The wait overlay and cursor show for a row selection when the folder needs a reload, a
        // search is active or the folder is already loaded.
        if (selectTableRow && ((folderPanel.needsReload()) || (isRunDelayed || folderPanel.loaded))) {
            activeOverlay.setVisible(true);
            bodyScroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        SwingUpdateTask updateTask = new MessageLoadTask(this, folderPanel, selectTableRow, isRunDelayed,
                dontModifyColumnDefinitions, isScrollToTop, forceReload, preScrollMode);

        // On the event thread the load moves to the pool; elsewhere it runs inline, and
        // TaskMonitor.complete is then called by hand.
        if (SwingUtilities.isEventDispatchThread()) {
            appContext.getThreadPool().invokeInBackground(updateTask);
        } else {
            updateTask.run();
            TaskMonitor.complete(updateTask);
        }
    }

    private void syncFolder(FolderNode targetFolderPanel) {
        // The root folder stands for every inbox folder except draftsFolder, and each one is
        // synced by recursion.
        if (targetFolderPanel == rootFolder) {
            FolderNode[] inboxFolders = getInboxFolders();
            for (FolderNode inboxFolder : inboxFolders) {
                if (inboxFolder != draftsFolder) {
                    syncFolder(inboxFolder);
                }
            }
        } else if ((!session.isDisconnected()) && targetFolderPanel.getData().isIMAPFolder() &&
                ((targetFolderPanel.getData().getBitflags() & 0x40) == 0)) {
            /**
             * Sync other users emails
             */
            if (targetFolderPanel.getData().getUserCode() != session.getUserIDCode()) {
                // Syncs only while connected, and only for IMAP folders with bit 0x40 clear. A
                // folder of another user is not synced directly: its account is looked up in
                // attachmentsCopy and a state request is sent, even when no account is found.
                MessageContent account = findAccountForFolder(attachmentsCopy,
                        targetFolderPanel.getData());
                sendFolderState(account, targetFolderPanel.getData());
                return;
            }

            // For the user's own folder, the account comes from the visible accounts and must
            // exist and be active before a background sync starts.
            MessageContent account = findAccountForFolder(getVisibleAccounts(), targetFolderPanel
                    .getData());
            if ((account == null) || (!account.isActive())) {
                return;
            }
            this.commandDispatcher.startBackgroundSync(account, targetFolderPanel.getData(),
                    true, true);
        }
    }

    /**
     * This method requests the state of another member's folder
     */
    private void sendFolderState(MessageContent account, GroupFolderData folder) {
        // A new request id from the dispatcher is included in the payload.
        int uniqueID = commandDispatcher.nextRequestId(false);

        // Builds eight fields, each ending in a carriage return: the V1 tag, the account id or 0,
        // the folder user code, the folder code or 0, a fixed 0, the client version, the request
        // id, and the folder's last modified date as a database date string.
        StringBuilder textContents = new StringBuilder();
        textContents.append("V1").append('\r');
        textContents.append((account == null) ? 0 : account.id).append('\r');
        textContents.append(folder.getUserCode()).append('\r');
        textContents.append((folder == null) ? 0 : folder.getFolderCode()).append('\r');
        textContents.append(0).append('\r');
        textContents.append(commandDispatcher.getClientVersion()).append('\r');
        textContents.append(uniqueID).append('\r');
        textContents.append(DatabaseUtils.getDbDateString((folder == null) ? null : folder.getLastModifiedDate(), true)).append('\r');

        // The text is encrypted with the session user code, then sent as command 322 with the
        // encrypted realtime-server flag.
        String encryptedContents = MessageCipher.encrypt(textContents.toString(),
                session.getUserIDCode(), 0, 4);

        appContext.getMessengerModule().sendMessageCmd(309374, 322, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", encryptedContents, null, 0, true);
    }

    private void handleFolderRefresh(ContactNode destContact, String messageText) {
        // refresh folder data
        String[] parts = StringUtils.split(messageText, '\r');
        // A message with fewer than three carriage-return fields is dropped before any alert is
        // shown.
        if (parts.length < 3) {
            return;
        }
        clientContext.getStatusBar().showAlert(AlertType.NEWREFRESHCACHEMESSAGE, destContact.computeHandleText(), destContact, null, ComponentUtils.getFrameForComponent(this), null);
        int folderType = NumberUtils.toInt(parts[1], 0);
        // The record id in the fourth field is read only when at least five fields exist;
        // otherwise it stays 0. For example, take five fields with 100 in the second, 42 in the
        // fourth, and a fifth that does not start with eight '1' characters. This removes contact
        // nodes from 42 and then passes type 100 and 42 to handleRefresh.
        int lastValidRecordID = 0;

        if (parts.length > 4) {
            lastValidRecordID = NumberUtils.toInt(parts[3], 0);
        }
        // Type 100 needs the fifth field, and without it the method returns before handleRefresh.
        // A fifth field starting with eight '1' characters triggers a normal screen refresh
        // instead of removing contact nodes.
        if (folderType == 100) {
            if (parts.length <= 4) {
                return;
            }
            if (parts[4].startsWith("11111111")) {
                clientContext.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null
                );
            } else {
                clientContext.removeContactNodes(lastValidRecordID, -1);
            }
        }
        // Every other type, and type 100 once handled, is passed on to the application with the
        // parsed values and all fields.
        appContext.handleRefresh(folderType, lastValidRecordID, parts);
    }

    public void handleIncomingMessage(MessengerMessageInterface message, String messageText, byte[] messageBuffer) {
        // Without a server connection the sender becomes a contact built only from its code and
        // handle; otherwise the contact is looked up or created.
        ContactNode destContact;
        if (clientContext.getServerConnection() == null) {
            destContact = new ContactNode(0, message.getSrcUserIDCode(), message.getHandle(),
                    null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, null);
        } else {
            destContact = clientContext.findOrCreateContact(message.getSrcUserIDCode(),
                    message.getHandle(), null, clientContext.getServerConnection());
        }
        // Dispatches on the command number; the first matching branch handles the message and the
        // rest are skipped.
        if (message.getCmd() == 150) {// refresh folder data
            handleFolderRefresh(destContact, messageText);
        } else if (message.getCmd() == 98) {// File Request
            clientContext.getStatusBar().showAlert(AlertType.REQUESTFILEMESSAGE, destContact.computeHandleText(), destContact, null, ComponentUtils.getFrameForComponent(this), null);
            FileRequestHandler fileReq = new FileRequestHandler(appContext, userSettings, session.getProfile().getDownloadPath());
            fileReq.handleRequest(message, messageText);
        } else if ((message.getCmd() == 301)
                || (message.getCmd() == 306)
                || (message.getCmd() == 320) || (message.getCmd() == 307)) {
            // Replies 301, 306, 307 and 320 are decrypted only when flag 0x200 is set, then passed
            // to the dispatcher.
            if ((message.getMessageFlags() & 0x200) > 0) {
                messageText = MessageCipher.decrypt(messageText, session.getUserIDCode(),
                        0, 4);
            }
            commandDispatcher.handleResponse(message.getCmd(), messageText);
        } else if ((!message.isMessageCmdRequest())
                && ((message.getMessageFlags() & 0x4000) > 0)) {
            /* ignored */
        } else if (message.getCmd() == 350) {
            /* ignored */
        } else if (message.getCmd() == 6) {
            appContext.getStatusBar().updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS,
                    5, messageText, StatusBarInterface.Status.BUSY, null);
        } else {
            // All remaining commands become a stored message. It goes to draftsFolder when that
            // exists, and otherwise to a new inbox-type record of the session user.
            GroupFolderData defaultFolder = new GroupFolderData(0, session.getUserIDCode(),
                    0, "", 0, GroupFolderData.RecordType.INBOX);
            if (draftsFolder != null) {
                defaultFolder = draftsFolder.getData();
            }
            MessageData messageData;
            MessageRecipientData[] to = new MessageRecipientData[]{new MessageRecipientData(0, clientContext.getUserInfoDataFromCode(message.getDestUserIDCode(), null))};
            MessageRecipientData[] from = new MessageRecipientData[]{new MessageRecipientData(0, destContact.toUserInfo())};

            messageData = new MessageData(message.getSubject(),
                    message.getMessageFlags(),
                    message.getPriority(),
                    message.getCmd(),
                    message.getDBCode(),
                    message.getMessageDate().getTime(),
                    from[0].getUserCode(),
                    from,
                    defaultFolder
                    , messageText, messageBuffer,
                    to,
                    message.getStatus(),
                    true,
                    0);

            // The body length counts the characters of the message text.
            messageData.bodyLength = messageText.length();
            messageData.attachmentsSize = message.getAttachmentsSize();

            // Channel data is copied only when flag 0x10000 is set and the message carries channel
            // data; flag 0x40000 adds bit 2.
            if (((message.getMessageFlags() & 0x10000) > 0)
                    && (message instanceof ChannelRequest)) {
                if (((ChannelRequest) message).channelData != null) {
                    messageData.setChannelData(((ChannelRequest) message).channelData);
                }
            }
            if ((message.getMessageFlags() & 0x40000) > 0) {
                messageData.bitflags |= 2;
            }
            // Display flags follow the state of the plain-text and headers buttons when the
            // message arrives.
            updateMessageFlags(messageData, (plainTextButton.isSelected()) ? 0 : 1, headersButton.isSelected());
            // Bit 0x800 lets runRuleActions write this message's flags back after a rule acts on
            // it.
            messageData.bitflags |= 0x800;
            // Command 5 only notifies; it is not added to a folder or run through rules.
            if (messageData.getCmd() == 5) {
                showMessageNotification(messageData);
            } else {
                if ((messageData.getMessageFlags() & 0x1000) > 0) {
                    // Flag 0x1000 updates setting 100 for the session user.
                    userSettings.updateSetting(100, session.getUserIDCode(), false, true);
                }
                showMessage(messageData, true, 1, true);
                // The message is marked as needing acknowledgement before it enters the folder.
                messageData.requiresAck = true;
                addMessageToFolder(messageData, (FolderNode) null, false, true);
                // With local caching the ReceiptSendTask takes over. Without it, rules run against
                // the root folder and the user is notified here.
                if (session.isLocalCachingEnabled()) {
                    appContext.getThreadPool().invokeInBackground(new ReceiptSendTask(this,
                            messageData));
                } else {
                    runRules(new MessageData[]{messageData}, rootFolder);
                    showMessageNotification(messageData);
                }
            }
        }
    }

    /**
     * This notifies the user of the incoming instant message/alert
     */
    final void showMessageNotification(MessageData messageData) {
        WindowInterface msgDialog = null;

        // Command 7 always opens a message window; other messages open one only in a non-tabbed
        // desktop session with openMessageWindows on.
        if (messageData.getCmd() == 7) {
            msgDialog = openMessageWindow((List) null, true, true);
        } else if (!appContext.isTabbedApplication() && SystemUtils.isDesktopSession() && userSettings.openMessageWindows) {
            msgDialog = openMessageWindow((List) null, true, true);
        }
        AlertType alertType = AlertType.NEWINSTANTMESSAGE;
        // Request messages get the request alert even when the command is 7.
        if (messageData.isRequest()) {
            alertType = AlertType.NEWREQUEST;
        } else if (messageData.getCmd() == 7) {
            alertType = AlertType.NEWALERT;
        }
        // An alert tied to a new-message dialog has no open task; otherwise the alert is shown on
        // the frame, with a task that opens the message. Without sender info, the name text is
        // empty.
        if (msgDialog instanceof NewMessageDialog) {
            clientContext.getStatusBar().showAlert(alertType, (messageData.isFromUserInfoSet() ? messageData.getFrom()[0].toString(false) : ""), null, messageData.getSubject(), (NewMessageDialog) msgDialog, null);
        } else {
            clientContext.getStatusBar().showAlert(alertType, (messageData.isFromUserInfoSet() ? messageData.getFrom()[0].toString(false) : ""), null, messageData.getSubject(), ComponentUtils.getFrameForComponent(this), createOpenTask(messageData));
        }
        // The opened window's detail panel shows the message directly.
        if (msgDialog != null) {
            ((MessageDetailPanel) msgDialog.getDetailPanel()).showMessage(messageData);
        }
    }

    private MessageData findOldestNewMessage(FolderNode folderPanel) {
        ArrayList itemData = folderPanel.getItems();
        MessageData newMessage = null;

        // Returns null when the folder's root count is 0 or it has no item list.
        if ((folderPanel.getRootCount() == 0) || (itemData == null)) {
            return null;
        }
        // Iterates while holding the folder node's lock. Among requests with requestState 0 it
        // keeps the one with the latest date; on equal dates the first one found stays, since
        // before() is strict.
        synchronized (folderPanel) {
            Iterator it2 = itemData.iterator();
            while (it2.hasNext()) {
                MessageData messageData = (MessageData) it2.next();
                if (messageData.isRequest() && (messageData.requestState == 0)) {
                    if ((newMessage == null) || newMessage.getDate().before(messageData.getDate())) {
                        newMessage = messageData;
                    }
                }
            }
        }
        return newMessage;
    }

    private MessageData findEarliestPendingRequest(FolderNode folderPanel) {
        ArrayList itemData = folderPanel.getItems();
        MessageData newMessage = null;

        // Returns null when the pending count is 0 or there is no item list.
        if ((folderPanel.getPendingCount() == 0) || (itemData == null)) {
            return null;
        }
        // Under the folder node's lock, keeps the unread, undeleted message with the latest date;
        // on equal dates the first one found stays.
        synchronized (folderPanel) {
            Iterator it2 = itemData.iterator();
            while (it2.hasNext()) {
                MessageData messageData = (MessageData) it2.next();
                if (messageData.isUnread() && !messageData.isDeleted()) {
                    if ((newMessage == null) || newMessage.getDate().before(messageData.getDate())) {
                        newMessage = messageData;
                    }
                }
            }
        }
        return newMessage;
    }

}
