/*
 * Keeps the messenger module's mailbox view in step with server-side changes, and builds the user
 * and folder lists that the view shows. Change notices enter through refreshCache. For the folder
 * on screen, it fetches the affected messages, through a cache or in batched queries. It then
 * hands the table and folder-count updates to the Swing event thread. Notices that touch other
 * folders only adjust their pending counts, mark them for reload, or ask for a later refresh
 * through the application context. loadUserList fills the shared folder, user and access-rule
 * fields under folderLock, and getUserList loads them lazily. The account lookups read the
 * accounts arrays and return empty results until loadingLatch reports done.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface$ModuleType;
import com.uvc.core.RefreshScreenInterface$RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData$RecordType;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.MessengerModuleInterface$UserInfoType;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.AppContext;
import com.uvc.BackgroundTask;
import com.uvc.mail.MessageContent;
import com.uvc.gui.ToolbarAction;
import com.uvc.gui.icons.IconLoader;
import com.uvc.gui.tree.FolderTreeNode;
import client.theme.EmoticonTheme;
import client.session.ClientSession;
import base.FileRefreshEvent;
import base.FilterRule2;
import base.MessageFilter;
import base.UserPreferences;
import base.mail.MessageAttachment;
import base.mail.MessageViewHost;
import app.mail.ops.EmailAccountCache;
import app.mail.ops.MessageResultSet;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {
    /**
     * Set back to true by refreshScreen for every refresh type it does not handle itself, just
     * before it forwards a NORMAL refresh to screenRefresher.
     */
    boolean needsRefresh = true;
    /**
     * Guards the lazy load in getUserList and the whole of loadUserList, so folders, folders2,
     * filterRules and cachedUserList are rebuilt by one thread at a time.
     */
    private final Object folderLock = new Object();
    /**
     * Guards the paired replacement of activeUsers and activeFolders in updateActiveUsers, and the
     * reading of the new user codes that follows it.
     */
    private final Object cacheLock = new Object();
    private UserInfoData[] activeUsers = new UserInfoData[0];
    /**
     * Default folders built by loadUserList: six for the session user, plus six for every granted
     * user whose access level has a non-zero low nibble.
     */
    private GroupFolderData[] folders;
    /**
     * Shared inbox folder entries read from user settings by loadUserList. hasFolder treats null
     * here as having no folders.
     */
    private GroupFolderData[] folders2;
    private GroupFolderData[] activeFolders;
    ArrayList folderNodes;
    public FolderNode archiveView;
    private FolderTreeNode currentMessage;
    private FolderTreeNode currentMessage2;
    private FolderTreeNode activeMessage;
    /**
     * Returned as is by getFolderRenderers, so callers share this array rather than getting a
     * copy.
     */
    MessageFilter[] flaggedSearches = new MessageFilter[0];
    MessageTableModel2 messageModel;
    UserPreferences userSettings;
    ClientSession session;
    UserInfoData currentUser;
    private List cachedUserList;
    private EmoticonTheme accountService;
    private MessageSignature[] folderItems = new MessageSignature[0];
    MessageData selectedMessage;
    /**
     * Compared by identity with selectedMessage in refreshScreen, to decide whether a file event
     * concerns the message now shown.
     */
    private MessageData attachmentMessage;
    /**
     * Set to true when a REFRESHFILES event names an attachment of the selected message.
     */
    private boolean attachmentsChanged = false;
    FolderNode currentFolder;
    private final ArrayMap messageCache = new ArrayMap();
    /**
     * Keyed by MessageData through putRenderer, so lookups depend on that class's equals and
     * hashCode.
     */
    final HashMap folderMessages = new HashMap<>();
    MessageListTable messageTable;
    PreferenceProperties preferences;
    FolderButtonPanel folderListener;
    int selectionIndex = 0;
    /**
     * Comma-joined user codes last handled by updateActiveUsers. A remote update is sent only when
     * a new list differs from this one.
     */
    private String activeUserCodes = "";
    private boolean busy = false;
    private ToolbarAction ownerStore;
    /**
     * Built once by getInboxUser and then reused, so later changes to the name or address in
     * settings are not picked up.
     */
    private UserInfoData inboxUser = null;
    /**
     * Stays null until loadUserList takes its subscribed, online branch. Until then getUserAccess
     * falls back to the user settings.
     */
    private FilterRule2[] filterRules;
    EmailSyncManager commandDispatcher;
    private ScheduledFuture refreshTask = null;
    AppContext appContext;
    UserSelectPanel screenRefresher;
    JScrollPane bodyScroll;
    /**
     * Accounts searched by the lookup methods below. Each lookup returns -1, null or an empty
     * array while this is null.
     */
    MessageContent[] accounts;
    /**
     * Shared-queue accounts cached by loadSharedAccounts. findAccountByCode also searches them
     * when asked to include shared accounts.
     */
    private MessageContent[] attachmentsCopy;
    /**
     * Gates getVisibleAccounts, getFolderItems and the cached path of loadSharedAccounts. Each
     * returns an empty array until this task reports done.
     */
    final BackgroundTask loadingLatch = new BackgroundTask();
    
    /**
     * Handles a change notice for the given data code and user. Every handled code first drops
     * that user's message result cache. For code 1, params[2] carries a tab-separated change
     * record. Any fetching happens on the calling thread, while table and count changes are posted
     * to the event thread. For codes 100 and 36, it asks screenRefresher to reload its user cache
     * when the user's access may have changed. Other codes are ignored.
     */
    public void refreshCache(final int dataCode, final int userCode, final String[] params) {
        switch (dataCode) {
            case 1: {
                MessageResultSet.invalidateCache(this.session, userCode);
                // Detailed handling only applies when the folder on screen belongs to the notified
                // user. Otherwise the cache invalidation above is the only effect.
                if (this.currentFolder != null && this.currentFolder.getData().getUserCode() == userCode) {
                    String[] fields = null;
                    // Without a third parameter, fields stays null and the notice is dropped after
                    // the invalidation.
                    if (params.length > 2) {
                        fields = StringUtils.split(params[2], '\t');
                    }
                    // fields: message codes, two folder codes, action, optional counts for both folders
                    if (fields != null && fields.length >= 4) {
                        final String[] codeStrings = StringUtils.split(fields[0], ',');
                        final int firstFolderCode = NumberUtils.parseInt(fields[1], 0);
                        final int secondFolderCode = NumberUtils.parseInt(fields[2], 0);
                        final int action = NumberUtils.parseInt(fields[3], 0);
                        final int[] codes = new int[codeStrings.length];
                        int firstCount;
                        int secondCount;
                        // Counts are read only when both are present. A record of exactly five
                        // fields ignores the fifth, and both counts stay 0.
                        if (fields.length > 5) {
                            firstCount = NumberUtils.parseInt(fields[4], 0);
                            secondCount = NumberUtils.parseInt(fields[5], 0);
                        }
                        else {
                            firstCount = 0;
                            secondCount = 0;
                        }
                        for (int i = 0; i < codes.length; ++i) {
                            codes[i] = NumberUtils.parseInt(codeStrings[i], 0);
                        }
                        // Action 1 matches the current folder against the second folder code,
                        // while actions 0 and 2 match it against the first. Any other action value
                        // is never treated as in the current folder. For example, action 1 with
                        // folders 3 and 7 counts as current only when folder 7 is on screen.
                        final boolean inCurrentFolder = (action == 1 && secondFolderCode == this.currentFolder.getData().getFolderCode()) || (action == 2 && firstFolderCode == this.currentFolder.getData().getFolderCode()) || (action == 0 && firstFolderCode == this.currentFolder.getData().getFolderCode());
                        boolean refresh = false;
                        MessageData[] messages;
                        // Only this branch fetches messages. Action 1 needs no fetch, because the
                        // rows it updates are already in the table.
                        if (codes.length > 0 && inCurrentFolder) {
                            switch (action) {
                                case 1: {
                                    messages = null;
                                    refresh = true;
                                    break;
                                }
                                case 2: {
                                    // The reload is forced, so the cache just invalidated is
                                    // bypassed. An empty result means none of the codes could be
                                    // read, and nothing is posted.
                                    messages = this.fetchMessages(this.currentFolder.getData(), codes, this.currentFolder.getData().getUserCode(), true);
                                    if (messages.length > 0) {
                                        refresh = true;
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    messages = this.fetchMessages(this.currentFolder.getData(), codes, this.currentFolder.getData().getUserCode(), true);
                                    // A shorter result means some codes came back from no query
                                    // batch. The table still receives whatever was found.
                                    if (messages.length != codes.length) {
                                        UVCLogger.log(UVCLogger.WARNING, "fetchNewMessages addedList (" + messages.length + ") != response.addedCodes.length (" + codes.length + ") - " + params[2]);
                                    }
                                    refresh = true;
                                    break;
                                }
                            }
                        }
                        else {
                            // When the notice does not concern the current folder, or lists no
                            // codes, the posted task only adjusts the folder counts.
                            messages = null;
                            refresh = true;
                        }
                        if (refresh) {
                            // Posted to the Swing event thread, because it changes table rows and
                            // folder nodes that the UI reads.
                            SwingUtilities.invokeLater(() -> {
                                if (inCurrentFolder) {
                                    switch (action) {
                                        case 1: {
                                            int unreadCount = 0;
                                            for (final int code : codes) {
                                                // Codes whose rows are not in the current table give
                                                // -1 and are skipped, so they neither count as
                                                // unread nor get updated.
                                                final int index = this.indexOfDbCode(code);
                                                if (index != -1) {
                                                    final MessageListItem messageListItem = (MessageListItem)this.messageModel.getRows().get(index);
                                                    if (messageListItem.message.isUnread()) {
                                                        ++unreadCount;
                                                    }
                                                    // Equal folder codes mean the message stayed in the
                                                    // same folder, so the call gets the extra true flag.
                                                    // Otherwise the row is first marked read.
                                                    if (firstFolderCode == secondFolderCode) {
                                                        this.selectFolder(messageListItem.message, false, false, true);
                                                    }
                                                    else {
                                                        messageListItem.message.setUnread(false);
                                                        this.selectFolder(messageListItem.message, false, false);
                                                    }
                                                }
                                            }
                                            // Lowers the second folder's pending count by the
                                            // unread rows just handled. For example, a pending
                                            // count of 5 with 2 unread rows becomes 3. The other
                                            // count positions are passed as -1.
                                            final FolderNode folderByCodes = this.findFolderByCodes(userCode, secondFolderCode);
                                            if (folderByCodes != null && unreadCount != 0) {
                                                folderByCodes.setCounts(-1, folderByCodes.getPendingCount() - unreadCount, -1, -1, -1);
                                                this.updateFolderCount(folderByCodes, false);
                                            }
                                            // When the two folders differ, the first folder is
                                            // marked for reload and its pending count is raised by
                                            // the first count from the record.
                                            if (firstFolderCode != secondFolderCode) {
                                                final FolderNode folderByCodes2 = this.findFolderByCodes(userCode, firstFolderCode);
                                                if (folderByCodes2 != null) {
                                                    folderByCodes2.refreshPending = true;
                                                    if (firstCount != 0) {
                                                        folderByCodes2.setCounts(-1, folderByCodes2.getPendingCount() + firstCount, -1, -1, -1);
                                                        this.updateFolderCount(folderByCodes2, false);
                                                        this.refreshNode(folderByCodes2);
                                                    }
                                                }
                                                break;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // The pending count is taken before the rows are
                                            // refreshed, so the folder display is redrawn only if
                                            // refreshMessage changed it.
                                            final int pendingCount = this.currentFolder.getPendingCount();
                                            for (final MessageData messageData : messages) {
                                                this.refreshMessage(messageData);
                                            }
                                            if (pendingCount != this.currentFolder.getPendingCount()) {
                                                this.updateFolderCount(this.currentFolder, false);
                                                break;
                                            }
                                            break;
                                        }
                                        default: {
                                            // Action 0 adds the fetched messages through
                                            // addMessages, without notification.
                                            this.markChanged();
                                            this.addMessages(messages, false);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // Outside the current folder, each folder named in the record
                                    // is marked for reload and given its own count delta. The
                                    // second folder is handled only when it differs from the
                                    // first.
                                    final FolderNode folderByCodes5 = this.findFolderByCodes(userCode, firstFolderCode);
                                    if (folderByCodes5 != null) {
                                        folderByCodes5.refreshPending = true;
                                        if (firstCount != 0) {
                                            folderByCodes5.setCounts(-1, folderByCodes5.getPendingCount() + firstCount, -1, -1, -1);
                                            this.updateFolderCount(folderByCodes5, false);
                                            this.refreshNode(folderByCodes5);
                                        }
                                    }
                                    if (firstFolderCode != secondFolderCode) {
                                        final FolderNode folderByCodes6 = this.findFolderByCodes(userCode, secondFolderCode);
                                        if (folderByCodes6 != null) {
                                            folderByCodes6.refreshPending = true;
                                            if (secondCount != 0) {
                                                folderByCodes6.setCounts(-1, folderByCodes6.getPendingCount() + secondCount, -1, -1, -1);
                                                this.updateFolderCount(folderByCodes6, false);
                                                this.refreshNode(folderByCodes6);
                                            }
                                        }
                                    }
                                    // Reached when the record names the current folder in the
                                    // position its action does not check, for example action 1
                                    // with the current folder first. The REFRESHCACHE request
                                    // comes back to refreshScreen, which reselects the current
                                    // folder.
                                    if (firstFolderCode == this.currentFolder.getData().getFolderCode() || secondFolderCode == this.currentFolder.getData().getFolderCode()) {
                                        this.appContext.requestRefresh(100, dataCode, userCode, this, RefreshScreenInterface$RefreshType.REFRESHCACHE, null);
                                    }
                                }
                            });
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 100: {
                // Marks the user's email accounts dirty in addition to invalidating the message
                // cache.
                EmailAccountCache.markEmailAccountsDirty(this.session, userCode);
                MessageResultSet.invalidateCache(this.session, userCode);
                final FilterRule2 userAccess = this.getUserAccess(100, userCode);
                // Compares the access level held by getUserAccess with a fresh settings entry. A
                // refresh is requested only when they differ.
                if (userAccess.accessLevel != this.userSettings.getAccessEntry(100, userCode, true).accessLevel) {
                    this.appContext.requestRefresh(100, dataCode, userCode, this.screenRefresher, RefreshScreenInterface$RefreshType.REFRESHUSERCACHE, null);
                    break;
                }
                break;
            }
            case 36: {
                MessageResultSet.invalidateCache(this.session, userCode);
                // The user cache is reloaded if either access source gives a positive level, or if
                // the user has a shared inbox entry or an inbox access record in settings.
                if (this.getUserAccess(100, userCode).accessLevel > 0 || this.userSettings.getAccessEntry(100, userCode, true).accessLevel > 0 || this.hasFolder(GroupFolderData$RecordType.INBOX, userCode) || this.userSettings.hasAccessRecord(GroupFolderData$RecordType.INBOX, false, userCode)) {
                    this.appContext.requestRefresh(100, dataCode, userCode, this.screenRefresher, RefreshScreenInterface$RefreshType.REFRESHUSERCACHE, null);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Returns the messages for the given codes. Unless forceReload is true, cached messages are
     * reused, and the rest are read in batches of comma-joined codes. Cached messages come first,
     * so the result order can differ from codes. A batch whose result set is null is skipped, so
     * the result can be shorter than codes. For example, codes {5, 6, 7} with only 6 cached gives
     * [6] and then one query for "5,7".
     */
    public MessageData[] fetchMessages(final GroupFolderData groupFolderData, final int[] codes, final int userCode, final boolean forceReload) {
        if (codes.length == 0) {
            return new MessageData[0];
        }
        final ArrayList list = new ArrayList(codes.length);
        final ArrayList list2 = new ArrayList();
        for (int i = 0; i < codes.length; ++i) {
            MessageData messageData = null;
            if (!forceReload) {
                // The -1 first argument is passed on to findMessage unchanged.
                messageData = this.findMessage(-1, userCode, codes[i]);
            }
            if (messageData != null) {
                list.add(messageData);
            }
            else {
                list2.add(Integer.valueOf(codes[i]));
            }
        }
        if (list2.size() > 0) {
            final Iterator iterator = list2.iterator();
            while (iterator.hasNext()) {
                final StringBuilder sb = new StringBuilder();
                // A code is added while the batch is at most 7900 characters long, so a batch can
                // pass that limit by one comma and one code. The outer loop then starts the next
                // batch with the remaining codes.
                do {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(((Integer)iterator.next()).toString());
                } while (iterator.hasNext() && sb.length() <= 7900);
                final ResultSetInterface resultSet = new MessageResultSet(4, 1, userCode, sb.toString(), this.appContext).getResultSet();
                if (resultSet != null) {
                    list.addAll(this.getMessageModel().fromResultSet(groupFolderData, resultSet, 1));
                    // Each result set is closed once its rows are turned into messages.
                    resultSet.close();
                }
            }
        }
        return (MessageData[])list.toArray(new MessageData[list.size()]);
    }
    
    /**
     * Puts each message into every folder node it belongs to, skipping nodes that already hold it.
     * It collects table rows for the selected folder and the nodes whose unflagged pending count
     * changed. All node refreshes come first, then all count updates, and then the new rows are
     * appended to the table in one batch.
     */
    private void addMessages(final MessageData[] messages, final boolean notify) {
        final ArrayList<FolderNode> list = new ArrayList<FolderNode>(2);
        final ArrayList<MessageListItem> list2 = new ArrayList<MessageListItem>();
        for (final MessageData message : messages) {
            final FolderNode[] foldersForMessage = this.getFoldersForMessage(message);
            for (int length2 = foldersForMessage.length, j = 0; j < length2; ++j) {
                final FolderNode node = foldersForMessage[j];
                // Locks the node while it is read and changed, matching clearAttachments, which
                // also locks the node while it changes its items.
                synchronized (node) {
                    // Pending minus flagged-pending before the insert. The same value is compared
                    // after the insert to see whether this node's display must change.
                    final int count = node.getPendingCount() - node.getFlaggedPendingCount();
                    final ArrayList items = node.getItems();
                    if (items == null || !items.contains(message)) {
                        final MessageListItem item = new MessageListItem(message, null);
                        node.addItem(message);
                        if (node == this.getSelectedFolder()) {
                            // While a folder is selected, the row is shown only if it matches the
                            // module's current filter. Otherwise every new row of the selected
                            // node is shown.
                            if (this.isFolderSelected()) {
                                if (this.matchesFilter(ApplicationInterface$ModuleType.MESSENGER, item)) {
                                    list2.add(item);
                                }
                            }
                            else {
                                list2.add(item);
                            }
                        }
                        // Each node is listed once, even when several messages change it.
                        if (count != node.getPendingCount() - node.getFlaggedPendingCount() && !list.contains(node)) {
                            list.add(node);
                        }
                    }
                }
            }
        }
        for (final FolderNode node2 : list) {
            this.refreshNode(node2);
        }
        for (final FolderNode folderNode : list) {
            this.updateFolderCount(folderNode, notify);
        }
        if (list2.size() > 0) {
            this.getMessageModel().getRows().addAll(list2);
            this.messageTable.attachScrollPane(this.bodyScroll, true);
            synchronized (this.getSelectedFolder()) {
                // New rows were appended at the end, so they start at size minus added. For
                // example, 10 existing rows plus 3 new ones fire an insert for rows 10 to 12. The
                // clamp keeps the first row at 0 or more.
                int firstRow = this.getMessageModel().getRows().size() - list2.size();
                if (firstRow < 0) {
                    firstRow = 0;
                }
                this.getMessageModel().fireTableRowsInserted(firstRow, this.getMessageModel().getRows().size() - 1);
            }
            this.updateStatusLabels();
        }
    }
    
    @Override
    public void refreshScreen(final RefreshScreenInterface$RefreshType refreshScreenInterface$RefreshType, final Object o) {
        if (null != refreshScreenInterface$RefreshType) {
            switch (refreshScreenInterface$RefreshType) {
                case UPDATEPREFFOLDERS: {
                    // The session user's own code is passed with action 36 and a zero argument.
                    this.performMessageAction(36, this.session.getUserIDCode(), 0);
                    return;
                }
                case REFRESHCACHE: {
                    this.selectFolder(this.currentFolder, true, false, false);
                    return;
                }
                case REFRESHFILES: {
                    final FileRefreshEvent event = (FileRefreshEvent)o;
                    // File events for other module codes are ignored. No REFRESHFILES event ever
                    // reaches the general refresh at the end.
                    if (event.moduleCode != 100) {
                        return;
                    }
                    if (event.reloadMessage) {
                        if (event.attachment != null) {
                            // Reloads by the attachment's message id and does nothing when the
                            // event has no attachment.
                            this.loadMessagesById(event.attachment.getMessageId(), true);
                        }
                        return;
                    }
                    if (event.attachmentsRemoved) {
                        // A comma-separated list of user codes takes priority over the single user
                        // code. Unparsable entries become 0.
                        if (event.userCodes != null) {
                            for (final String input : StringUtils.split(event.userCodes, ',')) {
                                this.clearAttachments(NumberUtils.parseInt(input, 0));
                            }
                        }
                        else {
                            this.clearAttachments(event.userCode);
                        }
                        return;
                    }
                    // Only the message whose attachments were loaded, and only while it is still
                    // selected, can be flagged as having changed attachments.
                    if (this.attachmentMessage != null && this.attachmentMessage == this.selectedMessage && event.attachment != null) {
                        final MessageAttachment[] fileAttachments = this.selectedMessage.getFileAttachments();
                        if (fileAttachments == null) {
                            return;
                        }
                        final MessageAttachment[] array = fileAttachments;
                        for (final MessageAttachment attachment : array) {
                            if (attachment.getId() == event.attachment.getId()) {
                                this.attachmentsChanged = true;
                                return;
                            }
                        }
                        return;
                    }
                    else {
                        return;
                    }
                }
                default:
                    break;
            }
        }
        this.needsRefresh = true;
        this.screenRefresher.refreshScreen(RefreshScreenInterface$RefreshType.NORMAL, null);
    }
    
    /**
     * Drops the file attachments cached on every loaded message in the given user's folders and
     * reports whether any were dropped. If one was dropped and the selected message belongs to
     * that user with flag bit 0x1000 set, the message is reselected so its view is rebuilt.
     */
    private boolean clearAttachments(final int userCode) {
        if (this.folderNodes == null) {
            return false;
        }
        boolean changed = false;
        for (final FolderNode folderNode : (ArrayList<FolderNode>)this.folderNodes) {
            final ArrayList items = folderNode.getItems();
            if (items != null && folderNode.getData().getUserCode() == userCode) {
                synchronized (folderNode) {
                    for (final MessageData messageData : (ArrayList<MessageData>)items) {
                        if (messageData.getFileAttachments() != null) {
                            messageData.setFileAttachments((MessageAttachment[])null);
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed && this.selectedMessage != null && this.selectedMessage.getFolderUserCode() == userCode && (this.selectedMessage.getMessageFlags() & 0x1000) > 0) {
            this.selectMessage(false, true);
        }
        return changed;
    }
    
    UserInfoData getInboxUser() {
        if (this.inboxUser == null) {
            // The display name joins first and last name from settings with a single space. The
            // other constructor arguments are fixed values.
            this.inboxUser = new UserInfoData(0, this.session.getUserIDCode(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "My_Inbox"), this.userSettings.firstName + ' ' + this.userSettings.lastName, this.userSettings.emailAddress, null, 0, "", 2, 0);
        }
        return this.inboxUser;
    }
    
    /**
     * Loads the user list on first use, with a second null check under folderLock so that two
     * threads racing here load it once.
     */
    private List getUserList() {
        if (this.cachedUserList == null) {
            synchronized (this.folderLock) {
                if (this.cachedUserList == null) {
                    this.loadUserList();
                }
            }
        }
        return this.cachedUserList;
    }
    
    /**
     * Appends six folder records for the given user, all of type INBOX, with localized names and a
     * third argument running from 0 to 5.
     */
    private void addDefaultFolders(final int userCode, final ArrayList list) {
        list.add(new GroupFolderData(0, userCode, 0, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Inbox"), 0, GroupFolderData$RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 1, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Outbox"), 0, GroupFolderData$RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 2, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent_Items"), 0, GroupFolderData$RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 3, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Drafts"), 0, GroupFolderData$RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 4, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Templates"), 0, GroupFolderData$RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 5, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Deleted_Items"), 0, GroupFolderData$RecordType.INBOX));
    }
    
    /**
     * Uses the rules loaded by loadUserList when present. A user with no rule gets a new rule
     * built with access 0 and no extra data. Before loading, it asks the user settings instead.
     */
    FilterRule2 getUserAccess(final int moduleCode, final int userCode) {
        final FilterRule2[] filterRules = this.filterRules;
        if (filterRules == null) {
            return this.userSettings.getAccessEntry(moduleCode, userCode, true);
        }
        for (final FilterRule2 filterRule2 : filterRules) {
            if (filterRule2.userCode == userCode) {
                return filterRule2;
            }
        }
        return new FilterRule2(userCode, 0, null);
    }
    
    /**
     * Returns true when any loaded shared folder entry has the given user code.
     */
    boolean hasFolder(final GroupFolderData$RecordType groupFolderData$RecordType, final int userCode) {
        final GroupFolderData[] folders2 = this.folders2;
        if (folders2 == null) {
            return false;
        }
        for (final GroupFolderData groupFolderData : folders2) {
            if (groupFolderData.getUserCode() == userCode) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rebuilds folders2, filterRules, folders and the cached user list under folderLock, and
     * returns the new user list. When the user is subscribed and online, each access rule is
     * matched to its listed user, which gets an access type and an icon. Users whose access level
     * has a non-zero low nibble also get default folders. The user list is sorted, and the session
     * user's inbox entry is put first.
     */
    ArrayList loadUserList() {
        synchronized (this.folderLock) {
            this.folders2 = this.userSettings.getGroupFolderData(GroupFolderData$RecordType.INBOX, false);
            this.userSettings.getUserColorsAndSettingsData(100);
            final ArrayList<GroupFolderData> list = new ArrayList<GroupFolderData>();
            final ArrayList list2 = new ArrayList();
            this.addDefaultFolders(this.session.getUserIDCode(), list);
            final ImageIcon fullAccessIcon = IconLoader.getIcon("FullAccess");
            final ImageIcon readOnlyIcon = IconLoader.getIcon("ReadOnlyAccess");
            if (this.userSettings.isSubscribedUser("GOLD1", false, null, null) && !this.session.isWorkingOffline()) {
                final UserInfoData[] userInfoData = this.appContext.getMessengerModule().getUserInfoData(MessengerModuleInterface$UserInfoType.UVCLIST);
                this.filterRules = this.userSettings.getAccessEntries(100);
                final FilterRule2[] filterRules = this.filterRules;
                for (int length = filterRules.length, i = 0; i < length; ++i) {
                    final FilterRule2 filterRule2 = filterRules[i];
                    final UserInfoData[] array = userInfoData;
                    for (int length2 = array.length, j = 0; j < length2; ++j) {
                        final UserInfoData userInfoData2 = array[j];
                        if (userInfoData2.getUserCode() == filterRule2.userCode) {
                            userInfoData2.setAccessType(filterRule2.accessLevel);
                            // Only the low four bits choose the icon: 2 gives the full-access icon
                            // and 1 the read-only icon. For example, a level of 0x12 has low bits
                            // 2, so it gets the full-access icon and its default folders.
                            if ((filterRule2.accessLevel & 0xF) == 2) {
                                userInfoData2.setIcon(fullAccessIcon);
                            }
                            else if ((filterRule2.accessLevel & 0xF) == 1) {
                                userInfoData2.setIcon(readOnlyIcon);
                            }
                            list2.add(userInfoData2);
                            if ((filterRule2.accessLevel & 0xF) > 0) {
                                this.addDefaultFolders(filterRule2.userCode, list);
                                // Only the first listed user with a matching code takes the rule.
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            Collections.sort(list2);
            final UserInfoData inboxUser = this.getInboxUser();
            inboxUser.setIcon(fullAccessIcon);
            // Inserted after the sort, so the inbox user is always first whatever its name.
            list2.add(0, inboxUser);
            this.folders = list.toArray(new GroupFolderData[list.size()]);
            final GroupFolderData[] folders2 = this.folders2;
            for (int length3 = folders2.length, k = 0; k < length3; ++k) {
                final GroupFolderData groupFolderData = folders2[k];
                groupFolderData.setIcon(fullAccessIcon);
                // Shared folders default to the full-access icon. Only those with a non-zero
                // permission type and low access bits of 1 switch to read-only.
                if (groupFolderData.getPermissionType() != 0 && (groupFolderData.getUserAccess() & 0xF) == 0x1) {
                    groupFolderData.setIcon(readOnlyIcon);
                }
            }
            return (ArrayList)(this.cachedUserList = list2);
        }
    }
    
    /**
     * Replaces the active user and folder arrays, then sends the comma-joined user codes to the
     * server if they changed. The new codes are stored before the offline check, so a list changed
     * while offline is not sent again later unless it changes once more.
     */
    private void updateActiveUsers(final List list, final List list2, final boolean force) {
        UserInfoData[] activeUsers = this.activeUsers;
        if (activeUsers == null) {
            activeUsers = new UserInfoData[0];
        }
        final StringBuilder sb = new StringBuilder();
        synchronized (this.cacheLock) {
            this.activeUsers = (UserInfoData[])list.toArray(new UserInfoData[list.size()]);
            this.activeFolders = (GroupFolderData[])list2.toArray(new GroupFolderData[list2.size()]);
            for (int i = 0; i < this.activeUsers.length; ++i) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(this.activeUsers[i].getUserCode());
            }
        }
        if (!this.activeUserCodes.equals(sb.toString())) {
            this.activeUserCodes = sb.toString();
            if (this.session.isWorkingOffline()) {
                return;
            }
            final RemoteProcedureInterface remoteProcedure = this.session.getRemoteProcedure("GV_UpdateActiveModuleUsers_470", 2, null);
            remoteProcedure.setShowWarningMessage(false);
            // Module code 100 is sent as a short, followed by the user code list.
            remoteProcedure.setParamValue(0, (short)100);
            remoteProcedure.setParamValue(1, this.activeUserCodes);
            // Executed without waiting for a reply, and closed straight after.
            remoteProcedure.executeSqlNoWait(2);
            remoteProcedure.close();
        }
    }
    
    /**
     * Matches by account code and returns the first index, or -1 when there is no match or no
     * account list.
     */
    public int indexOfAccount(final MessageContent messageContent) {
        if (this.accounts == null) {
            return -1;
        }
        for (int i = 0; i < this.accounts.length; ++i) {
            if (this.accounts[i].code == messageContent.code) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Picks the account to use for a message. That message's own account wins if it belongs to the
     * session user. Next comes a listed account with the message's account code or the same
     * address, ignoring case. Then the default account, and finally the first listed account. A
     * null message goes straight to the default-account search.
     */
    public MessageContent findAccount(final MessageData messageData) {
        if (this.accounts == null || this.accounts.length == 0) {
            return null;
        }
        if (messageData != null) {
            final MessageContent accountForMessage = this.getAccountForMessage(messageData, true);
            if (accountForMessage != null && accountForMessage.userCode == this.session.getUserIDCode()) {
                return accountForMessage;
            }
            final MessageContent[] accounts = this.accounts;
            for (int length = accounts.length, i = 0; i < length; ++i) {
                final MessageContent messageContent = accounts[i];
                if (messageContent.code == messageData.accountCode || (accountForMessage != null && messageContent.getAddress().equalsIgnoreCase(accountForMessage.getAddress()))) {
                    return messageContent;
                }
            }
        }
        final MessageContent[] accounts2 = this.accounts;
        for (int length2 = accounts2.length, j = 0; j < length2; ++j) {
            final MessageContent messageContent2 = accounts2[j];
            if (messageContent2.isDefaultAccount()) {
                return messageContent2;
            }
        }
        return this.accounts[0];
    }
    
    /**
     * With reload set and the session online, it queries the shared-queue accounts and builds one
     * account per row. Rows that fail are logged and skipped. Otherwise it returns the cached copy
     * once loading is done, or an empty array.
     */
    public MessageContent[] loadSharedAccounts(final boolean reload) {
        if (reload && !this.session.isWorkingOffline()) {
            final RemoteProcedureInterface remoteProcedure = this.session.getRemoteProcedure("GV_SelectUserEmailAccountsForSharedQueues_800", 1, null);
            remoteProcedure.setParamValue(0, (short)0);
            remoteProcedure.executeQuery(true);
            final ArrayList<MessageContent> list = new ArrayList<MessageContent>();
            while (remoteProcedure.moveNext()) {
                try {
                    int column = 0;
                    final int accountCode = remoteProcedure.getLong(column++);
                    final int ownerCode = remoteProcedure.getLong(column++);
                    final short accountType = remoteProcedure.getShort(column++);
                    final String accountName = remoteProcedure.getStringNoNull(column++);
                    // The fifth column is read to step past it, and its value is not kept.
                    remoteProcedure.getStringNoNull(column++);
                    final String address = remoteProcedure.getStringNoNull(column++);
                    final MessageContent messageContent = new MessageContent(accountCode, ownerCode, address, accountType, 0);
                    messageContent.name = accountName;
                    list.add(messageContent);
                }
                catch (Throwable throwable) {
                    UVCLogger.logException(throwable, null, false);
                }
            }
            final MessageContent[] result = list.toArray(new MessageContent[list.size()]);
            // The fresh list replaces the cache only when there is none yet, or when the session
            // user is the current user. It is returned either way.
            if (this.attachmentsCopy == null || this.getCurrentUser().getUserCode() == this.session.getUserIDCode()) {
                this.attachmentsCopy = result;
            }
            return result;
        }
        else {
            if (this.loadingLatch.isDone() && this.attachmentsCopy != null) {
                return this.attachmentsCopy;
            }
            return new MessageContent[0];
        }
    }
    
    public MessageContent[] getVisibleAccounts() {
        if (this.loadingLatch.isDone() && this.accounts != null) {
            return this.accounts;
        }
        return new MessageContent[0];
    }
    
    /**
     * Searches the own accounts first and the shared cache only when includeShared is set. If the
     * own list is null it returns null without checking the shared cache.
     */
    public MessageContent findAccountByCode(final int code, final boolean includeShared) {
        if (this.accounts == null) {
            return null;
        }
        final MessageContent[] accounts = this.accounts;
        for (int length = accounts.length, i = 0; i < length; ++i) {
            final MessageContent messageContent = accounts[i];
            if (messageContent.code == code) {
                return messageContent;
            }
        }
        if (includeShared && this.attachmentsCopy != null) {
            final MessageContent[] attachmentsCopy = this.attachmentsCopy;
            for (int length2 = attachmentsCopy.length, j = 0; j < length2; ++j) {
                final MessageContent messageContent2 = attachmentsCopy[j];
                if (messageContent2.code == code) {
                    return messageContent2;
                }
            }
        }
        return null;
    }
    
    public static MessageContent findAccountForFolder(final MessageContent[] accounts, final GroupFolderData groupFolderData) {
        return findAccountByUrl(accounts, groupFolderData.getURL(), groupFolderData.getUserCode());
    }
    
    /**
     * Returns the first account with the given user code that is available and whose address
     * equals the given one, ignoring case. A null account array gives null.
     */
    public static MessageContent findAccountByUrl(final MessageContent[] accounts, final String address, final int userCode) {
        if (accounts == null) {
            return null;
        }
        for (int length = accounts.length, i = 0; i < length; ++i) {
            final MessageContent messageContent = accounts[i];
            if (messageContent.userCode == userCode && messageContent.isAvailable() && messageContent.getAddress().equalsIgnoreCase(address)) {
                return messageContent;
            }
        }
        return null;
    }
    
    /**
     * Returns an empty array until loading is done, so callers never see a list that is still
     * being filled.
     */
    public MessageSignature[] getFolderItems() {
        if (!this.loadingLatch.isDone()) {
            return new MessageSignature[0];
        }
        return this.folderItems;
    }
    
    public MessageFilter[] getFolderRenderers() {
        return this.flaggedSearches;
    }
    
    void putRenderer(final MessageData key, final MessageFilter value) {
        this.folderMessages.put(key, value);
    }
}
