/*
 * Loads a user's e-mail accounts, signatures, sender lists and message filters on pool threads,
 * builds the folder tree from the two folder arrays, and keeps the current folder and a per-folder
 * message cache in step. reloadUserFolders invalidates the query caches, starts loadFolderData and
 * loadUserData side by side, and hands the filter latch to a CategoryLoadTask. refreshFolderTree
 * builds the session user's tree once and reuses it, but builds any other viewed user's tree on
 * every call. Every selection change goes through setSelectedFolder, which decides what
 * messageCache keeps. refreshAccountMessages and the outbox loaders pass message lists to
 * commandDispatcher for background sync.
 */
package app.messenger.ui;

import app.contacts.AccessService;
import app.mail.ops.EmailAccountCache;
import app.mail.ops.MessageResultSet;
import app.mail.ops.MessageSecurityQuery;
import app.chat.prefs.AccountSetupPanel;
import app.messenger.OutboxSender;
import app.messenger.SendRecvSummaryPanel;
import client.session.ClientSession;
import client.theme.EmoticonTheme;
import com.uvc.AppContext;
import com.uvc.BackgroundTask;
import com.uvc.core.ApplicationInterface$ModuleType;
import com.uvc.core.RefreshScreenInterface$RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData$RecordType;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.AppFrame;
import com.uvc.gui.ComponentUtils;
import com.uvc.gui.PopupMenuUtils;
import com.uvc.gui.button.ActionButton;
import com.uvc.gui.button.ButtonStyle;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.gui.util.FramePosition;
import com.uvc.gui.util.ImageSizer;
import com.uvc.gui.util.ImageTinter;
import com.uvc.mail.MessageContent;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.UserPreferenceDataInterface$StoreType;
import com.uvc.services.WindowInterface;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import common.ActionFilter;
import common.FilterType;
import common.MessageFilter;
import common.UserPreferences;
import common.query.ActionQuery;
import common.view.MessageViewHost;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

// Account and folder handling of the MailboxController class: loading account and filter data,
// building and refreshing the folder tree, selecting folders, and refreshing messages for the
// current account. Members used here but declared in other parts of this class:
//   public String getOwnerName()
//   UserInfoData getInboxUser()
//   public MessageContent[] getVisibleAccounts()
//   public MessageContent findAccountByCode(int code, boolean allowShared)
//   FolderNode[] getInboxFolders()
//   private void clearMessageList()
//   private void syncFolder(FolderNode folder)
//   public void saveUserProperties(UserPreferenceDataInterface$StoreType type)
public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost, ModuleItemHandlerInterface, ActionListener, KeyListener, ListSelectionListener {
    private UserInfoData[] activeUser = new UserInfoData[0];
    /**
     * Folder rows for the first pass of buildFolderTree; only rows of the user being built become
     * nodes, and for the session user the rows with folder code 0 fill the fixed folder fields.
     */
    private GroupFolderData[] folders;
    /**
     * Folder rows for the second pass of buildFolderTree; rows with folder code 0 are skipped, and
     * the rest are either nested by parent code or grouped under one node per account URL.
     */
    private GroupFolderData[] folders2;
    /**
     * Every FolderNode built by buildFolderTree, for all users; clearUserFolders replaces it with
     * a pruned list, and refreshFolderTree recreates it when null.
     */
    ArrayList folderNodes;
    /**
     * Root of the session user's tree; refreshFolderTree builds it only while this is null, so
     * clearUserFolders(0) nulling it forces a rebuild.
     */
    private FolderTreeNode currentMessage;
    /**
     * Root currently shown in folderTree: the same object as currentMessage for the session user,
     * otherwise a fresh root made on each refresh.
     */
    private FolderTreeNode currentMessage2;
    /**
     * Node to preselect in the session user's tree, as returned by buildFolderTree, and possibly
     * null.
     */
    private FolderTreeNode activeMessage;
    /**
     * Parent node of the search folders; it is created only while the session user's tree is being
     * built.
     */
    private FolderTreeNode nextMessage;
    /**
     * Account-URL nodes of the most recently built tree, which restoreExpandedNodes uses; building
     * another user's tree overwrites it.
     */
    private FolderTreeNode[] messageArray = new FolderTreeNode[0];
    /**
     * The session user's account-URL nodes, copied back into messageArray whenever
     * refreshFolderTree shows that user's tree again.
     */
    private FolderTreeNode[] savedUserNodes = new FolderTreeNode[0];
    /**
     * The session user's accounts, set by loadUserData; while it is null, findAccountForMessage
     * returns null.
     */
    MessageContent[] accounts;
    /**
     * Accounts that loadUserData loaded for a user code other than the session user's.
     */
    private MessageContent[] attachmentsCopy;
    private MessageSignature[] folderItems = new MessageSignature[0];
    /**
     * Filters of type FILTER; lastMessageDate is the newest lastDate among them.
     */
    private MessageFilter[] columnDefs = new MessageFilter[0];
    MessageFilter[] flaggedSearches = new MessageFilter[0];
    /**
     * Stays null until loadFolderData has run, and also when there are no FILTER filters.
     */
    private Date lastMessageDate = null;
    /**
     * Search-folder filters; each active one becomes a node under nextMessage in the session
     * user's tree.
     */
    MessageFilter[] messageRowsCopy = new MessageFilter[0];
    private boolean initialState = true;
    /**
     * Trimmed names of source rows with type 0, rebuilt by loadUserData while holding this set's
     * own lock.
     */
    private final HashSet blockedAddresses = new HashSet<>();
    UserPreferences userSettings;
    ClientSession session;
    UserInfoData currentUser;
    boolean needsRefresh = true;
    private EmoticonTheme accountService;
    EmailSyncManager commandDispatcher;
    private MessageUpdateBatcher filterDialog = null;
    private BackgroundDownloadTask dialogHolder;
    AppContext appContext;
    MessageActionComponents searchPanel;
    UserSelectPanel screenRefresher;
    MessageData selectedMessage;
    private MessageListItem selectedItem;
    AccessService clientContext;
    /**
     * Tracks the open message windows that findWindowForMessage searches.
     */
    FramePosition newMessageFramePos = new FramePosition("NewMessageFramePos", false);
    public boolean expandAll = false;
    /**
     * When this is true and there is more than one inbox folder, buildFolderTree gives
     * draftsFolder its own node over rootFolder's data.
     */
    public boolean mergeFolders = true;
    /**
     * Changed only through setSelectedFolder, so that previousFolder and messageCache stay
     * consistent with it.
     */
    FolderNode currentFolder;
    public FolderNode inboxFolder;
    public FolderNode previousFolder;
    /**
     * The session user's type-0, code-0 folder; refreshFolderTree dereferences it without a null
     * check.
     */
    public FolderNode rootFolder;
    public FolderNode draftsFolder;
    public FolderNode outboxFolder;
    public FolderNode archiveView;
    private FolderNode starredView;
    private FolderNode junkFolder;
    public FolderNode archiveFolder;
    /**
     * Message lists keyed by FolderNode; every access synchronizes on the map itself because the
     * pool threads and the UI both touch it.
     */
    private final ArrayMap messageCache = new ArrayMap();
    PreferenceProperties preferences;
    private FolderTree folderTree;
    CategoryList folderCacheManager;
    FolderButtonPanel folderListener;
    private AppFrame dialog;
    FolderNode contextFolder = null;
    private boolean autoRefresh = true;
    /**
     * Shared latch returned by loadUserData; each call resets it, and it is signalled once
     * accounts (and, for the session user, signatures) are stored.
     */
    final BackgroundTask loadingLatch = new BackgroundTask();
    JPanel containerPanel;

    /**
     * Both flags are set before refreshScreen runs, so anything the refresh reads already sees a
     * pending full refresh.
     */
    public void reconnectNotify() {
        this.needsRefresh = true;
        this.initialState = true;
        OutboxSender.clearUploadedIds();
        this.folderCacheManager.reset();
        this.screenRefresher.refreshScreen(RefreshScreenInterface$RefreshType.RECONNECTNOTIFY, null);
        this.commandDispatcher.reset();
    }

    public ApplicationInterface$ModuleType getModuleType() {
        return ApplicationInterface$ModuleType.MESSENGER;
    }

    /**
     * The dialog is created lazily once and then reused; refreshAccountMessages shows it as the
     * progress window.
     */
    public AppFrame getParentFrame() {
        if (this.dialog == null) {
            this.dialog = SendRecvSummaryPanel.createDialog(ComponentUtils.getFrameForComponent(this));
        }
        return this.dialog;
    }

    /**
     * The index travels inside the action command: index 2 gives "EditAccountAction2", and this
     * controller receives the event as its listener.
     */
    public Component createEditAccountItem(int index) {
        ActionButton editButton = new ActionButton(ButtonStyle.STANDARD, 16);
        editButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Edit_Account"));
        editButton.setActionCommand("EditAccountAction" + index);
        editButton.addActionListener(this);
        return editButton;
    }

    /**
     * Opens the preference dialog with a single AccountSetupPanel, which starts in startMode and
     * gets this controller as a collaborator.
     */
    public void showPreferencePanel(Frame frame, int startMode) {
        PluggablePanelInterface[] panels = new PluggablePanelInterface[1];
        AccountSetupPanel setupPanel = new AccountSetupPanel(getOwnerName(), this.appContext.getLocalUser(), null, this.appContext, this);
        setupPanel.setStartMode(startMode);
        panels[0] = setupPanel;
        this.appContext.showPreferenceDialog(frame, panels, null);
    }

    /**
     * In sheet mode the confirmed text is loaded into detailPanel as body HTML; in window mode
     * this method does not apply the text.
     */
    public void showInputDialog(Frame frame, String title, String text, boolean asSheet, MessageDetailPanel detailPanel) {
        TextViewDialog textDialog = new TextViewDialog(frame, false, title, text, asSheet);
        PopupMenuUtils.positionWindow(textDialog, true, true);
        if (asSheet) {
            textDialog.showAsSheet(this.appContext.getDesktopExtensions().getGlassPaneParent(this), () -> {
                // The sheet callback runs on close and copies the text only when the dialog was
                // confirmed.
                if (textDialog.isConfirmed()) {
                    detailPanel.loadBodyHtml(textDialog.textArea.getText());
                }
            }, false);
        } else {
            textDialog.setVisible(true);
        }
    }

    /**
     * Stops early only when the session is disconnected and has no connection details; otherwise
     * each enabled visible account starts a background sync.
     */
    private void refreshAccountMessages(boolean showProgress) {
        if ((this.session.isDisconnected()) && (this.session.getConnectionInfo().getDetails(true) == null)) {
            return;
        }
        MessageContent[] visibleAccounts = getVisibleAccounts();
        // The progress frame appears whenever at least one account is visible, even if every
        // account is disabled and nothing is synced.
        if ((showProgress) && (visibleAccounts.length > 0)) {
            getParentFrame().setVisible(true);
        }
        for (MessageContent account : visibleAccounts) {
            if (!account.isEnabled()) {
                continue;
            }
            this.commandDispatcher.startBackgroundSync(account, null, showProgress, false);
            // The timestamp is taken when the sync is started, not when it finishes.
            account.lastRefreshed = Calendar.getInstance().getTime();
        }
        // Also syncs the current IMAP folder directly, unless it is the session user's own IMAP
        // inbox; for example, another user's IMAP inbox qualifies because its user code differs.
        if ((showProgress) && (this.currentFolder != null) &&
                (this.currentFolder.getData().isIMAPFolder()) && ((!this.currentFolder.getData().isIMAPInboxFolder()) || (this.currentFolder.getData().getUserCode() != this.session.getUserIDCode()))) {
            syncFolder(this.currentFolder);
        }
    }

    /**
     * A null item list means the outbox has not been loaded yet, so the folder is selected to load
     * it and nothing is synced on this call.
     */
    void loadOutboxMessages(boolean showProgress) {
        if (this.outboxFolder == null) {
            return;
        }
        ArrayList items = this.outboxFolder.getItems();
        if (items == null) {
            selectFolder(this.outboxFolder, false, false, false);
            return;
        }
        // The items are copied while holding the folder's lock, so the dispatcher works on a
        // snapshot that later changes to the folder's list cannot affect.
        ArrayList itemsCopy = new ArrayList<>();
        synchronized (this.outboxFolder) {
            itemsCopy.addAll(items);
        }
        this.commandDispatcher.startSyncTask(itemsCopy, showProgress);
    }

    /**
     * Assumes outboxFolder is set; it syncs only the outbox messages whose DB code equals dbCode,
     * and the list it hands over may be empty.
     */
    private void loadMessagesById(int dbCode, boolean showProgress) {
        ArrayList items = this.outboxFolder.getItems();
        if (items == null) {
            selectFolder(this.outboxFolder, false, false, false);
            return;
        }
        ArrayList matching = new ArrayList<>(1);
        synchronized (this.outboxFolder) {
            for (MessageData message : (ArrayList<MessageData>) items) {
                if (message.getDBCode() == dbCode) {
                    matching.add(message);
                }
            }
        }
        this.commandDispatcher.startSyncTask(matching, showProgress);
    }

    /**
     * Returns null when the message has no account link or no accounts are loaded yet.
     */
    public MessageContent findAccountForMessage(MessageData message, boolean allowShared) {
        MessageContent account = null;
        if ((message.hasAccountLink()) && (this.accounts != null)) {
            account = findAccountByCode(message.accountCode, allowShared);
            // For a message in another user's folder, an unmatched account code yields a new
            // placeholder account on every call, with an empty name and a sync date at the epoch.
            if ((account == null) && (allowShared) && (message.getFolderUserCode() != this.session.getUserIDCode())) {
                UVCLogger.log(UVCLogger.DEFAULT_LEVEL, "Returning shared email account for message: " + message.getDBCode());
                account = new MessageContent(message.accountCode, message.getFolderUserCode(), "", 1, 0);
                account.lastSyncDate = new Date(0L);
            }
        }
        return account;
    }

    /**
     * Uses the default label when the account is null; otherwise the account picks its label, and
     * the flag passed to it is false on shared computers.
     */
    public String getAccountLabel(MessageContent account) {
        String label = this.userSettings.defaultLabel;
        if (account != null) {
            label = account.labelFor(this.userSettings.defaultLabel, !this.userSettings.isSharedComputer());
        }
        return label;
    }

    /**
     * Syncs the single message with progress shown.
     */
    public void loadMessage(MessageData message) {
        ArrayList messages = new ArrayList<>(1);
        messages.add(message);
        this.commandDispatcher.startSyncTask(messages, true);
    }

    /**
     * Compares by identity with the fixed folder fields, except the IMAP inbox test, which matches
     * the IMAP inbox of any user.
     */
    private boolean isSpecialFolder(FolderNode folder) {
        return (folder == this.rootFolder) || (folder == this.draftsFolder) || (folder.getData().isIMAPInboxFolder()) || (folder == this.starredView) || (folder == this.junkFolder);
    }

    /**
     * Messages are cached only for the current folder or a special folder, which keeps
     * messageCache small; lists for any other folder are dropped.
     */
    public void putFolderMessages(FolderNode folder, ArrayList messages) {
        if ((folder == this.currentFolder) || (isSpecialFolder(folder))) {
            synchronized (this.messageCache) {
                this.messageCache.put(folder, messages);
            }
        }
    }

    /**
     * The old current folder is evicted before it is replaced; reselecting the same non-special
     * folder evicts its entry and then puts it back.
     */
    private void setSelectedFolder(FolderNode folder) {
        if ((this.currentFolder != null) && (!isSpecialFolder(this.currentFolder))) {
            synchronized (this.messageCache) {
                this.messageCache.remove(this.currentFolder);
            }
        }
        // previousFolder changes only on a real change, so reselecting a folder keeps the earlier
        // folder as the previous one.
        if (this.currentFolder != folder) {
            this.previousFolder = this.currentFolder;
        }
        this.currentFolder = folder;
        if ((folder != null) && (folder.getItems() != null)) {
            putFolderMessages(folder, folder.getItems());
        }
    }

    public Date getLastMessageDate() {
        return this.lastMessageDate;
    }

    /**
     * A DB code of 0 never matches a window; otherwise this returns the first window whose detail
     * panel accepts the message in buildMessage.
     */
    final WindowInterface findWindowForMessage(MessageData message) {
        if (message.getDBCode() == 0) {
            return null;
        }
        for (WindowInterface window : (List<WindowInterface>) (List) this.newMessageFramePos.getWindows()) {
            MessageDetailPanel detailPanel = (MessageDetailPanel) window.getDetailPanel();
            if (detailPanel.buildMessage(message, true)) {
                return window;
            }
        }
        return null;
    }

    /**
     * With user code 0 the whole cache and the session tree root are dropped, and folderNodes
     * becomes empty; with any other code, only that user's nodes and cache entries are removed.
     */
    private void clearUserFolders(int userCode) {
        if (this.folderNodes == null) {
            return;
        }
        ArrayList remaining = new ArrayList<>();
        if (userCode == 0) {
            synchronized (this.messageCache) {
                this.messageCache.clear();
            }
            this.currentMessage = null;
        } else {
            remaining.addAll(this.folderNodes);
            Iterator iterator = remaining.iterator();
            while (iterator.hasNext()) {
                FolderNode folder = (FolderNode) iterator.next();
                if (folder.getData().getUserCode() != userCode) {
                    continue;
                }
                // Clearing the items makes any later selection of this node reload it.
                folder.setItems(null);
                iterator.remove();
            }
            synchronized (this.messageCache) {
                Iterator cacheIterator = this.messageCache.keySet().iterator();
                while (cacheIterator.hasNext()) {
                    if (((FolderNode) cacheIterator.next()).getData().getUserCode() != userCode) {
                        continue;
                    }
                    cacheIterator.remove();
                }
            }
        }
        // folderNodes is replaced with a new list rather than edited in place.
        this.folderNodes = remaining;
    }

    /**
     * Two pool tasks run: one reads filter actions, and the other reads filters and then attaches
     * actions to them. The returned latch is signalled only after the actions are attached.
     */
    private BackgroundTask loadFolderData() {
        BackgroundTask actionsLoaded = new BackgroundTask();
        BackgroundTask filtersLoaded = new BackgroundTask();
        ArrayList<ActionFilter> actions = new ArrayList<>();
        this.appContext.getThreadPool().invokeInBackground(() -> {
            ResultSetInterface resultSet = new ActionQuery(2, this.session.getUserIDCode(), 100, this.appContext).execute();
            if (resultSet != null) {
                while (resultSet.moveNext()) {
                    try {
                        // Column order matters: action code, filter code, action type and value;
                        // column 4 is read and discarded.
                        int actionCode = resultSet.getLong(0);
                        int filterCode = resultSet.getLong(1);
                        short actionType = resultSet.getShort(2);
                        String actionValue = resultSet.getStringNoNull(3);
                        resultSet.getShort(4);
                        // Rows with action code 0 are skipped, and a row that throws is logged
                        // while the loop goes on to the next row.
                        if (actionCode == 0) {
                            continue;
                        }
                        actions.add(new ActionFilter(actionCode, filterCode, actionType, actionValue));
                    } catch (Throwable e) {
                        UVCLogger.logError(e, "SelectUserMessageFilterActions: " + e, false);
                    }
                }
                resultSet.close();
            }
            actionsLoaded.signal();
        });
        this.appContext.getThreadPool().invokeInBackground(() -> {
            this.columnDefs = this.userSettings.getFilters(FilterType.FILTER);
            this.flaggedSearches = this.userSettings.getFilters(FilterType.FLAGGED_SEARCH);
            this.messageRowsCopy = this.userSettings.getFilters(FilterType.SEARCH_FOLDER);
            Date latestDate = null;
            for (MessageFilter filter : this.columnDefs) {
                // Keeps the newest lastDate; for example, filters dated t1 and then t2 with t1
                // before t2 leave t2.
                if ((latestDate == null) || (latestDate.before(filter.lastDate))) {
                    latestDate = filter.lastDate;
                }
            }
            this.lastMessageDate = latestDate;
            // Waits up to 45000 ms for the action task before the actions list is read.
            actionsLoaded.await(45000);
            for (MessageFilter filter : this.columnDefs) {
                filter.matchedActions = new ArrayList<>();
                for (ActionFilter action : actions) {
                    // Actions attach by filter code to both FILTER filters and flagged searches;
                    // search-folder filters get none.
                    if (action.filterCode == filter.code) {
                        filter.matchedActions.add(action);
                    }
                }
            }
            for (MessageFilter filter : this.flaggedSearches) {
                filter.matchedActions = new ArrayList<>();
                for (ActionFilter action : actions) {
                    if (action.filterCode == filter.code) {
                        filter.matchedActions.add(action);
                    }
                }
            }
            filtersLoaded.signal();
        });
        return filtersLoaded;
    }

    /**
     * Saves properties to the local store first, while the current tree still exists, then
     * discards all folders and asks for a normal screen refresh.
     */
    public void reloadFolders() {
        saveUserProperties(UserPreferenceDataInterface$StoreType.LOCALSTORE);
        clearUserFolders(0);
        this.selectedMessage = null;
        this.contextFolder = null;
        this.screenRefresher.refreshScreen(RefreshScreenInterface$RefreshType.NORMAL, null);
    }

    /**
     * Resets and reuses loadingLatch, so a caller waiting on an earlier load waits on this one
     * too.
     */
    final BackgroundTask loadUserData(int userCode) {
        this.loadingLatch.setLoading(false);
        this.appContext.getThreadPool().invokeInBackground(() -> {
            ArrayList loadedAccounts = new ArrayList<>();
            ResultSetInterface accountResults = new EmailAccountCache(0, 0, 0, userCode, 0, this.appContext).execute();
            if (accountResults != null) {
                while (accountResults.moveNext()) {
                    MessageContent account = new MessageContent();
                    if (account.loadFromResultSet(accountResults)) {
                        loadedAccounts.add(account);
                    }
                }
                accountResults.close();
            }
            // For any other user, only the accounts are stored, in attachmentsCopy, and the latch
            // is signalled without signatures or sender lists.
            if (userCode != this.session.getUserIDCode()) {
                this.attachmentsCopy = (MessageContent[]) loadedAccounts.toArray(new MessageContent[loadedAccounts.size()]);
                this.loadingLatch.signal();
                return;
            }
            this.accounts = (MessageContent[]) loadedAccounts.toArray(new MessageContent[loadedAccounts.size()]);
            ArrayList signatures = new ArrayList<>();
            // Signatures are looked up with the global pool's user code, while the sender list
            // below uses the session user's code.
            ResultSetInterface signatureResults = new MessageSecurityQuery(0, this.appContext.getGlobalPool().getUserIDCode(), this.appContext).execute();
            if (signatureResults != null) {
                while (signatureResults.moveNext()) {
                    MessageSignature signature = MessageSignature.fromResultSet(signatureResults);
                    if (signature != null) {
                        signatures.add(signature);
                    }
                }
                signatureResults.close();
            }
            this.folderItems = (MessageSignature[]) signatures.toArray(new MessageSignature[signatures.size()]);
            // Signalled before blockedAddresses is rebuilt, so waiters may go on while that set is
            // still being filled.
            this.loadingLatch.signal();
            synchronized (this.blockedAddresses) {
                this.blockedAddresses.clear();
                ResultSetInterface sourceResults = new MessageSecurityQuery(1, this.session.getUserIDCode(), this.appContext).execute();
                if (sourceResults != null) {
                    while (sourceResults.moveNext()) {
                        TrustedSource source = TrustedSource.fromResultSet(sourceResults);
                        // Only rows with a non-empty name and type 0 are kept, and names are
                        // trimmed so variants with spaces collapse into one entry.
                        if ((source == null) || (source.name == null) || (source.name.length() == 0) || (source.type != 0)) {
                            continue;
                        }
                        String address = source.name.trim();
                        if (!this.blockedAddresses.contains(address)) {
                            this.blockedAddresses.add(address);
                        }
                    }
                    sourceResults.close();
                }
            }
        });
        return this.loadingLatch;
    }

    /**
     * Starts a full reload for the session user and returns the latch that CategoryLoadTask
     * signals; the message list refresh runs alone and nothing here waits for it.
     */
    private BackgroundTask reloadUserFolders() {
        this.selectedMessage = null;
        this.contextFolder = null;
        // The cursor and the hidden container are left for the code that waits on the returned
        // latch to restore.
        setCursor(Cursor.getPredefinedCursor(3));
        this.containerPanel.setVisible(false);
        // Marking the message, account and security caches dirty comes before the loaders start,
        // so the loaders query fresh data.
        MessageResultSet.markMessagesDirty(this.session, 0);
        EmailAccountCache.markEmailAccountsDirty(this.session, 0);
        MessageSecurityQuery.invalidateCache(this.session, 0);
        BackgroundTask filtersLoaded = loadFolderData();
        loadUserData(this.session.getUserIDCode());
        BackgroundTask foldersLoaded = new BackgroundTask();
        this.appContext.getThreadPool().invokeInBackground(() -> MessageResultSet.refreshMessageList(this.session.getUserIDCode(), this.appContext, false));
        this.appContext.getThreadPool().invokeInBackground(new CategoryLoadTask(this, filtersLoaded, foldersLoaded));
        return foldersLoaded;
    }

    /**
     * Runs after the folder arrays are loaded; it builds or reuses a tree, restores the expanded
     * nodes, rebuilds the folder buttons and selects a node.
     */
    final void refreshFolderTree() {
        if (this.folderNodes == null) {
            this.folderNodes = new ArrayList<>();
        }
        UserColorsAndSettingsData[] folderColors = this.userSettings.getUserColorsAndSettingsData(100);
        UserColorsAndSettingsData[] customFolderColors = this.userSettings.getUserColorsAndSettingsData(101);
        if (this.currentMessage == null) {
            this.currentMessage = new FolderTreeNode("Users");
            this.activeMessage = buildFolderTree(getInboxUser(), this.currentMessage, folderColors, customFolderColors);
        }
        FolderTreeNode selectedNode;
        // The session user's tree and its account nodes are reused, while another user's tree is
        // rebuilt from the arrays on every call.
        if (this.currentUser.getUserCode() == this.session.getUserIDCode()) {
            this.currentMessage2 = this.currentMessage;
            selectedNode = this.activeMessage;
            this.messageArray = this.savedUserNodes;
        } else {
            this.currentMessage2 = new FolderTreeNode("Users");
            selectedNode = buildFolderTree(this.currentUser, this.currentMessage2, folderColors, customFolderColors);
        }
        this.folderTree.setRootNode(this.currentMessage2);
        this.folderTree.restoreExpandedNodes(this.preferences, this.currentUser.getUserCode(), this.currentMessage2, this.nextMessage, this.messageArray);
        this.folderListener.rebuildButtons(this.folderNodes, this.currentUser);
        FolderTreeNode firstNode = null;
        if (this.currentMessage2.getChildCount() > 0) {
            firstNode = (FolderTreeNode) this.currentMessage2.getFirstChild();
        }
        // Falls back to the first child of the root when no saved selection matched.
        if (selectedNode == null) {
            selectedNode = firstNode;
        }
        // The root folder's messages are loaded when they are still unloaded and it is not the
        // node being selected anyway.
        if ((selectedNode != this.rootFolder) && (this.rootFolder.getItems() == null)) {
            selectFolder(this.rootFolder, false, false, false);
        }
        if (selectedNode != null) {
            this.folderTree.selectNode(selectedNode);
        } else {
            // With an empty tree the selection is cleared through setSelectedFolder, which keeps
            // previousFolder and the cache consistent.
            setSelectedFolder(null);
            clearMessageList();
        }
        if (FolderPickerDialog.instance != null) {
            FolderPickerDialog.instance.reloadTree();
        }
    }

    /**
     * Builds the tree in two passes over folders and folders2 and returns the node matching the
     * saved selection key, or null.
     */
    private FolderTreeNode buildFolderTree(UserInfoData user, FolderTreeNode rootNode, UserColorsAndSettingsData[] folderColors, UserColorsAndSettingsData[] customFolderColors) {
        HashMap accountNodes = new HashMap<>(10);
        FolderNode lastSelected = null;
        String lastSelectedKey = this.preferences.getProperty(null, "MessageFolderLastSelectedNode-" + user.getUserCode());
        int lastType = 0;
        int lastFolderCode = 0;
        if (lastSelectedKey != null) {
            try {
                // The saved key has the form type_code; for example, "2_0" gives type 2 and code
                // 0, while "2" sets type 2 and then throws on the missing part, leaving code 0.
                String[] keyParts = StringUtils.split(lastSelectedKey, '_');
                lastType = NumberUtils.parseInt(keyParts[0], 0);
                lastFolderCode = NumberUtils.parseInt(keyParts[1], 0);
            } catch (Exception e) {
                // a malformed key leaves no folder preselected
            }
        }
        // A fresh inboxFolder is created on every build, replacing the old one; it is not added to
        // the tree here.
        this.inboxFolder = new FolderNode(new GroupFolderData(0, user.getUserCode(), 15, "", 0, GroupFolderData$RecordType.INBOX));
        for (GroupFolderData folderData : this.folders) {
            if (folderData.getUserCode() != user.getUserCode()) {
                continue;
            }
            folderData.setIcon(FolderNode.getIcon(getClass(), folderData.getType(), false));
            FolderNode folderNode = new FolderNode(folderData);
            applyUserColors(folderNode, folderColors);
            // The preference key joins user code, type and folder code, and the value defaults to
            // 0.
            folderNode.sortOrder = this.preferences.getIntProperty(null, "MessageFolderLastSelected" + folderData.getUserCode() + "-" + folderData.getType() + "-" + folderData.getFolderCode(), 0);
            if ((lastType == folderData.getType()) && (lastFolderCode == folderData.getFolderCode())) {
                lastSelected = folderNode;
            }
            // Only the session user's code-0 folders fill the fixed fields; a type missing from
            // the rows leaves the field's earlier value in place.
            if (folderData.getUserCode() == this.session.getUserIDCode()) {
                if ((folderData.getType() == 0) && (folderData.getFolderCode() == 0)) {
                    // Type 0 becomes both draftsFolder and rootFolder, which are one node until
                    // the merge step at the end may split them.
                    this.draftsFolder = folderNode;
                    this.rootFolder = folderNode;
                } else if ((folderData.getType() == 1) && (folderData.getFolderCode() == 0)) {
                    this.outboxFolder = folderNode;
                } else if ((folderData.getType() == 2) && (folderData.getFolderCode() == 0)) {
                    this.archiveView = folderNode;
                    folderNode.sortOrder = 0;
                } else if ((folderData.getType() == 3) && (folderData.getFolderCode() == 0)) {
                    this.starredView = folderNode;
                } else if ((folderData.getType() == 4) && (folderData.getFolderCode() == 0)) {
                    this.junkFolder = folderNode;
                } else if ((folderData.getType() == 5) && (folderData.getFolderCode() == 0)) {
                    this.archiveFolder = folderNode;
                    folderNode.sortOrder = 0;
                }
            }
            this.folderNodes.add(folderNode);
            rootNode.add(folderNode);
        }
        if (user.getUserCode() == this.session.getUserIDCode()) {
            this.nextMessage = new FolderTreeNode(LocaleUtils.getString("Resources/LocaleInfo", "Search_Folders"), PopupMenuUtils.useLargeIcons() ? new ImageIcon(getClass().getResource("/Icons/SearchFolder24.png")) : new ImageIcon(getClass().getResource("/Icons/SearchFolder20.png")), null, null);
            rootNode.add(this.nextMessage);
            for (MessageFilter searchFilter : this.messageRowsCopy) {
                if (!searchFilter.isActive()) {
                    continue;
                }
                // Search nodes use type 1000, so a saved key "1000_n" restores the search folder
                // whose filter code is n.
                FolderNode searchNode = new FolderNode(new GroupFolderData(0, user.getUserCode(), 1000, searchFilter.toString(), 0, GroupFolderData$RecordType.INBOX));
                searchNode.folderKeys = searchFilter;
                this.nextMessage.add(searchNode);
                if ((lastType == 1000) && (lastFolderCode == searchFilter.code)) {
                    lastSelected = searchNode;
                }
            }
        }
        ArrayList childFolders = new ArrayList<>();
        ArrayList imapRoots = new ArrayList<>();
        FolderTreeNode primaryRoot = null;
        for (GroupFolderData folderData : this.folders2) {
            if ((folderData.getFolderCode() == 0) || (folderData.getUserCode() != user.getUserCode())) {
                continue;
            }
            ImageIcon folderIcon = FolderNode.getIcon(getClass(), -1, false);
            folderData.applyColorSettingsToFolder(customFolderColors);
            if (folderData.getColor() != null) {
                // A custom color tints the generic folder icon at strength 0.85; a folder without
                // a color gets the default icon.
                ImageTinter tinter = new ImageTinter(folderData.getColor(), 0.85F);
                BufferedImage tintedImage = tinter.filter(ImageSizer.fit(folderIcon), null);
                folderData.setIcon(new ImageIcon(tintedImage));
            } else {
                folderData.setIcon(FolderNode.defaultIcon);
            }
            FolderNode folderNode = new FolderNode(folderData);
            applyUserColors(folderNode, folderColors);
            folderNode.sortOrder = this.preferences.getIntProperty(null, "MessageFolderLastSelected" + folderData.getUserCode() + "-" + folderData.getType() + "-" + folderData.getFolderCode(), 0);
            if ((lastType == folderData.getType()) && (lastFolderCode == folderData.getFolderCode())) {
                lastSelected = folderNode;
            }
            this.folderNodes.add(folderNode);
            MessageContent account = null;
            if (folderData.isIMAPFolder()) {
                account = findAccountForFolder(getVisibleAccounts(), folderData);
                int iconType = -1;
                // IMAP icon overrides: icon 0 for an inbox, 2 when the path equals the account's
                // archive path and 5 when it equals its junk path, compared without case.
                if (folderData.isIMAPInboxFolder()) {
                    iconType = 0;
                } else if (account != null) {
                    // itemIndex gets the account id only for non-inbox IMAP folders whose account
                    // was found.
                    folderNode.itemIndex = account.id;
                    if ((account.archivePath != null) && (account.archivePath.length() > 0) && (account.archivePath.equalsIgnoreCase(folderData.getRelativePath()))) {
                        iconType = 2;
                    } else if ((account.junkPath != null) && (account.junkPath.length() > 0) && (account.junkPath.equalsIgnoreCase(folderData.getRelativePath()))) {
                        iconType = 5;
                    }
                }
                if (iconType != -1) {
                    folderNode.getData().setIcon(FolderNode.getIcon(getClass(), iconType, false));
                    folderNode.setIcon(FolderNode.getIcon(getClass(), iconType, false));
                }
            }
            if (folderData.getParentCode() == 0) {
                // Account nodes are keyed by user code and URL, for example "7-host" for user 7,
                // so folders on the same URL share one node.
                if (folderData.isIMAPFolder()) {
                    // top-level IMAP folders are grouped under one node per account URL
                    FolderTreeNode accountNode = (FolderTreeNode) accountNodes.get(folderData.getUserCode() + "-" + folderData.getURL());
                    if (accountNode == null) {
                        accountNode = new FolderTreeNode(folderData.getURL(), FolderNode.getIcon(getClass(), 100, false), null, null);
                        accountNodes.put(folderData.getUserCode() + "-" + folderData.getURL(), accountNode);
                        imapRoots.add(accountNode);
                        // An account node counts as primary only if the folder that created it
                        // resolved to a primary account; later folders under that URL are not
                        // checked.
                        if ((primaryRoot == null) && (account != null) && (account.isPrimary())) {
                            primaryRoot = accountNode;
                        }
                    }
                    accountNode.add(folderNode);
                } else {
                    rootNode.add(folderNode);
                }
            } else {
                // Folders that have a parent are placed only after this loop, once every node of
                // the pass is in folderNodes.
                childFolders.add(folderNode);
            }
        }
        for (FolderNode childFolder : (ArrayList<FolderNode>) childFolders) {
            applyFolderToTree(childFolder, this.folderNodes, rootNode);
        }
        // The local folders are sorted first, so account nodes always follow them, with the
        // primary account node first and the others in the order they were first seen.
        FolderTreeNode.sortChildren(rootNode);
        if (primaryRoot != null) {
            rootNode.add(primaryRoot);
        }
        for (FolderTreeNode accountNode : (ArrayList<FolderTreeNode>) imapRoots) {
            FolderTreeNode.sortChildren(accountNode);
            if (accountNode != primaryRoot) {
                rootNode.add(accountNode);
            }
        }
        // This array is filled from the HashMap's values, so its order is not the tree order.
        this.messageArray = (FolderTreeNode[]) accountNodes.values().toArray(new FolderTreeNode[accountNodes.size()]);
        if (user.getUserCode() == this.session.getUserIDCode()) {
            this.savedUserNodes = this.messageArray;
            // With several inbox folders and merging on, draftsFolder becomes a separate node
            // wrapping rootFolder's data, while rootFolder stays the node in the tree.
            if ((getInboxFolders().length > 1) && (this.mergeFolders)) {
                this.draftsFolder = new FolderNode(this.rootFolder.getData());
            }
        }
        return lastSelected;
    }

}
