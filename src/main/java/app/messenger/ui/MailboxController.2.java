/*
 * Controls the mailbox screen. It builds and swaps the message list table model and header, tracks
 * the selected folder and message, queues message updates, and saves layout and selection to user
 * preferences. initialize must run first, because it loads userSettings and preferences, which the
 * other methods read. It then applies the list style and creates the message store, download task
 * and default search filters. Incoming messages are saved, passed through showMessage into the
 * update queue held in filterDialog, and filed into a folder. Recipient lookups are cached in two
 * synchronized sets, and pending totals are pushed to clientContext only when they change.
 */
package app.messenger.ui;

import app.contacts.AccessService;
import app.mail.ops.MessageResultSet;
import app.mail.ops.MessageSecurityQuery;
import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.base.BaseItem;
import com.uvc.core.ApplicationInterface.PluggablePanelType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.services.WindowInterface;
import com.uvc.ui.BoxPanel;
import com.uvc.ui.ComponentUtils;
import com.uvc.ui.HistoryTableHeader;
import com.uvc.ui.MultiLineTableHeader;
import com.uvc.ui.PersistentSplitPane;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.tree.FolderTreeNode;
import com.uvc.ui.window.FramePosition;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;
import common.ActionFilter;
import common.FilterRule;
import common.FilterType;
import common.MessageFilter;
import common.ReadingPane;
import common.UserPreferences;
import common.mail.MessageAttachment;
import common.mail.MessageViewHost;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionListener;

public final class MailboxController extends AbstractPanelPluggableModule
        implements MessageViewHost, ModuleItemHandlerInterface,
        ActionListener, KeyListener, ListSelectionListener {

    private GroupFolderData[] folders2;
    ArrayList folderNodes;
    private FolderTreeNode currentMessage;
    private FolderTreeNode activeMessage;
    private FolderTreeNode nextMessage;
    /**
     * Starts as an empty array rather than null, so saveExpandedNodes always receives an array.
     */
    private FolderTreeNode[] messageArray = new FolderTreeNode[0];
    private FolderTreeNode[] savedUserNodes = new FolderTreeNode[0];
    BaseItem[] baseItems;

    private int selectedIndex;

    private MessageSignature[] folderItems = new MessageSignature[0];

    MessageFilter[] flaggedSearches = new MessageFilter[0];

    private Date lastMessageDate = null;

    CategoryData[] categories = new CategoryData[0];

    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");

    /**
     * Cache of recipient strings that getRecentRecipients fills once. It is guarded by
     * synchronizing on the set itself, together with initialState.
     */
    private final HashSet<String> expandedIds = new HashSet<>();
    /**
     * Stays true until the first getRecentRecipients call loads the cache, and is changed only
     * under the expandedIds lock.
     */
    private boolean initialState = true;

    /**
     * Holds addresses already queued for a background saveTrustedSource call. Every access in this
     * class synchronizes on the set.
     */
    private final HashSet<String> blockedAddresses = new HashSet<>();

    MessageBodyRenderer contentController;
    MessageTableModel2 messageModel;
    UserPreferences userSettings;

    ClientSession session;
    UserInfoData currentUser;

    /**
     * Makes setCurrentUser do a full folder reload on its next call. setCurrentUser clears it
     * before calling reloadUserFolders.
     */
    boolean needsRefresh = true;
    EmailSyncManager commandDispatcher;

    /**
     * Update queue that both perform methods hand work to. It starts null, so it must be assigned
     * before either of them runs.
     */
    private MessageUpdateBatcher filterDialog = null;

    private BackgroundDownloadTask dialogHolder;

    AppContext appContext;
    MessageActionComponents searchPanel;
    UserSelectPanel screenRefresher;

    MessageData selectedMessage;
    AccessService clientContext;

    private boolean layoutReady = false;

    /**
     * Property for storing the frame position/size of the new message window
     */
    FramePosition newMessageFramePos = new FramePosition("NewMessageFramePos", false);

    public boolean expandAll = false;

    public boolean searchInSubfolders = false;
    public boolean mergeFolders = true;
    FolderNode currentFolder;
    public FolderNode inboxFolder;
    public FolderNode previousFolder;
    public FolderNode rootFolder;
    public FolderNode outboxFolder;
    private FolderNode starredView;
    private FolderNode junkFolder;
    private Properties settings;
    private boolean darkTheme;
    MessageListTable messageTable;
    HistoryTableHeader columnHeader;
    PreferenceProperties preferences;
    private FolderTree folderTree;
    FolderCacheManager folderCacheManager;
    FolderShortcutBar folderListener;

    /**
     * Holds the list style last passed to setListStyle, including 0 for the width-based choice.
     */
    int defaultFolderCode = 0;
    private MessageFilter defaultShortcut;
    private MessageFilter[] searchViewArray;
    AbstractButton headersButton;
    AbstractButton plainTextButton;
    AbstractButton showPlainButton;

    /**
     * Flavor for dragging objects by reference within one JVM, using Java's local object-reference
     * MIME type.
     */
    static final DataFlavor dragNodeFlavor = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
    private DateFormat dateFormat2 = LocaleUtils.getDateFormat();
    /**
     * Preference key of the column layout now loaded. updateColumns compares against it to skip a
     * rebuild when the sent/inbox layout has not changed.
     */
    private String columnsPrefKey = "NewInboxColumns";
    private BoxPanel dragPanel = null;
    private PluggablePanelInterface[] extraPanels = null;
    /**
     * The last totals sent to clientContext by updateUnreadCounts, kept so an unchanged total is
     * not sent again.
     */
    private int pendingCount = 0;
    private int failCount = 0;
    private int retryCount = 0;
    /**
     * Lets the first root-folder count change fire event 11 at most once.
     */
    private boolean autoRefresh = true;
    String searchText = "";
    UserMessageSearch messageStore;
    /**
     * Database codes of the messages that showMessage received as new.
     */
    private final HashSet newMessageCodes = new HashSet<>();
    JPanel mainPanel;
    private JSplitPane mainSplit;
    private JPanel tablePanel;
    private JPanel bodyPanel;
    JScrollPane bodyScroll;
    private JSplitPane contentSplit;
    JPanel containerPanel;

    /**
     * Rebuilds the table with a MessageTableModel2 and a single-line header, choosing the
     * sent-items or inbox column layout for the node. When autoFormat is false, it does nothing
     * while a MessageTableModel is installed or when the layout key is unchanged. setListStyle
     * passes true to force a rebuild. When preserveFormat is true, the old header is not saved and
     * the header and grid lines are not re-mounted.
     */
    private void updateColumns(FolderNode node, boolean preserveFormat, boolean autoFormat) {
        if (!autoFormat && (messageTable.getModel() instanceof MessageTableModel)) {
            return;
        }
        // The sent layout applies when the node's type is neither 0 nor 5, its folder code is 0
        // and it has no folderKeys, or when isSentFolder accepts it. Every other case uses the
        // inbox layout.
        boolean sentView = false;
        String newColumns = "NewSentItemsColumns";
        if (node != null && node.getData().getType() != 0 && node.getData().getType() != 5
                && node.getData().getFolderCode() == 0 && node.folderKeys == null || isSentFolder(node)) {
            sentView = true;
        } else {
            newColumns = "NewInboxColumns";
        }

        if (!autoFormat && columnsPrefKey.equals(newColumns)) {
            return;
        }

        // Saves the outgoing header's settings under the old key before columnsPrefKey is replaced
        // below.
        if (!preserveFormat && !autoFormat && columnHeader != null) {
            columnHeader.saveSettings();
        }
        columnsPrefKey = newColumns;
        // Row keys survive the model swap only on a forced rebuild. A change of layout starts with
        // an empty key list.
        List keys = new ArrayList(0);
        if (messageModel != null && autoFormat) {
            keys = messageModel.getKeys();
        }
        messageModel = new MessageTableModel2(messageTable, this, appContext);
        messageModel.setTable(messageTable);
        messageModel.setKeys(keys);
        // The sent layout hides columns 2, 3 and 12, shows column 4, and retitles column 6 from
        // the messenger locale bundle.
        if (sentView) {
            messageModel.columns[2].visible = false;
            messageModel.columns[3].visible = false;
            messageModel.columns[4].visible = true;
            messageModel.columns[12].visible = false;
            messageModel.columns[6].setLocalizedTitle("Resources/Messenger/LocaleInfo", "Date");
        }
        messageTable.setModel(messageModel);
        columnHeader = new HistoryTableHeader(messageModel.columns);
        messageTable.setTableHeader(columnHeader);
        // Settings come from the remote store under the current key, so the inbox and sent layouts
        // are stored separately.
        columnHeader.loadSettings(userSettings.getUserProperties(StoreType.REMOTESTORE), columnsPrefKey);
        // With no saved sort column (-1), sorting falls back to column 6, with false as the second
        // argument.
        if (columnHeader.getSortColumn() == -1) {
            columnHeader.setSortColumn(6, false);
        }

        // Only a non-preserving call re-mounts the header in the scroll pane and applies grid
        // lines. Vertical lines show for gridLineStyle 1 or 3.
        if (!preserveFormat) {
            this.bodyScroll.setColumnHeaderView(messageTable.getTableHeader());
            messageTable.setShowVerticalLines(userSettings.gridLineStyle == 1 || userSettings.gridLineStyle == 3);
            columnHeader.updateUI();
        }
    }

    /**
     * Switches between the single-line layout (style 2, built by updateColumns) and the multi-line
     * MessageTableModel layout (style 1). The selection listener is detached for the whole swap,
     * so replacing models does not call valueChanged here. It is reattached after the try block
     * even when the rebuild throws, since any Throwable is only logged.
     */
    private void setListStyle(int listStyle, boolean preserveFormat) {
        defaultFolderCode = listStyle;
        messageTable.getSelectionModel().removeListSelectionListener(this);
        try {
            if (!preserveFormat && columnHeader != null) {
                columnHeader.saveSettings();
            }
            // 0 picks the style from the available width
            if (listStyle == 0) {
                // Example: a 700-pixel-wide scroll pane gives style 2 and a 650-pixel one gives
                // style 1, because the test is strictly greater than 650.
                listStyle = this.bodyScroll.getWidth() > 650 ? 2 : 1;
            }
            if (listStyle == 2) {
                this.updateColumns(this.currentFolder, preserveFormat, true);
            } else {
                // Keeps the current row keys so the new multi-line model shows the same rows.
                List keys = new ArrayList(0);
                if (this.messageModel != null) {
                    keys = this.messageModel.getKeys();
                }
                this.messageModel = new MessageTableModel(this.messageTable, this, this.appContext);
                this.messageModel.setTable(this.messageTable);
                this.messageModel.setKeys(keys);
                this.messageTable.setModel(this.messageModel);
                // The multi-line header receives the model's second column set and its main
                // columns, with 2 as the third argument, and loads from its own preference key.
                this.columnHeader = new MultiLineTableHeader(((MessageTableModel) this.messageModel).columns2, this.messageModel.columns, 2);
                this.messageTable.setTableHeader(this.columnHeader);
                this.columnHeader.setToolTipText(null);
                this.columnHeader.loadSettings(this.userSettings.getUserProperties(StoreType.REMOTESTORE), "NewInboxMultiLineColumns");
                if (this.columnHeader.getSortColumn() == -1) {
                    this.columnHeader.setSortColumn(6, false);
                }
                // Swing resize mode 2 resizes the columns after the one being dragged.
                this.messageTable.setAutoResizeMode(2);
                if (!preserveFormat) {
                    this.bodyScroll.setColumnHeaderView(this.messageTable.getTableHeader());
                    this.messageTable.setShowColumnLines(this.userSettings.gridLineStyle == 1 || this.userSettings.gridLineStyle == 3);
                    this.columnHeader.updateUI();
                }
            }
            // Both branches end with the header attached to the scroll pane and Swing selection
            // mode 2, which allows multiple intervals.
            this.columnHeader.attachTo(this.bodyScroll);
            this.messageTable.setSelectionMode(2);
            // After a visible rebuild, scrolls to the row whose item holds the selected message,
            // matched by identity. The loop keeps scanning after a match.
            if (!preserveFormat && this.selectedMessage != null) {
                int i = 0;
                for (MessageListItem item : (List<MessageListItem>) this.messageModel.getItems()) {
                    if (item.message == this.selectedMessage) {
                        this.scrollToRow(i);
                    }
                    ++i;
                }
            }
        } catch (Throwable e) {
            UVCLogger.log(e, null, true);
        }
        this.messageTable.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Must run before the other methods, because it sets userSettings and preferences, which
     * nearly everything else reads. Divider positions are restored first, then handlers are
     * registered. The list style is applied with preserveFormat true, and the message store,
     * download task and default filters are built before the first refreshScreen.
     */
    public void initialize() {
        this.userSettings = (UserPreferences) this.appContext.getUserPreferenceData();
        this.preferences = this.userSettings.getUserProperties(StoreType.LOCALSTORE);
        ((PersistentSplitPane) this.contentSplit).setDefaultDividerLocation(230);
        ((PersistentSplitPane) this.contentSplit).loadDividerLocation(this.preferences, "InboxFolderSplitPane", false);
        ((PersistentSplitPane) this.mainSplit).loadDividerLocation(this.preferences, "InboxCategorySplitPane", true);
        // Example: a screen 768 pixels high gets a default divider of 180, and one 1080 pixels
        // high gets 300.
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        int n2 = 300;
        if (screenHeight <= 800) {
            n2 = 180;
        }
        this.getTree().setDefaultDividerLocation(n2);
        // The last argument restores whether the detail pane was shown. A missing
        // InboxDetailSplitPaneShown value defaults to 1 and counts as shown.
        this.getTree().restoreDividerLocation(this.preferences, "InboxSplitPane", false, this.preferences.getInt(null, "InboxDetailSplitPaneShown", 1) == 1);
        this.currentUser = this.getInboxUser();
        this.newMessageFramePos.load(this.preferences);
        this.screenRefresher.setUserCode(this.session.getUserIDCode());
        this.appContext.addModuleItemHandler(this, 100);
        this.userSettings.registerHandler(this);
        this.userSettings.registerViewHost(this);
        this.dateFormat2 = LocaleUtils.getDateFormat();
        this.setListStyle(this.preferences.getInt(null, "MessageListViewStyle", 0), true);
        this.applyFont(this.userSettings.listFontSize);
        this.updateTableStyle();
        // MessageViewTextType 0, which is also the default, selects plainTextButton. Any other
        // value selects showPlainButton.
        if (this.preferences.getInt(null, "MessageViewTextType", 0) == 0) {
            this.plainTextButton.setSelected(true);
        } else {
            this.showPlainButton.setSelected(true);
        }
        this.headersButton.setSelected(this.preferences.getInt(null, "MessageViewTextHeaders", 0) == 1);
        // Both panels start hidden.
        this.containerPanel.setVisible(false);
        this.mainPanel.setVisible(false);
        this.commandDispatcher.initialize();
        this.messageStore = new UserMessageSearch(this.appContext, this.clientContext, this.userSettings.getStorageMode(), true);
        this.initPluggablePanels();
        this.dialogHolder = new BackgroundDownloadTask(this);
        this.initDefaultFolders();
        this.screenRefresher.refreshScreen(RefreshType.NORMAL, null);
    }

    /**
     * Stacks the MESSAGEDETAIL pluggable panels vertically in a BoxPanel placed at the table
     * panel's "After" position. When no panels are available, dragPanel stays null and nothing is
     * added.
     */
    private void initPluggablePanels() {
        extraPanels = appContext.getPluggablePanels(PluggablePanelType.MESSAGEDETAIL);
        if (extraPanels == null || extraPanels.length == 0) {
            return;
        }
        dragPanel = new BoxPanel();
        dragPanel.setLayout(new BoxLayout(dragPanel, BoxLayout.Y_AXIS));
        this.tablePanel.add(dragPanel, "After");
        for (PluggablePanelInterface ppi : extraPanels) {
            dragPanel.add(ppi.getPanel());
        }
    }

    /**
     * Builds two standard filters. The first matches the signed-in user's code and the second the
     * delegate's code. The second is created with false and no rules, and it is filled and enabled
     * only when delegateUserCode is nonzero.
     */
    private void initDefaultFolders() {

        searchViewArray = new MessageFilter[2];
        searchViewArray[0] = new MessageFilter(0, "", FilterType.STANDARD, null, 0, 0, true);
        searchViewArray[0].conditions.add(new FilterRule(0, 0, 9, null, 0, ""));
        searchViewArray[0].conditions.add(new FilterRule(0, 0, 1, null, 6, Integer.toString(session.getUserIDCode())));
        searchViewArray[0].actions.add(new ActionFilter(0, 0, 10, ""));
        searchViewArray[1] = new MessageFilter(0, "", FilterType.STANDARD, null, 0, 0, false);
        if (this.userSettings.delegateUserCode != 0) {
            searchViewArray[1].enabled = true;
            searchViewArray[1].conditions.add(new FilterRule(0, 0, 9, null, 0, ""));
            searchViewArray[1].conditions.add(new FilterRule(0, 0, 1, null, 6, Integer.toString(userSettings.delegateUserCode)));
            searchViewArray[1].actions.add(new ActionFilter(0, 0, 10, ""));
        }
    }

    /**
     * Switches the mailbox to another user. It first saves local preferences. When a refresh is
     * pending or the outgoing user is not the signed-in one, it clears that user's folders,
     * passing 0 on a pending refresh. For a different user not already selected, or when a refresh
     * is pending, selectedIndex takes that user code. Data then loads directly if a refresh is
     * pending; otherwise a background RefreshTask loads it and the method returns early.
     */
    public void setCurrentUser(UserInfoData user) {
        if (this.folderNodes != null && this.currentUser != null) {
            this.saveUserProperties(StoreType.LOCALSTORE);
        }
        if (this.folderNodes != null && this.currentUser != null && (this.needsRefresh || this.currentUser.getUserCode() != this.session.getUserIDCode())) {
            this.clearUserFolders(this.needsRefresh ? 0 : this.currentUser.getUserCode());
        }
        this.currentUser = user;
        this.expandAll = false;
        if (this.currentUser.getUserCode() != this.session.getUserIDCode()) {
            if (this.selectedIndex != this.currentUser.getUserCode() || this.needsRefresh) {
                this.selectedIndex = this.currentUser.getUserCode();
                if (this.needsRefresh) {
                    this.loadUserData(this.currentUser.getUserCode());
                } else {
                    this.session.invokeInBackground(new RefreshTask(this));
                    return;
                }
            }
        }
        // The pending refresh is consumed here. The flag is cleared before reloadUserFolders, so
        // the next call only refreshes the tree.
        if (this.needsRefresh) {
            this.needsRefresh = false;
            this.reloadUserFolders();
        } else {
            this.refreshFolderTree();
        }
    }

    /**
     * Stores a messenger message as a local message addressed to its destination user, then shows
     * it and files it. Returns false, showing nothing, when the save fails.
     */
    public boolean saveIncomingMessage(MessengerMessageInterface incoming, String encodedMessage, String encryptionKey) {
        int userCode = incoming.getDestUserIDCode();
        MessageRecipientData recipient = new MessageRecipientData(0, this.clientContext.getUserInfoDataFromCode(userCode, null));
        MessageData message = new MessageData(incoming.getSubject(), null, incoming.getCmd(), incoming.getMessageFlags(), incoming.getPriority(), null, encodedMessage, null, new MessageRecipientData[]{recipient}, incoming.getStatus());
        message.setEncryptionKey(encryptionKey);
        message.storageFlags = 2048;
        // Clears the low nine flag bits (mask 0x1ff) and adds 0x400 when a key came with the
        // message. For example, 0x203 becomes 0x200, or 0x600 with a key.
        int flags = message.getMessageFlags() & ~0x1ff;
        if (encryptionKey != null) {
            flags |= 0x400;
        }
        message.setMessageFlags(flags);
        // Read before save runs, so it reflects the code the message arrived with. A code of 0
        // counts as new.
        boolean isNew = message.getDBCode() == 0;
        if (message.save(this.session, null, true, false, this.userSettings.getStorageMode())) {
            // After a successful save, reapplies the incoming flags with the 2 bit cleared.
            message.applyFlags(this.session, this.userSettings, incoming.getMessageFlags() & ~2);
            // Status 1 is passed only for a new unread message; otherwise 0 is passed.
            this.showMessage(message, isNew, isNew && message.isUnread() ? 1 : 0, false);
            this.addMessageToFolder(message, (FolderNode) null, false, true);
            return true;
        }
        return false;
    }

    /**
     * Opens a compose window prefilled with the given sender, recipients, subject, body and
     * attachments. A null subject or body becomes an empty string before MessageData is built.
     */
    public WindowInterface openMessageWindow(String from, List to, String subject, String body, List attachments, boolean flag) {
        WindowInterface window = this.createMessageWindow(to, false, false);
        if (subject == null) {
            subject = "";
        }
        if (body == null) {
            body = "";
        }
        MessageData message = new MessageData(subject, null, 0, 0, 1, null, body, null, null, 0);
        if (attachments != null) {
            // The attachments list must hold only MessageAttachment objects, or toArray throws
            // ArrayStoreException.
            message.setAttachments((MessageAttachment[]) attachments.toArray(new MessageAttachment[attachments.size()]));
        }
        ((MessageDetailPanel) window.getDetailPanel()).loadMessage(message, false, false, null, from, false);
        return window;
    }

    /**
     * Creates the detail panel and the window that hosts it. A reply uses the constructor without
     * recipients; otherwise a null list becomes an empty one. When checkAttachments is true, the
     * method builds a NewMessageDialog itself instead of using the app's detail window. That
     * dialog is made standalone unless the app is tabbed with native frames, and it requests
     * attention rather than being shown.
     */
    WindowInterface createMessageWindow(List to, boolean reply, boolean checkAttachments) {
        MessageDetailPanel detailPanel;
        if (reply) {
            detailPanel = new MessageDetailPanel(this.userSettings, this, this.appContext);
        } else {
            if (to == null) {
                to = new ArrayList();
            }
            detailPanel = new MessageDetailPanel(this.userSettings, this, to, this.appContext);
        }
        Object window;
        if (!checkAttachments) {
            window = this.appContext.showWindowDetailPanel(ComponentUtils.getFrameForComponent(this), detailPanel, this.newMessageFramePos);
        } else {
            window = new NewMessageDialog(ComponentUtils.getFrameForComponent(this), detailPanel, this.newMessageFramePos, checkAttachments, this.appContext);
            ((NewMessageDialog) window).initComponents();
        }
        detailPanel.applyChatBackground(settings, darkTheme);
        // Any NewMessageDialog gets the frame style when the app is tabbed and uses native frames.
        // A dialog not created through checkAttachments is made visible directly.
        if (window instanceof NewMessageDialog) {
            if (checkAttachments) {
                ((NewMessageDialog) window).setStandalone(!this.appContext.isTabbedApplication() || !SystemUtils.usesNativeFrames());
                ((NewMessageDialog) window).requestAttention();
            } else {
                ((NewMessageDialog) window).setVisible(true);
            }
            if (this.appContext.isTabbedApplication() && SystemUtils.usesNativeFrames()) {
                PopupMenuUtils.applyFrameStyle((JFrame) window, true);
            }
        }
        return (WindowInterface) window;
    }

    UserInfoData getCurrentUser() {
        return currentUser;
    }

    GroupFolderData[] getFolders() {
        return folders2;
    }

    public ArrayList getFolderNodes() {
        return folderNodes;
    }

    public FolderNode getSelectedFolder() {
        return currentFolder;
    }

    public MessageTableModel2 getMessageModel() {
        return messageModel;
    }

    /**
     * Queues one background saveTrustedSource call per address. While the address stays in
     * blockedAddresses, repeat calls do nothing. The add happens under the lock before the task is
     * queued, so two callers cannot both queue the same address.
     */
    void scheduleRecipientSync(String address) {
        synchronized (blockedAddresses) {
            if (!blockedAddresses.contains(address)) {
                blockedAddresses.add(address);
                appContext.getThreadPool().invokeInBackground(() -> {
                    MessageSecurityQuery.saveTrustedSource(new TrustedSource(0, 0, 0, 0, address, 0), appContext);
                });
            }
        }
    }

    /**
     * Reports whether scheduleRecipientSync has already taken this address, reading under the same
     * lock.
     */
    boolean isRecipientPending(String address) {
        boolean pending;
        synchronized (blockedAddresses) {
            pending = blockedAddresses.contains(address);
        }
        return pending;
    }

    /**
     * Loads recipient strings from a MessageResultSet on the first call only, and later calls
     * return a copy of the cached set. The whole method holds the expandedIds lock, so concurrent
     * first calls load only once.
     */
    String[] getRecentRecipients() {
        synchronized (expandedIds) {
            if (!initialState) {
                return expandedIds.toArray(new String[expandedIds.size()]);
            }
            // initialState is turned off before loading. If caching is disabled or the load finds
            // nothing, later calls return the empty cache instead of trying again.
            expandedIds.clear();
            initialState = false;
            if (!this.session.isLocalCachingEnabled()) {
                return new String[0];
            }
            ResultSetInterface rs = new MessageResultSet(6, 0, this.session.getUserIDCode(), null, this.appContext).loadResultSet();
            if (rs != null) {
                while (rs.moveNext()) {
                    try {
                        String id = rs.getString(0);
                        // Null or empty values are skipped and the rest are trimmed, so two values
                        // that differ only in surrounding spaces collapse into one entry.
                        if (id != null && id.length() != 0) {
                            id = id.trim();
                            if (!expandedIds.contains(id)) {
                                expandedIds.add(id);
                            }
                        }
                    } catch (Throwable t) {
                        UVCLogger.log(t, "SelectSentItemsRecipients: " + t, false);
                    }
                }
                rs.close();
            }
            return expandedIds.toArray(new String[expandedIds.size()]);
        }
    }

    /**
     * With exactly one row selected, returns selectedMessage instead of reading the model.
     * Otherwise each selected view row is mapped through messageAt, and no selection gives an
     * empty array.
     */
    MessageData[] getSelectedMessages() {
        if (this.messageTable.getSelectedRowCount() == 1) {
            return new MessageData[]{selectedMessage};
        }
        int[] selected = this.messageTable.getSelectedRows();
        if (selected.length == 0) {
            return new MessageData[0];
        }
        MessageData[] messages = new MessageData[selected.length];
        for (int i = 0; i < selected.length; ++i) {
            messages[i] = this.messageModel.messageAt(selected[i]);
        }
        return messages;
    }

    /**
     * Passes visible to the reading pane's setCollapsed and shows the search bar only when visible
     * is false. searchVisible is read before any clearing. When visible is false, the search is
     * cleared and the folder is always reselected. When visible is true, the folder is reselected
     * only if search text existed beforehand.
     */
    void setPreviewVisible(boolean visible) {
        ((ReadingPane) this.bodyPanel).setCollapsed(visible, true);
        this.searchPanel.searchBar.setVisible(!visible);
        this.screenRefresher.validate();
        boolean searchVisible = this.searchText.length() > 0;
        if (!visible) {
            this.searchPanel.searchField.clear();
            this.applySearchFilter("", false);
        }
        if (visible && !searchVisible) {
            return;
        }
        // Folders carrying folderKeys are marked changed before being reselected.
        if (this.currentFolder != null && this.currentFolder.folderKeys != null) {
            this.markChanged();
        }
        this.selectFolder(currentFolder, true, false, false);
    }

    /**
     * Stores the filter text. Folders change only when refresh is true and expandAll is set. Then
     * empty text while on the inbox returns to previousFolder, and non-empty text on another
     * folder jumps to the inbox and clears the tree selection. setPreviewVisible passes refresh
     * false, so there the method only stores the text.
     */
    private void applySearchFilter(String filterText, boolean refresh) {
        this.searchText = filterText;
        if (refresh && this.expandAll) {
            if (this.searchText.length() == 0 && this.currentFolder == this.inboxFolder) {
                this.setSelectedFolder(this.previousFolder);
                this.folderTree.selectNode(this.currentFolder);
                // expandAll is set again after the folder change.
                this.expandAll = true;
            } else if (this.searchText.length() > 0 && this.currentFolder != this.inboxFolder) {
                this.setSelectedFolder(this.inboxFolder);
                this.folderTree.setSelectionPath(null);
                this.folderListener.selectLastButton();
            }
        }
    }

    /**
     * Sums pending and flagged-pending counts over the signed-in user's folders and pushes the
     * totals to clientContext only when one of them changed. Sent, outbox, starred, junk and
     * deleted folders are left out, as are a fixed set of relative paths and, when mergeFolders is
     * on, IMAP inbox folders. Returns at once for another user's node or a null folder list.
     */
    private void updateUnreadCounts(FolderNode node, boolean updateServer) {
        if (node.getData().getUserCode() != this.session.getUserIDCode() || this.folderNodes == null) {
            return;
        }
        int pending = 0;
        int failed = 0;
        for (FolderNode f : (List<FolderNode>) this.folderNodes) {
            if (f.getData().getUserCode() != this.session.getUserIDCode()) continue;
            String path = f.getData().getRelativePath();
            if (this.isSentFolder(f) || f == this.outboxFolder || f == this.starredView || f == this.junkFolder || this.isDeletedFolder(f) || "[Gmail]/All Mail".equals(path) || "[Gmail]/Spam".equalsIgnoreCase(path) || "[Gmail]/Trash".equalsIgnoreCase(path) || "Junk E-mail".equalsIgnoreCase(path) || "Trash".equalsIgnoreCase(path) || "Deleted Items".equalsIgnoreCase(path)
                    || f.getData().isIMAPInboxFolder() && this.mergeFolders) continue;
            pending += f.getPendingCount();
            failed += f.getFlaggedPendingCount();
        }
        // The retry total comes from the node only when it is the root folder; otherwise the
        // stored value is kept.
        int retries = this.retryCount;
        if (node == this.rootFolder) {
            retries = node.getRootCount();
        }
        if (this.pendingCount != pending || this.failCount != failed || this.retryCount != retries) {
            // The first argument is pending minus flagged. For example, 5 pending with 2 flagged
            // sends 3 first and 2 last.
            this.clientContext.updatePendingRequests(pending - failed, retries, failed);
            // Event 10 fires only when the pending total went down.
            if (this.pendingCount > pending) {
                this.appContext.fireEvent(10);
            }
            this.pendingCount = pending;
            this.failCount = failed;
            this.retryCount = retries;
            // On the first change seen at the root, autoRefresh turns off, and event 11 fires if
            // any unflagged pending requests remain.
            if (this.autoRefresh && node == this.rootFolder) {
                this.autoRefresh = false;
                if (pending - failed > 0) {
                    this.appContext.fireEvent(11);
                }
            }
        }
    }

    /**
     * LOCALSTORE saves the selection, per-folder sort positions, expanded tree nodes and divider
     * positions to local preferences. Any other store type saves only the column header. Does
     * nothing before initialize has run or before folders are loaded.
     */
    public void saveUserProperties(StoreType storeType) {
        if (this.preferences == null || this.folderNodes == null) {
            return;
        }
        if (storeType == StoreType.LOCALSTORE) {
            if (this.currentFolder != null) {
                if (this.selectedMessage != null) {
                    // The selected message's DB code becomes the folder's sortOrder, which the
                    // loop below writes for each folder.
                    this.currentFolder.setSortOrder(this.selectedMessage.getDBCode());
                }
                // The last selected folder is saved per user as the type plus either
                // folderKeys.code or the folder code. For example, type 1 with code 7 gives "1_7".
                if (this.currentFolder.folderKeys != null) {
                    this.preferences.setString(null, "MessageFolderLastSelectedNode-" + this.currentFolder.getData().getUserCode(), this.currentFolder.getData().getType() + "_" + this.currentFolder.folderKeys.code);
                } else {
                    this.preferences.setString(null, "MessageFolderLastSelectedNode-" + this.currentFolder.getData().getUserCode(), this.currentFolder.getData().getType() + "_" + this.currentFolder.getData().getFolderCode());
                }
                // activeMessage is updated only for folders of the signed-in user.
                if (this.currentFolder.getData().getUserCode() == this.session.getUserIDCode()) {
                    this.activeMessage = this.currentFolder;
                }
            }
            this.folderCacheManager.saveSelection(this.preferences);
            for (FolderNode node : (List<FolderNode>) this.folderNodes) {
                this.preferences.setInt(null, "MessageFolderLastSelected" + node.getData().getUserCode() + "-" + node.getData().getType() + "-" + node.getData().getFolderCode(), node.sortOrder);
            }
            this.folderTree.saveExpandedNodes(this.preferences, this.currentUser.getUserCode(), this.nextMessage, this.messageArray);
            ((PersistentSplitPane) this.contentSplit).saveDividerLocation();
            ((PersistentSplitPane) this.mainSplit).saveDividerLocation();
            this.getTree().saveDividerLocation();
            this.preferences.setInt(null, "InboxDetailSplitPaneShown", this.getTree().isDetailShown() ? 1 : 0);
        } else {
            this.columnHeader.saveSettings();
        }
    }

    /**
     * Queues an action without messages. status fills the third queueUpdate argument, param fills
     * both the fourth and fifth, and the rest are 0.
     */
    public void performMessageAction(int action, int status, int param) {
        this.filterDialog.queueUpdate(action, null, status, param, param, 0, 0, 0);
    }

    public void performMessageActionOnMessages(int action, MessageData[] selectedMessages, int userCode, int destUserCode, int newStatus, int oldStatus, int flags, int newMessageFlags) {
        this.filterDialog.queueUpdate(action, selectedMessages, userCode, destUserCode, newStatus, oldStatus, flags, newMessageFlags);
    }

    /**
     * A new message triggers a user-settings notice and has its DB code recorded; an existing one
     * is only marked changed. Either way an update of type 1 is queued with the folder code as
     * both destination and new status, status as the old status, and a last value of 0 for new or
     * 2 otherwise. When saveToServer is true, the folder user's delayed send date is also updated.
     */
    void showMessage(MessageData message, boolean newMessage, int status, boolean saveToServer) {
        if (newMessage) {
            this.userSettings.notifyMessageChange(1, message.getFolderUserCode(), false);
            this.newMessageCodes.add(message.getDBCode());
        } else {
            this.markChanged();
        }
        this.performMessageActionOnMessages(1, new MessageData[]{message}, message.getFolderUserCode(), message.getFolderCode(), message.getFolderCode(), status, 0, newMessage ? 0 : 2);
        if (saveToServer) {
            MessageResultSet.updateDelayedSendDate(this.session, message.getFolderUserCode());
        }
    }

    /**
     * Sends the same change notice as showMessage, but with true as its last argument.
     */
    void updateMessageFlags(MessageData message) {
        this.userSettings.notifyMessageChange(1, message.getFolderUserCode(), true);
    }

    /**
     * Searches getUserList in order for the user code and returns null when none matches.
     */
    final UserInfoData getUserInfoByCode(int userCode) {
        for (UserInfoData user : (List<UserInfoData>) this.getUserList()) {
            if (user.getUserCode() != userCode) continue;
            return user;
        }
        return null;
    }

}
