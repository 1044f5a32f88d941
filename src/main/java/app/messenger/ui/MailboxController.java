/*
 * Builds the mail module's Swing view and keeps it in step with user preferences and the theme:
 * folder tree, folder buttons, category list, message table, From/To/Cc/Bcc header fields, body
 * pane, attachment bar, search pane and toolbar. The constructor has to run first. It calls
 * initComponents to create the panels, then builds the tree, table, renderer and helper objects on
 * those panels, and registers this controller as the action, key and list-selection listener, so
 * user events come back into this class. updatePreferences reads userSettings and setupTheme
 * stores settings, and getRowBackground needs both to have been supplied. cleanup removes the
 * listeners, cancels scheduled work, closes the open message windows, drops cached message state
 * and sets initialState back to true.
 */
package app.messenger.ui;

import shared.PanelSetLayout;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.HistoryTableHeader;
import com.uvc.gui.PrintableEditor;
import com.uvc.ui.ColumnHeaderPanel;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggableModuleInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.WindowInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.SystemUtils;
import a.AutoScrollPane;
import filters.MessageFilter;
import a.SearchCardPanel;
import common.UserPreferences;
import shared.view.MessageViewHost;
import com.uvc.AppContext;
import com.uvc.mail.MessageContent;
import com.uvc.ui.AppDialog;
import com.uvc.h.BorderedScrollPane;
import com.uvc.widgets.ButtonStripWrapper;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.SplitPanel;
import com.uvc.ui.ToolbarAction;
import com.uvc.ui.WarningLabel;
import com.uvc.ui.ActionButton;
import com.uvc.widgets.controls.ButtonStyle;
import com.uvc.ui.SearchField;
import com.uvc.h.f.VerticalPanel;
import com.uvc.gui.tree.FolderTreeNode;
import com.uvc.ui.support.FramePosition;
import client.session.ClientSession;
import app.messenger.SendRecvSummaryPanel;
import app.chat.prefs.VacationResponderPanel;
import app.contacts.AccessService;
import app.mail.ops.MessageResultSet;
import app.mail.ops.MessageSecurityQuery;
import com.uvc.base.BaseItem;
import com.uvc.core.ApplicationInterface.PluggablePanelType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.ui.BoxPanel;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.MultiLineTableHeader;
import com.uvc.ui.PersistentSplitPane;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.UVCLogger;
import model.ActionFilter;
import model.FilterRule;
import common.FilterType;
import common.ReadingPane;
import core.attachments.MessageAttachment;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.MessengerModuleInterface.UserInfoType;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.CompletionLatch;
import com.uvc.ui.icons.IconLoader;
import client.theme.EmoticonTheme;
import base.FileRefreshEvent;
import base.AccessEntry;
import app.mail.ops.EmailAccountCache;
import app.chat.prefs.AccountSetupPanel;
import app.messenger.OutboxSender;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.ui.images.ImageSizer;
import com.uvc.gui.util.ImageTinter;
import model.db.ActionQuery;
import com.uvc.accounts.RuleMatcher;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.DatabaseUtils;
import com.uvc.gui.SwingUpdateTask;
import com.uvc.gui.TaskMonitor;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.StatusBarInterface;
import fetch.FetchRequest;
import fetch.service.MessageFetcher;
import app.contacts.AlertType;
import app.contacts.ContactNode;
import model.handlers.FileRequestHandler;
import messenger.protocol.ChannelRequest;
import crypto.cipher.MessageCipher;
import app.chat.prefs.FilterEditorPanel;
import app.chat.prefs.MessageColumnModel;
import app.chat.prefs.QuickActionsPanel;
import com.uvc.ui.dialogs.DialogButtons;
import shared.CategoryLinks;
import common.FilterType;
import shared.SearchFolderDialog;
import shared.SearchViewsDialog;
import shared.store.FolderStore;
import com.uvc.core.ApplicationInterface;
import client.FolderSettings;
import shared.RecipientField;
import common.SearchPane;
import common.groups.GroupPermissionQuery;
import core.mail.AttachmentBar;
import messaging.store.MailItemStore;
import app.chat.prefs.CategoriesPreferencePanel;
import app.chat.prefs.ChatPreferencePanel;
import app.chat.prefs.FilterPreferencePanel;
import app.chat.prefs.MediaOptionsPanel;
import app.chat.prefs.MessageOptionsPanel;
import app.chat.prefs.MessengerOptionsPanel;
import app.chat.prefs.PrivacyPanel;
import app.chat.prefs.SafeSendersPanel;
import app.chat.prefs.SignaturePanel;
import app.print.MessagePrintPanel;
import com.uvc.data.ModuleItemData;
import com.uvc.gui.PlatformUtils;
import com.uvc.gui.UndoManager;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.module.SaveRunnable;
import client.MessageEditDialog;
import app.messenger.ImapFolderEditDialog;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.mail.FilterEvaluator;
import com.uvc.utils.FileUtils;
import common.AddressBookPanel;
import contactinfo.ContactEntry;
import common.links.ContactLinks;
import common.mail.AttachmentBatch;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.awt.CardLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Collections;
import java.util.Iterator;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Arrays;
import java.awt.event.ActionEvent;
import java.util.GregorianCalendar;
import java.io.File;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultCaret;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.JViewport;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.JRootPane;


/**
 * A mail message controller.
 */
public final class MailboxController extends AbstractPanelPluggableModule implements MessageViewHost,
		ModuleItemHandlerInterface,
    											ActionListener, KeyListener, ListSelectionListener {

	private List cachedUserList;

    /**
     * Guards the lazy load in getUserList and the whole of loadUserList, so folders, folders2,
     * accessEntries and cachedUserList are rebuilt by one thread at a time.
     */
	private final Object folderLock = new Object();
    /**
     * Guards the paired replacement of activeUsers and activeFolders in updateActiveUsers, and the
     * reading of the new user codes that follows it.
     */
	private final Object cacheLock = new Object();

	/**
	 * Starts as an empty array instead of null, so code that loops over the active users needs no
	 * null check before users are loaded.
	 */
	private UserInfoData[] activeUsers = new UserInfoData[0];

    /**
     * Default folders built by loadUserList: six for the session user, plus six for every granted
     * user whose access level has a non-zero low nibble.
     */
    /**
     * Folder rows for the first pass of buildFolderTree; only rows of the user being built become
     * nodes, and for the session user the rows with folder code 0 fill the fixed folder fields.
     */
	private GroupFolderData[] folders;
    /**
     * Shared inbox folder entries read from user settings by loadUserList. hasFolder treats null
     * here as having no folders.
     */
    /**
     * Folder rows for the second pass of buildFolderTree; rows with folder code 0 are skipped, and
     * the rest are either nested by parent code or grouped under one node per account URL.
     */
    /**
     * Every group folder known to the session, including other users' folders; onMessagesSent,
     * getAccessLevel and getSharedFolders iterate it directly by folder code, so it must be set
     * before those calls.
     */
    /**
     * Fallback list of group folders searched when an account's deleted-items folder is not among
     * the known folder nodes.
     */
	private GroupFolderData[] folders2;

	private GroupFolderData[] activeFolders;

    /**
     * Every FolderNode built by buildFolderTree, for all users; clearUserFolders replaces it with
     * a pruned list, and refreshFolderTree recreates it when null.
     */
    /**
     * Flat list of every folder node. It is null until folders are loaded, and while it is null
     * getInboxFolders and getMessagesInFolder return empty results. Rule move actions also search
     * it for the target folder code.
     */
	/**
	 * Raw list of FolderNode. editSearchViews returns early when it is null, but
	 * openSearchFolderDialog iterates it without a null check, so it must be filled before a new
	 * search folder or a saved view is requested.
	 */
    /**
     * FolderNode list behind all folder lookups; while null, getFoldersForMessage returns an empty
     * array and findFolderByCodes and getFolderPanel return null.
     */
	/**
	 * Raw list of FolderNode objects, null until loaded; while null, resolveMessage returns its
	 * argument unchanged.
	 */
	ArrayList folderNodes;

    /**
     * Root of the session user's tree; refreshFolderTree builds it only while this is null, so
     * clearUserFolders(0) nulling it forces a rebuild.
     */
	FolderTreeNode currentMessage;
    /**
     * Root currently shown in folderTree: the same object as currentMessage for the session user,
     * otherwise a fresh root made on each refresh.
     */
	private FolderTreeNode currentMessage2;
    /**
     * Node to preselect in the session user's tree, as returned by buildFolderTree, and possibly
     * null.
     */
	private com.uvc.ui.tree.IconTreeNode activeMessage;

    /**
     * Parent node of the search folders; it is created only while the session user's tree is being
     * built.
     */
	private com.uvc.ui.tree.IconTreeNode nextMessage;

    /**
     * Starts as an empty array rather than null, so saveExpandedNodes always receives an array.
     */
    /**
     * Account-URL nodes of the most recently built tree, which restoreExpandedNodes uses; building
     * another user's tree overwrites it.
     */
	private com.uvc.ui.tree.IconTreeNode[] messageArray = new com.uvc.ui.tree.IconTreeNode[0];

    /**
     * The session user's account-URL nodes, copied back into messageArray whenever
     * refreshFolderTree shows that user's tree again.
     */
	private com.uvc.ui.tree.IconTreeNode[] savedUserNodes = new com.uvc.ui.tree.IconTreeNode[0];

    /**
     * Accounts searched by the lookup methods below. Each lookup returns -1, null or an empty
     * array while this is null.
     */
    /**
     * The session user's accounts, set by loadUserData; while it is null, findAccountForMessage
     * returns null.
     */
	com.uvc.mail.MessageContent[] accounts;

    /**
     * Shared-queue accounts cached by loadSharedAccounts. findAccountByCode also searches them
     * when asked to include shared accounts.
     */
    /**
     * Accounts that loadUserData loaded for a user code other than the session user's.
     */
    /**
     * Account list that syncFolder searches when the folder belongs to another user; the user's
     * own folders use getVisibleAccounts instead.
     */
	private com.uvc.mail.MessageContent[] attachmentsCopy;

	private int selectedIndex;

	/**
	 * Starts empty. cleanup resets it to a new empty array, not null, so it is never null after
	 * construction.
	 */
	private MessageSignature[] folderItems =
											new MessageSignature[0];

    /**
     * Filters of type FILTER; lastMessageDate is the newest lastDate among them.
     */
	private filters.MessageFilter[] columnDefs =
											new filters.MessageFilter[0];

    /**
     * Returned as is by getFolderRenderers, so callers share this array rather than getting a
     * copy.
     */
	/**
	 * Starts empty, so a suffixed QuickActionsAction command finds no matching id and does nothing
	 * until this array is filled.
	 */
    /**
     * Message rules that may carry a keyboard shortcut; handleKeyStroke matches typed key
     * sequences against their shortcut text.
     */
	filters.MessageFilter[] flaggedSearches = new filters.MessageFilter[0];

    /**
     * Stays null until loadFolderData has run, and also when there are no FILTER filters.
     */
	private Date lastMessageDate = null;

	CategoryData[] categories = new CategoryData[0];

    /**
     * Search-folder filters; each active one becomes a node under nextMessage in the session
     * user's tree.
     */
	filters.MessageFilter[] messageRowsCopy = new filters.MessageFilter[0];

	/**
	 * The pattern gives an abbreviated weekday, then an abbreviated month and the day of the month
	 * without zero padding. It has no year and no time.
	 */
	/**
	 * Formats like "Mon, Jan 5": abbreviated weekday, abbreviated month and the day without
	 * padding.
	 */
    /**
     * Same instance returned by getDateFormat for code 1: abbreviated weekday, abbreviated month
     * and day of month, with no year.
     */
  /**
   * Formats a short weekday, an abbreviated month and the day of month, with no year.
   */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");

    /**
     * Cache of recipient strings that getRecentRecipients fills once. It is guarded by
     * synchronizing on the set itself, together with initialState.
     */
	private final HashSet expandedIds = new HashSet();

    /**
     * Stays true until the first getRecentRecipients call loads the cache, and is changed only
     * under the expandedIds lock.
     */
    /**
     * While true, onMessagesSent records no recipients.
     */
	private boolean initialState = true;

    /**
     * Holds addresses already queued for a background saveTrustedSource call. Every access in this
     * class synchronizes on the set.
     */
    /**
     * Trimmed names of source rows with type 0, rebuilt by loadUserData while holding this set's
     * own lock.
     */
	private final HashSet blockedAddresses = new HashSet();

  /**
   * View showing the content of the selected message
   */
	MessageBodyRenderer contentController;

  /**
   * Content including all messages that are displayed
   */
	MessageTableModel2 messageModel;

  /**
   * Preferences for this user
   */
	common.UserPreferences userSettings;

  /**
   * Current connection with the server
   */
	client.session.ClientSession session;

	UserInfoData currentUser;

	/**
	 * Starts true, so the first load is treated as needing a refresh.
	 */
    /**
     * Makes setCurrentUser do a full folder reload on its next call. setCurrentUser clears it
     * before calling reloadUserFolders.
     */
    /**
     * Set back to true by refreshScreen for every refresh type it does not handle itself, just
     * before it forwards a NORMAL refresh to screenRefresher.
     */
	/**
	 * Starts true, and RefreshAction sets it back to true just before asking screenRefresher for a
	 * normal refresh.
	 */
  /**
   * status refresh check
   */
	boolean needsRefresh = true;
	boolean forcedUpdate = false;

	private client.theme.EmoticonTheme accountService;

	EmailSyncManager commandDispatcher;

  /**
   * Pending auto mark-read created by scheduleAutoMarkRead; cancelPendingTasks cancels it and sets
   * it to null.
   */
	private ScheduledFuture refreshTask = null;
  /**
   * Pending deferred content load, an ItemLoadTask that selectMessage schedules when the message
   * is not ready to show.
   */
	private ScheduledFuture refreshTask2 = null;

    /**
     * Update queue that both perform methods hand work to. It starts null, so it must be assigned
     * before either of them runs.
     */
	private MessageUpdateBatcher filterDialog = null;

	private BackgroundDownloadTask dialogHolder;

  /**
   * Application context: thread pool, sandbox state and fetches
   */
	com.uvc.AppContext appContext;

	MessageActionComponents searchPanel;

  /**
   * Receives refresh requests for the screen
   */
	UserSelectPanel screenRefresher;

    /**
     * Message selected in the table; selectFolder stores its database code as the sort order of
     * the folder being left.
     */
  /**
   * The selected message, or null
   */
	MessageData selectedMessage;

	private MessageRow selectedItem;

  /**
   * Access service passed to the detail view
   */
	app.contacts.AccessService clientContext;

    /**
     * Compared by identity with selectedMessage in refreshScreen, to decide whether a file event
     * concerns the message now shown.
     */
  /**
   * Message whose attachments handleTableChange last processed; comparing it with selectedMessage
   * detects a changed selection.
   */
	private MessageData attachmentMessage;

	private boolean messageSendBlocked = false;

	/**
	 * The windows tracked under the "NewMessageFramePos" key are walked by updatePreferences,
	 * setupTheme and cleanup. Each window's detail panel is cast to MessageDetailPanel, so every
	 * window registered here must carry one.
	 */
    /**
     * Property for storing the frame position/size of the new message window
     */
    /**
     * Tracks the open message windows that findWindowForMessage searches.
     */
    /**
     * Registry of open message windows; closeDetailWindows and canCloseAndExit walk its windows
     * and treat each detail panel as a MessageDetailPanel.
     */
  /**
   * Frame positions for the new message windows
   */
	com.uvc.ui.support.FramePosition newMessageFramePos =
									new com.uvc.ui.support.FramePosition("NewMessageFramePos", false);

	/**
	 * Set false by SearchAction0 and true by SearchAction1, which also re-applies the stored
	 * searchText.
	 */
	public boolean expandAll = false;

	/**
	 * Chosen by SearchAction2 (false) and SearchAction3 (true), each followed by a search from the
	 * search field.
	 */
	public boolean searchInSubfolders = false;

    /**
     * When this is true and there is more than one inbox folder, buildFolderTree gives
     * draftsFolder its own node over rootFolder's data.
     */
	public boolean mergeFolders = true;

	boolean hasSelection = false;

    /**
     * Changed only through setSelectedFolder, so that previousFolder and messageCache stay
     * consistent with it.
     */
    /**
     * Folder whose messages the table shows; selectFolder compares a newly chosen folder against
     * it to decide whether column definitions must change.
     */
    /**
     * Folder shown in the message table; addMessageToFolder and removeMessage change table rows
     * only when the affected folder is this one, and removeMessageRow locks it while changing the
     * model.
     */
	FolderNode currentFolder;

	public FolderNode inboxFolder;

	public FolderNode previousFolder;

    /**
     * The session user's type-0, code-0 folder; refreshFolderTree dereferences it without a null
     * check.
     */
	public FolderNode rootFolder;

    /**
     * Folder that getInboxFolders always puts first, and that handleIncomingMessage uses as the
     * target folder for new messages when it is set.
     */
	public FolderNode draftsFolder;

	public FolderNode outboxFolder;

    /**
     * archiveView receives every sent message in onMessagesSent; archiveFolder receives the user's
     * own deleted messages in deleteMessage and is the only folder touched by an offline removal
     * of a type 5 message.
     */
	public FolderNode archiveView;

	private FolderNode starredView;

	private FolderNode junkFolder;

	public FolderNode archiveFolder;

    /**
     * Message lists keyed by FolderNode; every access synchronizes on the map itself because the
     * pool threads and the UI both touch it.
     */
	private final ArrayMap messageCache = new ArrayMap();

    /**
     * Messages currently being moved to sent items; these cannot be edited.
     */
	final LinkedList activeSendTasks =
			new LinkedList();

    /**
     * Keyed by MessageData through putRenderer, so lookups depend on that class's equals and
     * hashCode.
     */
	final HashMap folderMessages = new HashMap();

	private Properties settings;
	private boolean darkTheme;

	private shared.RecipientField filterText1;
	private shared.RecipientField filterText2;
	private shared.RecipientField ccHeader;
	private shared.RecipientField bccHeader;

	MessageListTable messageTable;
  /**
   * Attachment source for the selected message; its owner code must equal the selected message's
   * DB code before handleTableChange acts.
   */
	private core.mail.AttachmentBar attachmentBar;

  /**
   * Reset to false on every selection; while false, updateAttachments leaves embedded images out
   * of the attachment bar and the embedded-images button may be shown.
   */
	private boolean embeddedImagesShown;
	HistoryTableHeader columnHeader;

	PreferenceProperties preferences;

	FolderTree folderTree;
	CategoryList folderCacheManager;
  /**
   * Folder button panel
   */
	FolderButtonPanel folderListener;

    /**
     * Holds the list style last passed to setListStyle, including 0 for the width-based choice.
     */
	/**
	 * After setListStyle runs, this value is what ViewTypeAction stores under the
	 * MessageListViewStyle preference.
	 */
	int defaultFolderCode = 0;

	int loadCount = 0;

	/**
	 * While true, setView returns at once, so view and filter changes are ignored.
	 */
	boolean markedRead = false;

  /**
   * State of the loaded message content and its attachments
   */
  /**
   * Editor kit that bodyPane uses during the loading view; it also carries the attachments and the
   * embedded-image state (hasEmbeddedImages, embeddedIds) read by updateAttachments and
   * updateAttachmentVisibility.
   */
	private MessageHtmlEditorKit contactSelection =
					new MessageHtmlEditorKit();

	private com.uvc.ui.AppDialog dialog;

	JComponent bodyOverlay;

    /**
     * Overlay that selectFolder makes visible while a reload or search runs.
     */
	JComponent activeOverlay;

	private JComponent tableOverlay;

	/**
	 * Source of the advanced MessageFilter whose rules drive hasActiveSearch and the advanced
	 * criteria pass in loadFolderContents.
	 */
	private common.SearchPane attachmentStore;

	private filters.MessageFilter defaultShortcut;

	private filters.MessageFilter[] searchViewArray;

	private com.uvc.ui.panels.ToolbarPanel mailbox;

	private com.uvc.ui.ToolbarAction ownerStore;

	/**
	 * Folder that the folder commands act on (DeleteAllAction, HideFromPanelAction, editing a
	 * search folder). Those branches treat null as "no folder" and skip their work, or create a
	 * new search folder instead.
	 */
	/**
	 * Folder the folder dialogs act on; showFolderDialog accepts null only when adding a new
	 * folder, and confirmDeleteFolder does nothing when it is null.
	 */
	FolderNode contextFolder = null;

	AbstractButton headersButton;
	AbstractButton plainTextButton;
	AbstractButton showPlainButton;

	/**
	 * The MIME type application/x-java-jvm-local-objectref passes a plain object reference within
	 * the same JVM, with no serialization. The field is static, so every controller shares one
	 * flavor named "DragNode".
	 */
    /**
     * Flavor for dragging objects by reference within one JVM, using Java's local object-reference
     * MIME type.
     */
    /**
     * Flavor for dragging node objects within the same JVM, built on the standard local object
     * reference MIME type.
     */
  /**
   * A JVM-local object-reference flavor, labelled "DragNode", so a drag inside this JVM can carry
   * an object reference rather than serialized data.
   */
	static final java.awt.datatransfer.DataFlavor dragNodeFlavor = new java.awt.datatransfer.DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
	/**
	 * Starts from the locale default. updatePreferences compares it with
	 * LocaleUtils.getDateFormat() and reloads the current folder only when the two differ.
	 */
	private DateFormat dateFormat2 = LocaleUtils.getDefaultDateFormat();

    /**
     * Preference key of the column layout now loaded. updateColumns compares against it to skip a
     * rebuild when the sent/inbox layout has not changed.
     */
	private String columnsPrefKey = "NewInboxColumns";

	private BoxPanel dragPanel = null;

    /**
     * Extra pluggable panels that are told about the selected item; resetView clears each one with
     * null data.
     */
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
	boolean autoRefresh = true;

    /**
     * Built once by getInboxUser and then reused, so later changes to the name or address in
     * settings are not picked up.
     */
	private UserInfoData inboxUser = null;

    /**
     * Stays null until loadUserList takes its subscribed, online branch. Until then getUserAccess
     * falls back to the user settings.
     */
	private base.AccessEntry[] accessEntries;

    /**
     * Comma-joined user codes last handled by updateActiveUsers. A remote update is sent only when
     * a new list differs from this one.
     */
	private String activeUserCodes = "";

    /**
     * Gates getVisibleAccounts, getFolderItems and the cached path of loadSharedAccounts. Each
     * returns an empty array until this task reports done.
     */
    /**
     * Shared latch returned by loadUserData; each call resets it, and it is signalled once
     * accounts (and, for the session user, signatures) are stored.
     */
	final com.uvc.CompletionLatch loadingLatch = new com.uvc.CompletionLatch();

	private static final Color highlightColor = new Color(100, 216, 255);

    /**
     * Quick search text. Non-empty text turns on quick search in selectFolder, unless advanced
     * search is toggled on.
     */
	/**
	 * Last search text applied, trimmed by updateSearchText. updateSearchText and runSearch
	 * compare against it to decide whether the filter has to be applied again.
	 */
    /**
     * isSearchQueryActive treats any non-empty value as an active simple search.
     */
	/**
	 * Simple search text; an empty string means no simple search, and matchesFilter lower-cases it
	 * before matching.
	 */
	String searchText = "";

	private boolean loaded = false;

	/**
	 * Set true after a search that does not use the search field. The next search-field search
	 * then re-applies its text even when the text has not changed.
	 */
	private boolean busy = false;

	/**
	 * Set to the construction time in milliseconds, so the first comparison against it measures
	 * from when the controller was created.
	 */
	private long lastChangeTime = System.currentTimeMillis();
	private final Object changeLock = new Object();

	public UserMessageSearch messageStore;

	/**
	 * DB codes of messages accepted by the criteria passes in loadFolderContents; type 2 rules in
	 * matchesSearchResult read it, and it also serves as the lock around the whole search part of
	 * matchesFilter.
	 */
	private final HashSet matchedIds = new HashSet();

	/**
	 * DB codes excluded by the criteria passes; a code here makes a type 2 rule fail even if the
	 * code is also in matchedIds.
	 */
	private final HashSet closedFolders = new HashSet();

	/**
	 * Static, so this count is shared by every controller in the JVM and is never reset per
	 * instance.
	 */
  /**
   * Static, so shared by every instance: the start time of the current 4-second window in
   * matchesSearch; instanceCount below counts partly loaded messages met in that window.
   */
	private static long idCounter = 0;

	private static int instanceCount = 0;

  /**
   * Messages queued by queueRefresh, each present once with the latest queued at the end; the list
   * is also the lock guarding lastRefreshAt and autoRefreshTask.
   */
	final ArrayList listeners = new ArrayList();
	private ScheduledFuture autoRefreshTask = null;
  /**
   * Time when the current batch of queued messages started, used to stop endless rescheduling.
   */
	private long lastRefreshAt = 0L;
	/**
	 * Default row limit of 100, held as a package-visible field so other classes in the package
	 * can read or change it.
	 */
	int maxRows = 100;
    /**
     * Key-sequence prefix typed so far that matches the start of some rule shortcut; empty when no
     * sequence is in progress.
     */
	private String filterText = "";
    /**
     * Set after a shortcut runs a rule, so the keyTyped event that follows the same key press is
     * swallowed instead of starting a type-ahead search.
     */
	boolean filterActive = false;
	private JLabel activeFilterLabel;
	JPanel attachmentsHolder;
	private JPanel searchHolder;
	private JButton showAllButton;
	private JButton approveButton;
	private JLabel attachmentsLabel;
	private JPanel attachmentsContainer;
	private JLabel bccLabel;
	private JScrollPane bccScroll;
	private JPanel innerPanel;
	private JLabel blockedImagesLabel;
	private JButton categoryButton;
	private JPanel categoryPanel;
	private JScrollPane categoryScroll;
	private JLabel ccLabel;
	private JScrollPane ccScroll;
	private JButton contactButton;
	private JScrollPane detailScroll;
	JPanel folderPanel;
	private JButton declineButton;
	private JLabel infoLabel;
	private JSplitPane mainSplit;
	private JLabel headerLabel;
	JPanel mainPanel;
	private JLabel fromLabel;
	private JScrollPane fromScroll;
	private JPanel collapsePanel;
	JPanel messagePanel;
	private JButton linksButton;
	private JPanel headerPanel2;
	private JSplitPane listSplit;
	JPanel listPanel;
	private JLabel titleLabel;
	JPanel contentPanel;
	private JPanel tablePanel;
	private JPanel toolbarPanel;
	private JLabel captionLabel;
	JPanel bodyPanel2;
	JPanel bodyPanel;
	private JPanel footerPanel;
	private JPanel treePanel;
	JScrollPane treeScroll;
	private JPanel sidePanel;
	private JPanel topPanel;
	private JPanel centerPanel;
	private JPanel leftPanel;
	JPanel rightPanel;
	private JLabel emptyLabel;
	private JLabel priorityLabel;
	private JPanel attachmentsPanel;
	private JLabel summaryLabel;
	private JPanel attachmentPanel2;
	private JPanel buttonPanel;
	JPanel detailsPanel;
	private JPanel searchContentPanel;
	private JPanel searchContainer;
	private JSeparator topSeparator;
	private JSeparator bottomSeparator;
	private JButton blockImagesButton;
	private JButton embeddedImagesButton;
	private JTextField searchField;
	JScrollPane tableScroll;
	JTextPane bodyPane;
	JScrollPane bodyScroll;
	JPanel headerPanel;
	private JLabel toLabel;
	private JScrollPane toScroll;
	private JSplitPane contentSplit;
	private JScrollPane folderScroll;
	JPanel previewPanel;
	private JPanel attachmentPanel;

    /**
     * The order of steps matters: the panel fields are null until initComponents runs, so every
     * use of a panel comes after it. The renderer and the table are created before they are
     * attached to their scroll panes.
     */
    public MailboxController(Frame frame, GlobalPoolInterface gpi, com.uvc.AppContext appContext) {
		super();

        // The pool is cast to ClientSession, so passing any other GlobalPoolInterface
        // implementation throws ClassCastException right here.
        this.session = (client.session.ClientSession) gpi;

		this.appContext = appContext;
		// This static field is shared by every MessageData. Constructing a second controller
		// replaces the context that all messages see.
		MessageData.app = this.appContext;

		// Created before the panels, and cancelled through cancelPending(true) in cleanup.
		filterDialog = new MessageUpdateBatcher(this.appContext);

		// init panel
		initComponents();

		// create tree
		folderTree = new FolderTree(this, (com.uvc.ui.ScrollContainer)
				folderScroll, this.appContext);
		// The tree takes folderScroll cast to ScrollContainer, so initComponents must create that
		// pane with that type, or the constructor fails with ClassCastException.
		folderScroll.setViewportView(folderTree);

		// The button panel wraps the same FolderTree and is shown in treeScroll, not in
		// folderScroll.
		folderListener = new FolderButtonPanel(this, folderTree, this.appContext);
		folderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		treeScroll.setViewportView(folderListener);
		treeScroll.setBorder(BorderFactory.createEmptyBorder());

		JButton button = SwingPluggableExtensions.createButton((Action) null);
		button.setIcon(new com.uvc.ui.icons.ArrowIcon(Color.darkGray,
				Color.darkGray, Color.darkGray, 9, 3));
		// Clicking this arrow button sends "ExpandAllAction" to this controller's actionPerformed,
		// because the controller is the button's listener.
		button.setActionCommand("ExpandAllAction");
		button.addActionListener(this);
		folderPanel.add(button, BorderLayout.SOUTH);

		((com.uvc.ui.panels.CollapsibleSplitLayout) contentSplit).setCollapsible(
					folderPanel2, "expandedPanel", "collapsedPanel", 65);
		// contentSplit must be a CollapsibleSplitLayout, or the cast on the preceding statement
		// throws. The white scroll background matches the white body pane set further down.
		bodyScroll.setBackground(Color.white);

		searchPanel = new MessageActionComponents(this, this.appContext, session);

		commandDispatcher = new EmailSyncManager(this, this.appContext);

		// Created before the panel around the module, which links its user selector to the table;
		// placed in messageListScroll and hooked to listeners near the end of the constructor.
		messageTable = new MessageListTable(this, this.appContext);
		screenRefresher = new UserSelectPanel(frame, session, this, this.appContext);

		folderCacheManager = new CategoryList(this.appContext, this);
		// Single selection means at most one category is selected at a time.
		folderCacheManager.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		categoryScroll.setViewportView(folderCacheManager);

		// setup panels
		messageListScroll.setLayout(new com.uvc.ui.layout.OverlayLayout());
		// Both scroll panes get an overlay layout, so the 40x40 loading spinners added later can
		// sit on top of the viewport content.
		bodyScroll.setLayout(new com.uvc.ui.layout.OverlayLayout());

		folderScroll.setBorder(BorderFactory.createEmptyBorder());

		// design compact scrollbar for category list
		com.uvc.borders.BorderStyles.applyScrollStyle(categoryScroll, SystemUtils.isMacOS(),
							false, false, false, null, 160);

		attachmentsContainer.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

		bodyPanel.setBorder(new CompoundBorder(com.uvc.borders.BorderStyles.defaultBorder(),
									BorderFactory.createEmptyBorder(0, 0, 1, 0)));
		searchContainer.setBorder(new com.uvc.borders.SideBorder(false, false, true, false, null));
		attachmentsHolder.setBorder(new com.uvc.borders.SideBorder(false, false, true, false, null));
		mainSplit.setBorder(BorderFactory.createEmptyBorder());

		// Only the bottom edge of the viewport gets a white line. The outer border is then
		// removed, so this is the only visible border on the table scroll pane.
		messageListScroll.setViewportBorder(
						new com.uvc.borders.SideBorder(false, false, true, false, Color.white));

		messageListScroll.setBorder(BorderFactory.createEmptyBorder());

		filterText2 = (shared.RecipientField)
						toScroll;

		// The four header fields are the same scroll panes from initComponents, cast to
		// RecipientField: filterText1 is the From pane, filterText2 the To pane, and ccHeader and
		// bccHeader the Cc and Bcc panes. initComponents must therefore create those panes as
		// RecipientField.
		ccHeader = (shared.RecipientField)
						ccScroll;
		bccHeader = (shared.RecipientField)
						attachmentScroll;

		filterText1 = (shared.RecipientField)
						fromScroll;
		// bodyPanel (the ReadingPane) keeps the BorderLayout initComponents gives it: the search
		// strip North (ReadingPane.setCollapsed reads it there), the list/preview split Center. A
		// line-axis layout here put the strip beside the list and left the preview pane, and its
		// attachment bar, without width.


		((com.uvc.ui.LocalizedLabel) fromLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "From:");
		((com.uvc.ui.LocalizedLabel) toLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "To:");
		((com.uvc.ui.LocalizedLabel) ccLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "Cc:");
		((com.uvc.ui.LocalizedLabel) bccLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "Bcc:");
		((com.uvc.ui.LocalizedLabel) priorityLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "This_message_is_High_Priority");
		((com.uvc.ui.LocalizedLabel) attachmentsLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Attachments:");
		priorityLabel.setIcon(com.uvc.ui.icons.IconLoader.loadIcon("Messenger/HighPriority"));
		approveButton.setAction(com.uvc.ui.ActionFactory
							.createAction("Resources/Messenger/LocaleInfo", "Approve", "ApproveButtonAction", this));
		declineButton.setAction(com.uvc.ui.ActionFactory
							.createAction("Resources/Messenger/LocaleInfo", "Decline", "DeclineButtonAction", this));
		linksButton.setAction(com.uvc.ui.ActionFactory
							.createSimpleAction("Resources/LocaleInfo","Open_Linked_Item", "LinksAction", this));
		categoryButton.setActionCommand("CategoryAction");
		categoryButton.addActionListener(this);

		plainTextButton = SwingPluggableExtensions.createButton(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo",
															"ShowHTML", "ShowAutoAction", this));
		showPlainButton = SwingPluggableExtensions.createButton(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo",
															"ShowPlain", "ShowPlainAction", this));
		headersButton = SwingPluggableExtensions.createButton(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo",
															"ShowAllHeader", "ShowAllHeadersAction", this));

		// The group lets only one of the HTML and plain-text buttons be selected at a time. The
		// all-headers button stays outside the group, so it toggles on its own.
		ButtonGroup bg = new ButtonGroup();
		bg.add(plainTextButton);
		bg.add(showPlainButton);
		headerPanel.add(plainTextButton);
		headerPanel.add(showPlainButton);
		headerPanel.add(headersButton);

		((com.uvc.ui.LocalizedLabel) blockedImagesLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "BlockedImagesWarning");

		blockImagesButton.setAction(com.uvc.ui.ActionFactory
              .createAction("Resources/Messenger/LocaleInfo", "ShowContent", "BlockRemoteImagesAction ", this));
		showAllButton.setActionCommand("ShowAllAction");
		showAllButton.addActionListener(this);

		//create toolbar
		mailbox = new com.uvc.ui.panels.ToolbarPanel(this);

		ownerStore = new com.uvc.ui.ToolbarAction();
		// Off the Mac platform the save button gets 1 pixel of top and bottom margin, and on the
		// Mac it gets 7 pixels on every side. Both keep 7 pixels left and right.
		if (!SystemUtils.isMacOS()) {
			ownerStore.setMargin(new Insets(1, 7, 1, 7));
		} else {
			ownerStore.setMargin(new Insets(7, 7, 7, 7));
		}
		ownerStore.setAction(com.uvc.ui.ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Save", "SaveAction", this));
		ownerStore.setActionName("SaveSearch");

		com.uvc.ui.SearchPanel qf = new com.uvc.ui.SearchPanel();
		qf.setLayout(new GridLayout(0, 1, 0, 4));
		qf.add(mailbox);
		qf.add(ownerStore);

		// The default search view has the localized "New_Search_View" title and kind DEFAULT. It
		// is the initial filter handed to the search pane below.
		defaultShortcut = new filters.MessageFilter(
				0,
				LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View"),
				common.FilterType.STANDARD, null,
				0, 1, true);

		attachmentStore = new common.SearchPane(defaultShortcut,
	            			new app.chat.prefs.MessageColumnModel(this, true, this.appContext), null,
	            			qf, this.appContext);
        searchHolder.add(attachmentStore, BorderLayout.NORTH);

		attachmentStore.setMinimumSize(new Dimension(10, 10));
		// Small screens get a preferred height of 200 and other screens 150, both 300 wide. The
		// 10x10 minimum lets the split shrink it almost fully.
		attachmentStore.setPreferredSize(com.uvc.gui.UiUtils.isSmallScreen()
                    ? new Dimension(300, 200) : new Dimension(300, 150));

		((PanelSetLayout) searchContainer).arrange(searchContentPanel, new JPanel[] {searchHolder}, null, null);

		// Keys typed in the search field reach this controller's KeyListener methods, as do keys
		// from the table and body pane registered further down.
		attachmentStore.getSearchField().addKeyListener(this);

		// loading overlay for the message body
		bodyOverlay = com.uvc.ui.ComponentFactory
				.create(com.uvc.ui.OverlayStyle.PROGRESS, false);

		// Each spinner is 40x40 at the origin and stays hidden until a load shows it. It is added
		// at index 0 with the "overlay" constraint, and Swing paints the index-0 child last, so
		// the spinner draws above the viewport.
		bodyOverlay.setBounds(0, 0, 40, 40);
		bodyOverlay.setVisible(false);

		bodyScroll.add(bodyOverlay, "overlay", 0);

		// loading overlay for the message table
		tableOverlay = com.uvc.ui.ComponentFactory
				.create(com.uvc.ui.OverlayStyle.PROGRESS, false);

		tableOverlay.setBounds(0, 0, 40, 40);
		tableOverlay.setVisible(false);

		messageListScroll.add(tableOverlay, "overlay", 0);

		// validate panel
		tableOverlay.validate();

		// The table spinner is the active overlay at first. The body spinner is also handed to the
		// renderer, which uses it separately.
		activeOverlay = tableOverlay;


		//  create label for tree pane header

		com.uvc.ui.LocalizedHeader l = folderTree
				.createDropListener();
		// The tree's drop listener doubles as the folder header label, so the header is built from
		// the tree, not created on its own.
		l.setLocalizedText("Resources/Messenger/LocaleInfo", "Message_Folder");
		ColumnHeaderPanel n =
				new ColumnHeaderPanel(false);
		n.add(l, BorderLayout.CENTER);

		JButton button1 = SwingPluggableExtensions.createButton((Action) null);
		button1.setPreferredSize(new Dimension(12, 12));
		button1.setIcon(new com.uvc.ui.icons.ArrowIcon(Color.darkGray,
				Color.darkGray, Color.darkGray, 7, 2));
		button1.setActionCommand("CloseAction");
		button1.addActionListener(this);
		// The 12x12 arrow button sends "CloseAction" to this controller and is installed as the
		// close control of the folder scroll pane's header.
		n.addCloseButton(folderScroll, button1);
		folderScroll.setColumnHeaderView(n);

		// create categories header
		new com.uvc.ui.LocalizedHeader(
				false, "Resources/MainPackage/LocaleInfo", "Categories").attachTo(categoryScroll);

		// bodyPane must be a PrintableEditor, because the following statements cast it to attach
		// the popup handler and app context and to disable its settings.
		bodyPane.setBackground(Color.white);
		((PrintableEditor)
				bodyPane).setPopupHandler(new TextPopupHandler(this, bodyPane));
		((PrintableEditor)
				bodyPane).setContext(this.appContext);
		((PrintableEditor)
				bodyPane).setInputMode(false);

		// The editor kit uses the app's shared thread pool, and it is told whether the app runs
		// sandbox-restricted.
		contactSelection.setupContentPanels(bodyPanel3, bodyPanel2, this.appContext.getThreadPool(), true,
				this.appContext.isSandboxRestricted());

		// The kit and the renderer refer to each other. The kit is attached first, the renderer is
		// built with the kit, and setRenderer then closes the cycle, so neither one is left with a
		// null partner.
		contentController = new MessageBodyRenderer(this,(PrintableEditor) bodyPane,
				contactSelection, bodyScroll, bodyOverlay, emptyLabel, showAllButton, filterText1,
				filterText2, ccHeader, bccHeader, true, this.appContext);

		contactSelection.setElementFilter(contentController);

		// NEVER_UPDATE keeps the caret from following document changes, so when new message text
		// is loaded the body does not scroll to where the caret lands.
		if (bodyPane.getCaret() instanceof DefaultCaret) {
			((DefaultCaret)
					bodyPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		}

		bodyPane.setDragEnabled(true);
		((com.uvc.ui.LocalizedLabel) activeFilterLabel).setLocalizedText("Resources/Messenger/LocaleInfo","ActiveFilterWarning");
		contactButton.setAction(com.uvc.ui.ActionFactory.createSimpleAction
				("Resources/MainPackage/LocaleInfo", "Linked_Contacts:", "ContactAction", this));

		// hide optional components
		mainPanel.setVisible(false);
		// These optional panels start hidden and are only shown once a message that needs them is
		// displayed.
		attachmentPanel.setVisible(false);
		bodyPanel3.setVisible(false);
		folderPanel.setVisible(false);
		categoryPanel.setVisible(false);
		attachmentsPanel.setVisible(false);
		attachmentPanel2.setVisible(false);
		attachmentsContainer.setVisible(false);
		headerPanel2.setVisible(false);
		searchCards.setVisible(false);

		// The embedded-images button starts hidden. Its action is still set now, so showing it
		// later is enough to make it work.
		embeddedImagesButton.setVisible(false);
		embeddedImagesButton.setAction(com.uvc.ui.ActionFactory
              .createAction("Resources/Messenger/LocaleInfo", "ShowEmbeddedAttachments",
                      "ShowEmbeddedImagesAction",
               this));

		// create bar for attachment panel
		attachmentBar = new core.mail.AttachmentBar(100, true, this.appContext);
		attachmentsContainer.add(attachmentBar, BorderLayout.SOUTH);
		attachmentBar.setOptions(false, false);
		attachmentBar.setBarBorder(BorderFactory.createEmptyBorder());
		// The attachment bar reports back to this controller as its MessageViewHost.
		attachmentBar.setHandler(this);

		// create table
		messageListScroll.setViewportView(messageTable);

		// add content listeners
		messageTable.getSelectionModel().addListSelectionListener(this);
		// The same controller handles keys from the table and the body pane, so its key methods
		// must tell the event sources apart.
		messageTable.addKeyListener(this);
		bodyPane.addKeyListener(this);

		// A 10-pixel horizontal strut goes in at child index 1, which requires containerPanel to
		// already have at least one child.
		containerPanel.add(Box.createHorizontalStrut(10), 1);

		folderTree.addTreeSelectionListener(new FolderSelectionListener(this));

		// Cc and Bcc rows start hidden, so messages without those recipients take no space for
		// them.
		ccLabel.setVisible(false);
		ccScroll.setVisible(false);
		bccLabel.setVisible(false);
		attachmentScroll.setVisible(false);

		// The app's emoticon theme must be a client.theme.EmoticonTheme, or this cast throws.
		accountService = (client.theme.EmoticonTheme) this.appContext.getEmoticonTheme();

	    SwingPluggableExtensions.installTextSupport(bodyPane);

	}

	/**
	 * clientContext is null after construction, so this must be called before getOwnerName, which
	 * otherwise throws NullPointerException.
	 */
	public void setAccessService(
			app.contacts.AccessService clientContext) {
		this.clientContext = clientContext;
	}

	app.contacts.AccessService getAccessService() {
		return clientContext;
	}

	EmailSyncManager getViewController() {
		return commandDispatcher;
	}

	public String getOwnerName() {
		return clientContext.getLocalUserName();
	}

	MessageActionComponents getTreeController() {
		return searchPanel;
	}

	/**
	 * userSettings is never set in the constructor, so this assumes it was supplied first. The
	 * full name is first and last name joined by a single space. Every open message window's
	 * detail panel is reset. The current folder is reloaded only when the locale date format
	 * differs from the stored one, so dates are redrawn in the new format.
	 */
	public void updatePreferences() {
		getInboxUser().setHandle(userSettings.myName);
		getInboxUser().setFullName(userSettings.firstName
						+ ' ' + userSettings.lastName);
		applyFont(userSettings.fontSizeIndex);
		updateTableStyle();

		for (WindowInterface wi : (List<WindowInterface>) newMessageFramePos.getWindows()) {
			((MessageDetailPanel)
					wi.getDetailPanel()).resetState();
		}

		DateFormat format = LocaleUtils.getDateFormat();
		if (!format.equals(dateFormat2)) {
			dateFormat2 = format;
			selectFolder(currentFolder, true,
				false, false);
		}
	}

	/**
	 * Worked example with a 12pt Label.font and no compact look: the base is 12, the search field
	 * gets bold 15.6, the recipient fields get plain 13.2, and the header labels get bold 13.2.
	 * With the compact look the base becomes 10.8, the search font 14.04, and the recipient and
	 * label fonts 10.8. If the look has no Label.font, the base is plain Dialog 10.
	 */
	private void applyFont(int size) {
		// fontIndex must be a valid index into fontFamilies, or this throws
		// ArrayIndexOutOfBoundsException.
		contactSelection.setFontFamily(userSettings.fontFamilies[userSettings.fontIndex]);
		messageTable.applyFontSize(size, 12);

		Font f = UIManager.getFont("Label.font");
		Font f2;

		if (f == null) {
			f2 = new Font("Dialog", Font.PLAIN, 10);
		} else {
			f2 = f.deriveFont(Font.PLAIN);
		}

		if (LookUtils.isCompactLook()) {
			f2 = f2.deriveFont(Font.PLAIN, f2.getSize() * .9f);
		}

		Font f3 = f2.deriveFont(Font.BOLD, (float)
							(f2.getSize() * 1.3));

		searchField.setFont(f3);
		Font f4;

		if (!LookUtils.isCompactLook()) {
			f4 = f3.deriveFont(Font.PLAIN,
							(float) (f2.getSize() * 1.1));
		} else {
			f4 = f3.deriveFont(Font.PLAIN,
							f2.getSize() * 1f);
		}

		filterText1.getTextComponent().setFont(f4);
		filterText2.getTextComponent().setFont(f4);
		ccHeader.getTextComponent().setFont(f4);
		bccHeader.getTextComponent().setFont(f4);
		f4 = f4.deriveFont(Font.BOLD);

		fromLabel.setFont(f4);
		toLabel.setFont(f4);
		ccLabel.setFont(f4);
		bccLabel.setFont(f4);
		attachmentsLabel.setFont(f4);
	}

	/**
	 * viewMode 1 shows flags, 2 shows tags, 3 shows both, and any other value shows neither. The
	 * grid colour is colour slot 2 if set. Otherwise it is the row background darkened to 85
	 * percent, and if no background is configured it is the look-and-feel's Table.gridColor.
	 */
	private void updateTableStyle() {
		messageTable.setShowFlags(userSettings.viewMode == 1
						|| userSettings.viewMode == 3);
		messageTable.setShowTags(userSettings.viewMode == 2
						|| userSettings.viewMode == 3);

		Color c = common.UserPreferences.getColor(
								userSettings.colors, 2);

		if (c == null) {
			Color bgColor = getRowBackground(false);

			if (bgColor != null) {
				c = com.uvc.gui.UiUtils.darkenColor(bgColor, .85f);
			} else {
				c = UIManager.getColor("Table.gridColor");
			}
		}

		messageTable.setGridColor(c);
		messageTable.setBackground(getRowBackground(true));
	}

	/**
	 * Colour slot 1 from the user's preferences wins. Otherwise the MessengerInboxColor property
	 * from settings is parsed, so setupTheme must have stored settings first or this throws
	 * NullPointerException. Passing true adds a white fallback, so the result is never null.
	 * Passing false can return null.
	 */
	private Color getRowBackground(boolean fromSettings) {
		Color c = common.UserPreferences.getColor(userSettings.colors, 1);

		if (c == null) {
			c = util.ColorUtils.parseColor(settings.getProperty("MessengerInboxColor"));
		}

		if (c == null && fromSettings) {
			c = Color.white;
		}

		return c;
	}

	/**
	 * Every open message window gets the chat background whatever inline is. Only with inline true
	 * is the table restyled and each detail panel repainted at once.
	 */
	public void setupTheme(Properties settings, boolean dark, boolean inline) {
		this.settings = settings;
		this.darkTheme = dark;

		if (inline) {
			updateTableStyle();
		}

		for (WindowInterface wi : ((List<WindowInterface>) newMessageFramePos.getWindows())) {
			((MessageDetailPanel)
					wi.getDetailPanel()).applyChatBackground(this.settings, dark);

			if (inline) {
				((MessageDetailPanel)
						wi.getDetailPanel()).repaint();
			}
		}
	}

	public void screenLayoutChanged(PluggableModuleInterface.LayoutType oldLayout, boolean init) {
	}

	/**
	 * The steps run in order: this controller is first detached from the preference listeners,
	 * then background work is shut down, then cached state is cleared. Scheduled refreshes are
	 * cancelled with interruption and their references nulled, so cleanup can run again without
	 * touching old tasks.
	 */
	public void cleanup() {
		userSettings.removeListener(this);
		userSettings.removeWatcher(this);

		app.mail.ops.MessageResultSet.releaseResources();

		commandDispatcher.shutdown();

		contentController.clearEntries();
		attachmentBar.clear();
		accounts = null;
		folderItems = new MessageSignature[0];
		clearUserFolders(0);
		folderNodes = null;
		currentMessage = null;

		folderCacheManager.selectedIndex = 0;
		loadCount = 0;
		activeSendTasks.clear();
		folderMessages.clear();

		if (refreshTask != null) {
			refreshTask.cancel(true);
		}

		refreshTask = null;

		if (refreshTask2 != null) {
			refreshTask2.cancel(true);
		}

		refreshTask2 = null;
		filterDialog.cancelPending(true);

		if (dialogHolder != null) {
			dialogHolder.stopTimer();
		}

		dialogHolder = null;

		if (dialog != null) {
			dialog.getContentPane().removeAll();
		}

		dialog = null;
		// The window list is copied to an array first, so the loop does not walk the live list
		// while windows close.
		Object[] windows = newMessageFramePos.getWindows().toArray();

		for (Object window : windows) {
			((WindowInterface) window).doClose(false);
		}

		if (dragPanel != null) {
			tablePanel.remove(dragPanel);
		}

		dragPanel = null;
		extraPanels = null;
		// Resetting initialState restores the same starting flag the constructor uses.
		initialState = true;
		messageTable.disposeTooltip();

		if (messageModel != null) {
			// The rows are emptied before the reference is dropped, so a table still showing this
			// model is left with no rows.
			messageModel.setRows(new ArrayList(0));
		}

		messageModel = null;

	}

	/**
	 * Get the view mode.
	 *
	 * @return 1 while the table shows a {@link MessageTableModel}, otherwise 2.
	 */
	int getViewMode() {
		// A null table also gives 2, as does any model that is not a MessageTableModel.
		return (messageTable != null && messageTable.getModel() instanceof MessageTableModel)
			? 1
			: 2;
	}



    private ListEntry[] listEntries = new ListEntry[0];
    MessageFilter[] savedSearches = new MessageFilter[0];

    private void selectNode(FolderNode node, int sortOrder, boolean resetSearch) {
        if (resetSearch) {
            this.folderCacheManager.reset();
            if (this.loadCount > 1) {
                this.loadCount = 1;
                this.searchPanel.updateFilterSelection();
            }
        }
        if (this.currentFolder != node) {
            node.setSortOrder(sortOrder);
            if (node.getData().getUserCode() == this.currentUser.getUserCode()) {
                this.folderTree.selectNode(node);
            } else {
                UserInfoData user = this.getUserInfoByCode(node.getData().getUserCode());
                if (user == null) {
                    return;
                }
                this.preferences.setString(null, "MessageFolderLastSelectedNode-" + node.getData().getUserCode(), node.getData().getType() + "_" + node.getData().getFolderCode());
                if (node.getData().getUserCode() == this.session.getUserIDCode()) {
                    this.activeMessage = node;
                }
                this.screenRefresher.selectUser(user, false);
            }
        }
    }

    public void reselectCurrent() {
        if (this.rootFolder == null || this.rootFolder.getRootCount() == 0) {
            return;
        }
        MessageData data = this.findOldestNewMessage(this.rootFolder);
        int rowIndex = -1;
        if (data != null) {
            rowIndex = this.indexOfMessage(data);
        }
        if (rowIndex != -1 && this.currentFolder == this.rootFolder) {
            // We are already in this folder so nothing else to do
            this.scrollToRow(rowIndex);
            return;
        }
        this.selectNode(this.rootFolder, data == null ? -1 : data.getDBCode(), true);
    }

    public void selectFirstPending() {
        if (this.currentFolder != this.archiveView) {
            this.selectNode(this.archiveView, -1, true);
        }
    }

    public void focusAndSelect() {
        this.messageTable.requestFocus();
        MessageData data = this.findEarliestPendingRequest(this.rootFolder);
        int rowIndex = -1;
        if (data != null) {
            rowIndex = this.indexOfMessage(data);
        }
        if (rowIndex != -1 && this.currentFolder == this.rootFolder) {
            // We are already in this folder so nothing else to do
            this.scrollToRow(rowIndex);
            return;
        }
        this.selectNode(this.rootFolder, data == null ? -1 : data.getDBCode(), true);
    }

    public MessageData findMessage(int type, int ownerID, int messageID) {
        if (messageID == 0 || this.folderNodes == null) {
            return null;
        }
        for (FolderNode node : (ArrayList<FolderNode>) this.folderNodes) {
            MessageData md;
            ArrayList<MessageData> entries = node.getItems();
            // A type of -1 matches folders of any type
            if (entries == null || node.getData().getUserCode() != ownerID || node.getData().getType() != type && type != -1) {
                continue;
            }
            synchronized (node) {
                for (MessageData messageData : entries) {
                    md = messageData;
                    if (md.getDBCode() != messageID) {
                        continue;
                    }
                    return md;
                }
                continue;
            }
        }
        return null;
    }

    private void scrollToRow(int rowIndex) {
        if (rowIndex >= this.messageModel.getRowCount() || rowIndex < 0) {
            return;
        }
        this.messageTable.setRowSelectionInterval(rowIndex, rowIndex);
        Rectangle cellRect = this.messageTable.getCellRect(rowIndex, 0, false);
        if (cellRect != null) {
            this.messageTable.scrollRectToVisible(cellRect);
        }
    }

    final void refreshNode(FolderNode node) {
        ((DefaultTreeModel)this.folderTree.getModel()).nodeChanged(node);
        this.updateUnreadCounts(node, true);
        this.folderListener.setUnreadCount(node, node.getUnreadCount());
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (this.searchPanel != null) {
            this.searchPanel.updateComponentTrees();
        }
        if (this.dialog != null) {
            this.dialog.refreshLayout();
        } else if (SendRecvSummaryPanel.getInstance() != null) {
            SendRecvSummaryPanel.getInstance().updateUI();
        }
        if (this.newMessageFramePos != null) {
            this.newMessageFramePos.reset();
        }
        if (this.userSettings != null) {
            this.applyFont(this.userSettings.fontSizeIndex);
        }
        if (this.currentFolder != null) {
            this.updateUnreadCounts(this.currentFolder, true);
        }
    }

    @Override
    public void applyComponentOrientation(ComponentOrientation o) {
        super.applyComponentOrientation(o);
        if (this.searchPanel != null) {
            this.searchPanel.applyOrientation(o);
        }
        this.newMessageFramePos.applyOrientation(o);
    }
    private JScrollPane attachmentScroll;
	/**
	 * Declared as a scroll pane but cast to AddressBookPanel when contact links change, so it must
	 * hold that panel type.
	 */
    private JPanel attachmentsScroll;
    private JScrollPane lowerFolderScroll;
    private JButton categoryLabelButton;
    JPanel approvalPanel;
    private JLabel contactsLabel;
    private JLabel sendLaterLabel;
    private JPanel priorityPanel;
    private JPanel folderPanel2;
    private JButton deleteButton;
    private JPanel bodyPanel4;
    private JLabel bodyLabel;
    JPanel headerStack;
    private JPanel borderPanel;
    private JPanel headerBox;
    private JLabel statusLabel;
    JPanel containerPanel;
    private JPanel buttonPanel3;
    private JPanel expandedPanel;
    private JLabel receiptLabel;
    private JPanel infoPanel;
    JPanel spacerPanel;
    private JPanel searchCards;
    private JPanel containerPanel2;
    private JSeparator separatorTop;
    JScrollPane messageListScroll;
    private JPanel buttonGroupPanel;
    JPanel vacationPanel;
    private JPanel bodyPanel3;

    private void initComponents() {
        this.searchContainer = new PanelSetLayout();
        this.searchContentPanel = new JPanel(new BorderLayout());
        this.attachmentsHolder = new JPanel(new BorderLayout());
        this.headerPanel2 = new JPanel(new BorderLayout());
        this.attachmentsPanel = new JPanel(new BorderLayout());
        this.attachmentPanel2 = new JPanel(new BorderLayout());
        this.showAllButton = new JButton();
        this.buttonPanel2 = new JPanel(new BorderLayout());
        this.headerView = new JPanel(new BorderLayout());
        this.folderPane = new JPanel(new BorderLayout());
        this.linksButton = new JButton();
        this.buttonPanel3 = new JPanel();
        this.bodyPanel2 = new JPanel();
        this.contentSplit = new FolderPanelLayout(this);
        this.folderPanel2 = new SearchPanel();
        this.expandedPanel = new SearchPanel();
        this.mainSplit = new SplitPanel(false, false);
        this.folderScroll = new BorderedScrollPane();
        this.lowerFolderScroll = new BorderedScrollPane();
        this.folderPanel = new SearchPanel();
        this.treeScroll = SwingPluggableExtensions.createScrollPane();
        this.bodyPanel = new ReadingPane();
        this.headerBox = new SearchPanel();
        this.containerPanel2 = new SearchCardPanel();
        this.searchCards = new SearchPanel(true);
        this.searchHolder = new SearchPanel(true);
        this.mainPanel = new ButtonStripWrapper(false, 0);
        this.activeFilterLabel = new WarningLabel();
        this.listSplit = new ResizableSplitPane(this);
        this.rightPanel = new SearchPanel(false);
        this.messageListScroll = new MessageTableScrollPane(this);
        this.spacerPanel = new SearchPanel(false);
        this.messagePanel = new SearchPanel(true);
        this.leftPanel = new SearchPanel(false);
        this.headerStack = new VerticalPanel(0);
        this.tablePanel = new SearchPanel();
        this.fromLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.searchField = new SearchField();
        this.emptyLabel = new JLabel();
        this.fromScroll = new ChipDropTarget(true, false, this.appContext);
        this.toScroll = new ChipDropTarget(true, false, this.appContext);
        this.ccScroll = new ChipDropTarget(true, false, this.appContext);
        this.attachmentScroll = new ChipDropTarget(true, false, this.appContext);
        this.toLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.ccLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.bccLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.buttonGroupPanel = new SearchPanel();
        this.headerPanel = new SearchPanel();
        this.categoryPanel = new SearchPanel();
        this.categoryButton = new ActionButton();
        this.approvalPanel = new SearchPanel();
        this.categoryLabelButton = new ActionButton();
        this.categoryScroll = new AutoScrollPane(false);
        this.priorityPanel = new ButtonStripWrapper(true, 0);
        this.sendLaterLabel = new JLabel();
        this.attachmentPanel = new ButtonStripWrapper(true, 0);
        this.priorityLabel = new WarningLabel();
        this.infoPanel = new ButtonStripWrapper(true, 0);
        this.receiptLabel = new WarningLabel();
        this.buttonPanel = new SearchPanel(false);
        this.approveButton = new ToolbarAction();
        this.declineButton = new ToolbarAction();
        this.bodyPanel3 = new ButtonStripWrapper(true, 0);
        this.blockedImagesLabel = new WarningLabel();
        this.attachmentsScroll = new SearchPanel();
        this.blockImagesButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.embeddedImagesButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.bodyPanel4 = new ButtonStripWrapper(true, 0);
        this.deleteButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.attachmentsContainer = new SearchPanel();
        this.attachmentsLabel = new WarningLabel(LabelStyle.SECONDARY);
        this.contactButton = new ActionButton(ButtonStyle.FLAT, 32);
        this.borderPanel = new SearchPanel();
        this.bodyScroll = new BorderedScrollPane();
        this.bodyPane = new PrintableEditor();
        this.containerPanel = new SearchPanel(true);
        this.statusLabel = new WarningLabel(LabelStyle.CAPTION);
        this.separatorTop = new JSeparator();
        this.contactsLabel = new WarningLabel(LabelStyle.CAPTION);
        this.bottomSeparator = new JSeparator();
        this.bodyLabel = new WarningLabel(LabelStyle.CAPTION);
        this.vacationPanel = new app.messenger.VacationResponderPanel(this.appContext, this);
        this.setMinimumSize(new Dimension(80, 50));
        this.setLayout(new BorderLayout());
        this.buttonPanel3.setLayout(new BorderLayout());
        this.bodyPanel2.setLayout(new BorderLayout());
        this.contentSplit.setDividerLocation(200);
        this.contentSplit.setContinuousLayout(true);
        this.folderPanel2.setLayout(new CardLayout());
        this.expandedPanel.setLayout(new BorderLayout());
        this.mainSplit.setDividerLocation(450);
        this.mainSplit.setOrientation(0);
        this.mainSplit.setResizeWeight(1.0);
        this.mainSplit.setContinuousLayout(true);
        this.folderScroll.setHorizontalScrollBarPolicy(31);
        this.folderScroll.setMinimumSize(new Dimension(20, 80));
        this.folderScroll.setPreferredSize(new Dimension(100, 100));
        this.mainSplit.setTopComponent(this.folderScroll);
        this.lowerFolderScroll.setHorizontalScrollBarPolicy(31);
        this.lowerFolderScroll.setMinimumSize(new Dimension(10, 80));
        this.lowerFolderScroll.setPreferredSize(new Dimension(100, 100));
        this.mainSplit.setBottomComponent(this.lowerFolderScroll);
        this.expandedPanel.add(this.mainSplit, "Center");
        this.folderPanel2.add(this.expandedPanel, "expandedPanel");
        this.folderPanel.setLayout(new BorderLayout(0, 2));
        this.treeScroll.setHorizontalScrollBarPolicy(31);
        this.folderPanel.add(this.treeScroll, "Center");
        this.folderPanel2.add(this.folderPanel, "collapsedPanel");
        this.contentSplit.setLeftComponent(this.folderPanel2);
        this.bodyPanel.setPreferredSize(new Dimension(100, 75));
        this.bodyPanel.setLayout(new BorderLayout());
        this.headerBox.setLayout(new BoxLayout(this.headerBox, 1));
        this.containerPanel2.setLayout(new BorderLayout());
        this.searchCards.setLayout(new CardLayout());
        this.searchHolder.setBorder(BorderFactory.createEmptyBorder(8, 6, 1, 6));
        this.searchHolder.setLayout(new BorderLayout());
        this.searchCards.add(this.searchContainer, "AdvancedSearchCard");
        this.containerPanel2.add(this.searchCards, "Center");
        this.headerBox.add(this.containerPanel2);
        this.mainPanel.setLayout(new FlowLayout(3));
        this.mainPanel.add(this.activeFilterLabel);
        this.headerBox.add(this.mainPanel);
        this.bodyPanel.add(this.headerBox, "North");
        this.listSplit.setResizeWeight(0.5);
        this.listSplit.setContinuousLayout(true);
        this.rightPanel.setLayout(new BorderLayout());
        this.messageListScroll.setVerticalScrollBarPolicy(22);
        this.messageListScroll.setMinimumSize(new Dimension(50, 80));
        this.rightPanel.add(this.messageListScroll, "Center");
        this.listSplit.setTopComponent(this.rightPanel);
        this.spacerPanel.setLayout(new BorderLayout());
        this.messagePanel.setBackground(Color.white);
        this.messagePanel.setMinimumSize(new Dimension(50, 110));
        this.messagePanel.setPreferredSize(new Dimension(50, 110));
        this.messagePanel.setLayout(new BorderLayout());
        this.leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        this.leftPanel.setLayout(new BorderLayout());
        this.headerStack.setLayout(new BoxLayout(this.headerStack, 1));
        this.tablePanel.setLayout(new GridBagLayout());
        this.fromLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = 22;
        gridBagConstraints1.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.fromLabel, gridBagConstraints1);
        this.searchField.setColumns(20);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridwidth = 0;
        gridBagConstraints2.fill = 2;
        gridBagConstraints2.anchor = 21;
        gridBagConstraints2.weightx = 0.8;
        gridBagConstraints2.insets = new Insets(0, 0, 4, 0);
        this.tablePanel.add(this.searchField, gridBagConstraints2);
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.gridheight = 2;
        gridBagConstraints3.anchor = 21;
        gridBagConstraints3.insets = new Insets(0, 0, 0, 4);
        this.tablePanel.add(this.emptyLabel, gridBagConstraints3);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 3;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.fill = 2;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.fromScroll, gridBagConstraints4);
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 3;
        gridBagConstraints5.gridy = 3;
        gridBagConstraints5.fill = 2;
        gridBagConstraints5.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.toScroll, gridBagConstraints5);
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 3;
        gridBagConstraints6.gridy = 4;
        gridBagConstraints6.fill = 2;
        gridBagConstraints6.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.ccScroll, gridBagConstraints6);
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 3;
        gridBagConstraints7.gridy = 5;
        gridBagConstraints7.fill = 2;
        gridBagConstraints7.insets = new Insets(0, 5, 0, 0);
        this.tablePanel.add(this.attachmentScroll, gridBagConstraints7);
        this.toLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 3;
        gridBagConstraints8.anchor = 22;
        gridBagConstraints8.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.toLabel, gridBagConstraints8);
        this.ccLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 2;
        gridBagConstraints9.gridy = 4;
        gridBagConstraints9.anchor = 22;
        gridBagConstraints9.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.ccLabel, gridBagConstraints9);
        this.bccLabel.setForeground(Color.gray);
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 2;
        gridBagConstraints10.gridy = 5;
        gridBagConstraints10.anchor = 22;
        gridBagConstraints10.insets = new Insets(0, 4, 0, 0);
        this.tablePanel.add(this.bccLabel, gridBagConstraints10);
        this.buttonGroupPanel.setLayout(new BoxLayout(this.buttonGroupPanel, 2));
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 4;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.gridheight = 0;
        gridBagConstraints11.anchor = 26;
        gridBagConstraints11.insets = new Insets(0, 4, 0, 2);
        this.tablePanel.add(this.buttonGroupPanel, gridBagConstraints11);
        this.headerStack.add(this.tablePanel);
        this.headerPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        this.headerPanel.setLayout(new BoxLayout(this.headerPanel, 1));
        this.categoryPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        this.categoryPanel.setLayout(new BorderLayout());
        this.categoryButton.setForeground(Color.blue);
        this.categoryButton.setHorizontalAlignment(10);
        this.categoryPanel.add(this.categoryButton, "Center");
        this.headerPanel.add(this.categoryPanel);
        this.approvalPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 4));
        this.approvalPanel.setLayout(new BorderLayout(10, 0));
        this.categoryLabelButton.setForeground(Color.gray);
        this.approvalPanel.add(this.categoryLabelButton, "Before");
        this.categoryScroll.setMaximumSize(new Dimension(10000, 50));
        this.approvalPanel.add(this.categoryScroll, "Center");
        this.headerPanel.add(this.approvalPanel);
        this.priorityPanel.setLayout(new FlowLayout(3));
        this.priorityPanel.add(this.sendLaterLabel);
        this.headerPanel.add(this.priorityPanel);
        this.attachmentPanel.setLayout(new FlowLayout(3));
        this.attachmentPanel.add(this.priorityLabel);
        this.headerPanel.add(this.attachmentPanel);
        this.infoPanel.setLayout(new BorderLayout());
        this.receiptLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        this.infoPanel.add(this.receiptLabel, "Center");
        this.buttonPanel.add(this.approveButton);
        this.buttonPanel.add(this.declineButton);
        this.infoPanel.add(this.buttonPanel, "East");
        this.headerPanel.add(this.infoPanel);
        this.bodyPanel3.setLayout(new BorderLayout(5, 0));
        this.blockedImagesLabel.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Warn16.png")));
        this.blockedImagesLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 4));
        this.blockedImagesLabel.setIconTextGap(6);
        this.bodyPanel3.add(this.blockedImagesLabel, "North");
        this.attachmentsScroll.setBorder(BorderFactory.createEmptyBorder(2, 27, 4, 4));
        this.attachmentsScroll.setLayout(new BoxLayout(this.attachmentsScroll, 2));
        this.blockImagesButton.setForeground(new Color(0, 0, 255));
        this.blockImagesButton.setHorizontalAlignment(10);
        this.attachmentsScroll.add(this.blockImagesButton);
        this.embeddedImagesButton.setForeground(new Color(0, 0, 255));
        this.attachmentsScroll.add(this.embeddedImagesButton);
        this.bodyPanel3.add(this.attachmentsScroll, "Center");
        this.headerPanel.add(this.bodyPanel3);
        this.bodyPanel4.setLayout(new FlowLayout(3));
        this.deleteButton.setForeground(Color.blue);
        this.bodyPanel4.add(this.deleteButton);
        this.headerPanel.add(this.bodyPanel4);
        this.headerStack.add(this.headerPanel);
        this.attachmentsContainer.setLayout(new BorderLayout(10, 0));
        this.attachmentsContainer.add(this.attachmentsLabel, "Before");
        this.contactButton.setForeground(new Color(0, 0, 255));
        this.contactButton.setHorizontalAlignment(10);
        this.attachmentsContainer.add(this.contactButton, "After");
        this.headerStack.add(this.attachmentsContainer);
        this.leftPanel.add(this.headerStack, "North");
        this.messagePanel.add(this.leftPanel, "North");
        this.borderPanel.setLayout(new BorderLayout());
        this.bodyScroll.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 10));
        this.bodyScroll.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.bodyScroll.setPreferredSize(new Dimension(200, 100));
        this.bodyPane.setEditable(false);
        this.bodyPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        this.bodyScroll.setViewportView(this.bodyPane);
        this.borderPanel.add(this.bodyScroll, "Center");
        this.messagePanel.add(this.borderPanel, "Center");
        this.containerPanel.setBackground(Color.white);
        this.containerPanel.setLayout(new BoxLayout(this.containerPanel, 2));
        this.statusLabel.setHorizontalAlignment(2);
        this.statusLabel.setText(" ");
        this.statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        this.containerPanel.add(this.statusLabel);
        this.separatorTop.setOrientation(1);
        this.containerPanel.add(this.separatorTop);
        this.containerPanel.add(this.contactsLabel);
        this.bottomSeparator.setOrientation(1);
        this.containerPanel.add(this.bottomSeparator);
        this.bodyLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        this.containerPanel.add(this.bodyLabel);
        this.messagePanel.add(this.containerPanel, "South");
        this.spacerPanel.add(this.messagePanel, "Center");
        this.listSplit.setBottomComponent(this.spacerPanel);
        this.bodyPanel.add(this.listSplit, "Center");
        this.contentSplit.setRightComponent(this.bodyPanel);
        this.bodyPanel2.add(this.contentSplit, "Center");
        this.buttonPanel3.add(this.bodyPanel2, "Center");
        this.buttonPanel3.add(this.vacationPanel, "First");
        this.add(this.buttonPanel3, "Center");
        // the preview's address rows are the details the split pane hides when the preview is too low for them
        this.detailsPanel = this.tablePanel;
        // the linked item's button under the preview's header, and the "Message: n/m" position in its status strip
        this.flagPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        this.flagButton = new JButton();
        this.flagPanel.add(this.flagButton);
        this.headerPanel.add(this.flagPanel);
        this.dateLabel = new JLabel();
        this.containerPanel.add(this.dateLabel);
    }

    public void appendNodes(ArrayList names, FolderNode[] nodeList, int scrollOffset) {
        if (nodeList == null || names.size() <= 0) {
            return;
        }
        for (FolderNode fn : nodeList) {
            this.refreshNode(fn);
        }
        if (scrollOffset <= 0) {
            return;
        }
        this.messageTable.attachScrollPane(this.messageListScroll, true);
        synchronized (this.getSelectedFolder()) {
            // Notify the table about the rows appended at its end
            int startIndex = this.getMessageModel().getRows().size() - scrollOffset;
            if (startIndex < 0) {
                startIndex = 0;
            }
            this.getMessageModel().fireTableRowsInserted(startIndex, this.getMessageModel().getRows().size() - 1);
        }
        this.updateStatusLabels();
    }

	/*
	 * Controls the mailbox screen. It builds and swaps the message list table model and header, tracks
	 * the selected folder and message, queues message updates, and saves layout and selection to user
	 * preferences. initialize must run first, because it loads userSettings and preferences, which the
	 * other methods read. It then applies the list style and creates the message store, download task
	 * and default search filters. Incoming messages are saved, passed through showMessage into the
	 * update queue held in filterDialog, and filed into a folder. Recipient lookups are cached in two
	 * synchronized sets, and pending totals are pushed to clientContext only when they change.
	 */

    BaseItem[] baseItems;

    private boolean layoutReady = false;
    /**
     * Database codes of the messages that showMessage received as new.
     */
    private final HashSet newMessageCodes = new HashSet<>();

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
            keys = messageModel.getRows();
        }
        messageModel = new MessageTableModel2(messageTable, this, appContext);
        messageModel.installEditors(messageTable);
        messageModel.setRows(keys);
        // The sent layout hides columns 2, 3 and 12, shows column 4, and retitles column 6 from
        // the messenger locale bundle.
        if (sentView) {
            messageModel.columns[2].visible = false;
            messageModel.columns[3].visible = false;
            messageModel.columns[4].visible = true;
            messageModel.columns[12].visible = false;
            messageModel.columns[6].setTitle("Resources/Messenger/LocaleInfo", "Date");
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
            this.messageListScroll.setColumnHeaderView(messageTable.getTableHeader());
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
    void setListStyle(int listStyle, boolean preserveFormat) {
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
                listStyle = this.messageListScroll.getWidth() > 650 ? 2 : 1;
            }
            if (listStyle == 2) {
                this.updateColumns(this.currentFolder, preserveFormat, true);
            } else {
                // Keeps the current row keys so the new multi-line model shows the same rows.
                List keys = new ArrayList(0);
                if (this.messageModel != null) {
                    keys = this.messageModel.getRows();
                }
                this.messageModel = new MessageTableModel(this.messageTable, this, this.appContext);
                this.messageModel.installEditors(this.messageTable);
                this.messageModel.setRows(keys);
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
                    this.messageListScroll.setColumnHeaderView(this.messageTable.getTableHeader());
                    this.messageTable.setShowVerticalLines(this.userSettings.gridLineStyle == 1 || this.userSettings.gridLineStyle == 3);
                    this.columnHeader.updateUI();
                }
            }
            // Both branches end with the header attached to the scroll pane and Swing selection
            // mode 2, which allows multiple intervals.
            this.columnHeader.attachTo(this.messageListScroll);
            this.messageTable.setSelectionMode(2);
            // After a visible rebuild, scrolls to the row whose item holds the selected message,
            // matched by identity. The loop keeps scanning after a match.
            if (!preserveFormat && this.selectedMessage != null) {
                int i = 0;
                for (MessageRow item : (List<MessageRow>) this.messageModel.getRows()) {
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
        this.screenRefresher.setIndex(this.session.getUserIDCode());
        this.appContext.addModuleItemHandler(this, 100);
        this.userSettings.registerHandler(this);
        this.userSettings.registerViewHost(this);
        // the part that loads the mail folders into setGroupFolderData: now and when they change (UserPreferences.reloadFolders)
        this.userSettings.changes.addPropertyChangeListener("groupFolders", e -> common.groups.GroupPermissionQuery.loadGroupFolders(this.session, this.userSettings, GroupFolderData.RecordType.INBOX));
        this.userSettings.reloadFolders();
        this.dateFormat2 = LocaleUtils.getDateFormat();
        this.setListStyle(this.preferences.getInt(null, "MessageListViewStyle", 0), true);
        this.applyFont(this.userSettings.fontSizeIndex);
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
        this.messageStore = new UserMessageSearch(this.appContext, this.clientContext, this.userSettings.getEncryptionKey(), true);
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
        searchViewArray[0].rules.add(new FilterRule(0, 0, 9, null, 0, ""));
        searchViewArray[0].rules.add(new FilterRule(0, 0, 1, null, 6, Integer.toString(session.getUserIDCode())));
        searchViewArray[0].actions.add(new ActionFilter(0, 0, 10, ""));
        searchViewArray[1] = new MessageFilter(0, "", FilterType.STANDARD, null, 0, 0, false);
        if (this.userSettings.delegateUserCode != 0) {
            searchViewArray[1].enabled = true;
            searchViewArray[1].rules.add(new FilterRule(0, 0, 9, null, 0, ""));
            searchViewArray[1].rules.add(new FilterRule(0, 0, 1, null, 6, Integer.toString(userSettings.delegateUserCode)));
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
        message.setMimeString(encryptionKey);
        message.statusFlags = 2048;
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
        if (message.save(this.session, null, true, false, this.userSettings.getFilters(common.FilterType.FILTER))) {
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
     * Sends a message another module has the messenger send (AccessService.sendMessageCmd with SAVEMESSAGE, e.g. the
     * address-book contacts offered by SendAddressBookDialog): kept as the session user's sent message, then sent to
     * its destination user as a written message is (MessageSendTask); the recipient files it on arrival
     * (handleIncomingMessage). A content type given marks the body with it, as saveIncomingMessage does.
     */
    public boolean sendMessage(MessengerMessageInterface request, String text, String contentType) {
        MessageRecipientData recipient = new MessageRecipientData(0, this.clientContext.getUserInfoDataFromCode(request.getDestUserIDCode(), null));
        MessageData message = new MessageData(request.getSubject(), null, request.getCmd(), request.getMessageFlags() & ~0x1ff, request.getPriority(), null, text, null, new MessageRecipientData[]{recipient}, request.getStatus());
        if (contentType != null) {
            message.setMimeString(contentType);
            message.setMessageFlags(message.getMessageFlags() | 0x400);
        }
        return message.save(this.session, null, false, false, null) && message.sendInstantMessage(this.session, this.userSettings, 0);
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
            message.setFileAttachments((MessageAttachment[]) attachments.toArray(new MessageAttachment[attachments.size()]));
        }
        ((MessageDetailPanel) window.getDetailPanel()).buildMessage(message, false, false, null, from, false);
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
            window = this.appContext.showWindowDetailPanel(DialogUtils.getFrameForComponent(this), detailPanel, this.newMessageFramePos);
        } else {
            window = new NewMessageDialog(DialogUtils.getFrameForComponent(this), detailPanel, this.newMessageFramePos, checkAttachments, this.appContext);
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

    /** Shows (on) or hides the advanced search criteria, then shows the folder with the search that now applies. */
    void setAdvancedSearch(boolean on) {
        this.searchCards.setVisible(on);
        this.searchCards.revalidate();
        if (this.currentFolder != null) {
            this.markChanged();
            this.selectFolder(this.currentFolder, true, false, false);
        }
    }

    /** Set while the folder tree's listener changes the category list, whose listener then stands still. */
    boolean updatingSelection = false;

    /** Whether the list is sorted by a recipient column (From/To), which needs the recipients of all rows. */
    boolean recipientColumnsActive = false;

    /**
     * Sets (setting true) or clears the bits flagMask of the messages, as status flags (setFlag) or
     * message flags: a MessageFlagsEdit on the thread pool, put on the undo list when addUndo is set.
     */
    void setMessageFlags(MessageData[] messages, boolean setFlag, boolean setting, int flagMask, boolean addUndo,
            boolean showBusy) {
        appContext.getThreadPool().invokeInBackground(
                new MessageFlagsEdit(this, messages, setFlag, setting, flagMask, addUndo, showBusy));
    }

    /** Reads the recipients of a message in the background, then redraws its row. */
    void loadRecipientsFor(final MessageData message) {
        appContext.getThreadPool().invokeInBackground(new com.uvc.gui.BackgroundTask() {
            @Override
            public void run() {
                ArrayList list = new ArrayList(1);
                list.add(message);
                messageModel.fetchRecipientsFor(message.getFolder(), list);
            }

            @Override
            public void runSwingUpdate() {
                int row = indexOfMessage(message);
                if (row != -1) {
                    ((MessageRow) messageModel.getRows().get(row)).clearCache();
                    messageModel.fireTableRowsUpdated(row, row);
                }
            }
        });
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
                return (String[]) expandedIds.toArray(new String[expandedIds.size()]);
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
            return (String[]) expandedIds.toArray(new String[expandedIds.size()]);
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
        this.searchPanel.searchPanel.setVisible(!visible);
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
                this.appContext.fireEvent(10, this.session.getUserIDCode(), null);
            }
            this.pendingCount = pending;
            this.failCount = failed;
            this.retryCount = retries;
            // On the first change seen at the root, autoRefresh turns off, and event 11 fires if
            // any unflagged pending requests remain.
            if (this.autoRefresh && node == this.rootFolder) {
                this.autoRefresh = false;
                if (pending - failed > 0) {
                    this.appContext.fireEvent(11, this.session.getUserIDCode(), null);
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
                    this.preferences.setString(null, "MessageFolderLastSelectedNode-" + this.currentFolder.getData().getUserCode(), this.currentFolder.getData().getType() + "_" + this.currentFolder.folderKeys.id);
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
            this.userSettings.updateItemCount(1, message.getFolderUserCode(), false);
            this.newMessageCodes.add(message.getDBCode());
        } else {
            this.markChanged();
        }
        this.performMessageActionOnMessages(1, new MessageData[]{message}, message.getFolderUserCode(), message.getFolderCode(), message.getFolderCode(), status, 0, newMessage ? 0 : 2);
        if (saveToServer) {
            MessageResultSet.updateDelayedSendDate(this.session, message);
        }
    }

    /**
     * Sends the same change notice as showMessage, but with true as its last argument.
     */
    void updateMessageFlags(MessageData message) {
        this.userSettings.updateItemCount(1, message.getFolderUserCode(), true);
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

    /**
     * Set to true when a REFRESHFILES event names an attachment of the selected message.
     */
  /**
   * Forces handleTableChange to process attachments again even for the same message;
   * handleTableChange always clears it before returning.
   */
    private boolean attachmentsChanged = false;
    int selectionIndex = 0;
    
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
                MessageResultSet.markTablesDirty(this.session, userCode);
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
                                                    final MessageRow messageListItem = (MessageRow)this.messageModel.getRows().get(index);
                                                    if (messageListItem.message.isUnread()) {
                                                        ++unreadCount;
                                                    }
                                                    // Equal folder codes mean the message stayed in the
                                                    // same folder, so the call gets the extra true flag.
                                                    // Otherwise the row is first marked read.
                                                    if (firstFolderCode == secondFolderCode) {
                                                        this.deleteMessage(messageListItem.message, false, false, true);
                                                    }
                                                    else {
                                                        messageListItem.message.setUnread(false);
                                                        this.removeMessage(messageListItem.message, false, false);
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
                                        this.appContext.requestRefresh(100, dataCode, userCode, this, RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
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
                MessageResultSet.markTablesDirty(this.session, userCode);
                final AccessEntry userAccess = this.getUserAccess(100, userCode);
                // Compares the access level held by getUserAccess with a fresh settings entry. A
                // refresh is requested only when they differ.
                if (userAccess.accessLevel != this.userSettings.getAccessEntry(100, userCode, true).accessLevel) {
                    this.appContext.requestRefresh(100, dataCode, userCode, this.screenRefresher, RefreshScreenInterface.RefreshType.REFRESHUSERCACHE, null);
                    break;
                }
                break;
            }
            case 36: {
                MessageResultSet.markTablesDirty(this.session, userCode);
                // The user cache is reloaded if either access source gives a positive level, or if
                // the user has a shared inbox entry or an inbox access record in settings.
                if (this.getUserAccess(100, userCode).accessLevel > 0 || this.userSettings.getAccessEntry(100, userCode, true).accessLevel > 0 || this.hasFolder(GroupFolderData.RecordType.INBOX, userCode) || this.userSettings.hasAccessRecord(GroupFolderData.RecordType.INBOX, false, userCode)) {
                    this.appContext.requestRefresh(100, dataCode, userCode, this.screenRefresher, RefreshScreenInterface.RefreshType.REFRESHUSERCACHE, null);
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
                    list.addAll(this.getMessageModel().readMessages(groupFolderData, resultSet, 1));
                    // Each result set is closed once its rows are turned into messages.
                    resultSet.close();
                }
            }
        }
        return (MessageData[])list.toArray(new MessageData[list.size()]);
    }
    
    /**
     * Shows the rows of messages a sync already stored into node's items when node is the folder
     * shown (addMessages skips messages its node already holds), filtered like addMessages.
     */
    public void addMessagesToNode(final MessageData[] messages, final FolderNode node) {
        final ArrayList<MessageRow> rows = new ArrayList<MessageRow>();
        for (final MessageData message : messages) {
            final MessageRow item = new MessageRow(message, null);
            if (node == this.getSelectedFolder() && this.indexOfMessage(message) == -1
                    && (!this.isFolderSelected() || this.matchesFilter(ApplicationInterface.ModuleType.MESSENGER, item))) {
                rows.add(item);
            }
        }
        if (rows.size() > 0) {
            synchronized (node) {
                final int firstRow = this.getMessageModel().getRows().size();
                this.getMessageModel().getRows().addAll(rows);
                this.getMessageModel().fireTableRowsInserted(firstRow, this.getMessageModel().getRows().size() - 1);
            }
            this.updateStatusLabels();
        }
    }

    /**
     * Puts each message into every folder node it belongs to, skipping nodes that already hold it.
     * It collects table rows for the selected folder and the nodes whose unflagged pending count
     * changed. All node refreshes come first, then all count updates, and then the new rows are
     * appended to the table in one batch.
     */
    public void addMessages(final MessageData[] messages, final boolean notify) {
        final ArrayList<FolderNode> list = new ArrayList<FolderNode>(2);
        final ArrayList<MessageRow> list2 = new ArrayList<MessageRow>();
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
                        final MessageRow item = new MessageRow(message, null);
                        node.addItem(message);
                        if (node == this.getSelectedFolder()) {
                            // While a folder is selected, the row is shown only if it matches the
                            // module's current filter. Otherwise every new row of the selected
                            // node is shown.
                            if (this.isFolderSelected()) {
                                if (this.matchesFilter(ApplicationInterface.ModuleType.MESSENGER, item)) {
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
            this.messageTable.attachScrollPane(this.messageListScroll, true);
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
    public void refreshScreen(final RefreshScreenInterface.RefreshType refreshScreenInterface$RefreshType, final Object o) {
        if (null != refreshScreenInterface$RefreshType) {
            switch (refreshScreenInterface$RefreshType) {
                case UPDATEPREFFOLDERS: {
                    // The session user's own code is passed with action 36 and a zero argument; the
                    // user's own tree is rebuilt from the folders read again from the server.
                    this.performMessageAction(36, this.session.getUserIDCode(), 0);
                    this.reloadFolders();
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
                            this.loadMessagesById(event.attachment.getMessageCode(), true);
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
        this.screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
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
    List getUserList() {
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
        list.add(new GroupFolderData(0, userCode, 0, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Inbox"), 0, GroupFolderData.RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 1, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Outbox"), 0, GroupFolderData.RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 2, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent_Items"), 0, GroupFolderData.RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 3, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Drafts"), 0, GroupFolderData.RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 4, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Templates"), 0, GroupFolderData.RecordType.INBOX));
        list.add(new GroupFolderData(0, userCode, 5, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Deleted_Items"), 0, GroupFolderData.RecordType.INBOX));
    }
    
    /**
     * Uses the access entries loaded by loadUserList when present. A user with no entry gets a new one
     * built with access 0 and no extra data. Before loading, it asks the user settings instead.
     */
    AccessEntry getUserAccess(final int moduleCode, final int userCode) {
        final AccessEntry[] accessEntries = this.accessEntries;
        if (accessEntries == null) {
            return this.userSettings.getAccessEntry(moduleCode, userCode, true);
        }
        for (final AccessEntry accessEntry : accessEntries) {
            if (accessEntry.userCode == userCode) {
                return accessEntry;
            }
        }
        return new AccessEntry(userCode, 0, null);
    }
    
    /**
     * Returns true when any loaded shared folder entry has the given user code.
     */
    boolean hasFolder(final GroupFolderData.RecordType groupFolderData$RecordType, final int userCode) {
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
     * Rebuilds folders2, accessEntries, folders and the cached user list under folderLock, and
     * returns the new user list. When the user is subscribed and online, each access rule is
     * matched to its listed user, which gets an access type and an icon. Users whose access level
     * has a non-zero low nibble also get default folders. The user list is sorted, and the session
     * user's inbox entry is put first.
     */
    ArrayList loadUserList() {
        synchronized (this.folderLock) {
            this.folders2 = this.userSettings.getGroupFolderData(GroupFolderData.RecordType.INBOX, false);
            this.userSettings.getUserColorsAndSettingsData(100);
            final ArrayList<GroupFolderData> list = new ArrayList<GroupFolderData>();
            final ArrayList list2 = new ArrayList();
            this.addDefaultFolders(this.session.getUserIDCode(), list);
            final ImageIcon fullAccessIcon = IconLoader.getIcon("FullAccess");
            final ImageIcon readOnlyIcon = IconLoader.getIcon("ReadOnlyAccess");
            if (this.userSettings.isSubscribedUser("GOLD1", false, null, null) && !this.session.isWorkingOffline()) {
                final UserInfoData[] userInfoData = this.appContext.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);
                this.accessEntries = this.userSettings.getAccessEntries(100);
                final AccessEntry[] accessEntries = this.accessEntries;
                for (int length = accessEntries.length, i = 0; i < length; ++i) {
                    final AccessEntry accessEntry = accessEntries[i];
                    final UserInfoData[] array = userInfoData;
                    for (int length2 = array.length, j = 0; j < length2; ++j) {
                        final UserInfoData userInfoData2 = array[j];
                        if (userInfoData2.getUserCode() == accessEntry.userCode) {
                            userInfoData2.setAccessType(accessEntry.accessLevel);
                            // Only the low four bits choose the icon: 2 gives the full-access icon
                            // and 1 the read-only icon. For example, a level of 0x12 has low bits
                            // 2, so it gets the full-access icon and its default folders.
                            if ((accessEntry.accessLevel & 0xF) == 2) {
                                userInfoData2.setIcon(fullAccessIcon);
                            }
                            else if ((accessEntry.accessLevel & 0xF) == 1) {
                                userInfoData2.setIcon(readOnlyIcon);
                            }
                            list2.add(userInfoData2);
                            if ((accessEntry.accessLevel & 0xF) > 0) {
                                this.addDefaultFolders(accessEntry.userCode, list);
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
            if (this.accounts[i].accountCode == messageContent.accountCode) {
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
            final MessageContent accountForMessage = this.findAccountForMessage(messageData, true);
            if (accountForMessage != null && accountForMessage.ownerCode == this.session.getUserIDCode()) {
                return accountForMessage;
            }
            final MessageContent[] accounts = this.accounts;
            for (int length = accounts.length, i = 0; i < length; ++i) {
                final MessageContent messageContent = accounts[i];
                if (messageContent.accountCode == messageData.referenceCode || (accountForMessage != null && messageContent.getAddress().equalsIgnoreCase(accountForMessage.getAddress()))) {
                    return messageContent;
                }
            }
        }
        final MessageContent[] accounts2 = this.accounts;
        for (int length2 = accounts2.length, j = 0; j < length2; ++j) {
            final MessageContent messageContent2 = accounts2[j];
            if (messageContent2.isInbox()) {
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
                    messageContent.accountName = accountName;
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
            if (messageContent.accountCode == code) {
                return messageContent;
            }
        }
        if (includeShared && this.attachmentsCopy != null) {
            final MessageContent[] attachmentsCopy = this.attachmentsCopy;
            for (int length2 = attachmentsCopy.length, j = 0; j < length2; ++j) {
                final MessageContent messageContent2 = attachmentsCopy[j];
                if (messageContent2.accountCode == code) {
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
     * Returns the first account with the given user code that is available and whose URL (the one
     * its IMAP folders carry) equals the given one, ignoring case. A null account array gives null.
     */
    public static MessageContent findAccountByUrl(final MessageContent[] accounts, final String address, final int userCode) {
        if (accounts == null) {
            return null;
        }
        for (int length = accounts.length, i = 0; i < length; ++i) {
            final MessageContent messageContent = accounts[i];
            if (messageContent.ownerCode == userCode && messageContent.isEnabled() && messageContent.getUrl().equalsIgnoreCase(address)) {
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
	//   public void saveUserProperties(com.uvc.services.UserPreferenceDataInterface.StoreType type)

    private UserInfoData[] activeUser = new UserInfoData[0];

    /**
     * Both flags are set before refreshScreen runs, so anything the refresh reads already sees a
     * pending full refresh.
     */
    public void reconnectNotify() {
        this.needsRefresh = true;
        this.initialState = true;
        OutboxSender.clearUploadedIds();
        this.folderCacheManager.reset();
        this.screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.RECONNECTNOTIFY, null);
        this.commandDispatcher.reset();
    }

    public ApplicationInterface.ModuleType getModuleType() {
        return ApplicationInterface.ModuleType.MESSENGER;
    }

    /**
     * The dialog is created lazily once and then reused; refreshAccountMessages shows it as the
     * progress window.
     */
    public AppDialog getParentFrame() {
        if (this.dialog == null) {
            this.dialog = SendRecvSummaryPanel.createDialog(DialogUtils.getFrameForComponent(this));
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
        AccountSetupPanel setupPanel = new AccountSetupPanel(getOwnerName(), new com.uvc.data.AccountManager(), null, this.appContext, this);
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
        PopupMenuUtils.packWindow(textDialog, true, true);
        if (asSheet) {
            textDialog.showDialog(this.appContext.getDesktopExtensions().getGlassPaneParent(this), () -> {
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
        if ((this.session.isDisconnected()) && (this.session.getLocalInfo().getAddress() == null)) {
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
            account.lastSyncDate = Calendar.getInstance().getTime();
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
            account = findAccountByCode(message.referenceCode, allowShared);
            // For a message in another user's folder, an unmatched account code yields a new
            // placeholder account on every call, with an empty name and a sync date at the epoch.
            if ((account == null) && (allowShared) && (message.getFolderUserCode() != this.session.getUserIDCode())) {
                UVCLogger.log(UVCLogger.INFO, "Returning shared email account for message: " + message.getDBCode());
                account = new MessageContent(message.referenceCode, message.getFolderUserCode(), "", 1, 0);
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
    public boolean isSpecialFolder(FolderNode folder) {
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
            if (detailPanel.isShowingMessage(message, true)) {
                return window;
            }
        }
        return null;
    }

    /**
     * With user code 0 the whole cache, the user list and the session tree root are dropped, and folderNodes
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
            // the user list and its folders (folders2) are read again on the next getUserList
            this.cachedUserList = null;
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
    private CompletionLatch loadFolderData() {
        CompletionLatch actionsLoaded = new CompletionLatch();
        CompletionLatch filtersLoaded = new CompletionLatch();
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
                filter.actions = new ArrayList<>();
                for (ActionFilter action : actions) {
                    // Actions attach by filter code to both FILTER filters and flagged searches;
                    // search-folder filters get none.
                    if (action.filterCode == filter.id) {
                        filter.actions.add(action);
                    }
                }
            }
            for (MessageFilter filter : this.flaggedSearches) {
                filter.actions = new ArrayList<>();
                for (ActionFilter action : actions) {
                    if (action.filterCode == filter.id) {
                        filter.actions.add(action);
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
        saveUserProperties(com.uvc.services.UserPreferenceDataInterface.StoreType.LOCALSTORE);
        clearUserFolders(0);
        // the folders are read from the server again (the "groupFolders" listener of initialize)
        this.userSettings.reloadFolders();
        this.selectedMessage = null;
        this.contextFolder = null;
        this.screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
    }

    /**
     * Resets and reuses loadingLatch, so a caller waiting on an earlier load waits on this one
     * too.
     */
    final CompletionLatch loadUserData(int userCode) {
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
            MessageContent[] summaryAccounts = this.accounts;
            SwingUtilities.invokeLater(() -> SendRecvSummaryPanel.setAccounts(summaryAccounts));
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
    private CompletionLatch reloadUserFolders() {
        this.selectedMessage = null;
        this.contextFolder = null;
        // The cursor and the hidden container are left for the code that waits on the returned
        // latch to restore.
        setCursor(Cursor.getPredefinedCursor(3));
        this.containerPanel.setVisible(false);
        // Marking the message, account and security caches dirty comes before the loaders start,
        // so the loaders query fresh data.
        MessageResultSet.markTablesDirty(this.session, 0);
        EmailAccountCache.markEmailAccountsDirty(this.session, 0);
        MessageSecurityQuery.invalidateCache(this.session, 0);
        CompletionLatch filtersLoaded = loadFolderData();
        loadUserData(this.session.getUserIDCode());
        CompletionLatch foldersLoaded = new CompletionLatch();
        this.appContext.getThreadPool().invokeInBackground(() -> MessageResultSet.refreshIfNeeded(this.session.getUserIDCode(), this.appContext, true));
        this.appContext.getThreadPool().invokeInBackground(new CategoryLoadTask(this, filtersLoaded, foldersLoaded));
        return foldersLoaded;
    }

    /**
     * Runs after the folder arrays are loaded; it builds or reuses a tree, restores the expanded
     * nodes, rebuilds the folder buttons and selects a node.
     */
    public final void refreshFolderTree() {
        if (this.folderNodes == null) {
            this.folderNodes = new ArrayList<>();
        }
        UserColorsAndSettingsData[] folderColors = this.userSettings.getUserColorsAndSettingsData(100);
        UserColorsAndSettingsData[] customFolderColors = this.userSettings.getUserColorsAndSettingsData(101);
        if (this.currentMessage == null) {
            this.currentMessage = new FolderTreeNode("Users");
            this.activeMessage = buildFolderTree(getInboxUser(), this.currentMessage, folderColors, customFolderColors);
        }
        com.uvc.ui.tree.IconTreeNode selectedNode;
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
    private FolderNode buildFolderTree(UserInfoData user, FolderTreeNode rootNode, UserColorsAndSettingsData[] folderColors, UserColorsAndSettingsData[] customFolderColors) {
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
        this.inboxFolder = new FolderNode(new GroupFolderData(0, user.getUserCode(), 15, "", 0, GroupFolderData.RecordType.INBOX));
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
            this.nextMessage = new FolderTreeNode(LocaleUtils.getString("Resources/LocaleInfo", "Search_Folders"), PopupMenuUtils.isLargeIcons() ? new ImageIcon(getClass().getResource("/Icons/SearchFolder24.png")) : new ImageIcon(getClass().getResource("/Icons/SearchFolder20.png")), null, null);
            rootNode.add(this.nextMessage);
            for (MessageFilter searchFilter : this.messageRowsCopy) {
                if (!searchFilter.isActive()) {
                    continue;
                }
                // Search nodes use type 1000, so a saved key "1000_n" restores the search folder
                // whose filter code is n.
                FolderNode searchNode = new FolderNode(new GroupFolderData(0, user.getUserCode(), 1000, searchFilter.toString(), 0, GroupFolderData.RecordType.INBOX));
                searchNode.folderKeys = searchFilter;
                this.nextMessage.add(searchNode);
                if ((lastType == 1000) && (lastFolderCode == searchFilter.id)) {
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
                BufferedImage tintedImage = tinter.filter(ImageSizer.createFilterOp(folderIcon), null);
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
                    folderNode.itemIndex = account.accountCode;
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
                        if ((primaryRoot == null) && (account != null) && (account.isInbox())) {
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

    /**
     * Rules that runRules runs after the user's rules. It starts empty, so its loop does nothing
     * until rules are set.
     */
    MessageFilter[] filters = new MessageFilter[0];
    UserInfoData userInfo;
    private ScheduledFuture scheduledRefresh = null;
    private boolean loading = false;
    public boolean refreshRequested = false;
    public FolderNode primaryFolder;
    FolderNode selectedFolder;
    private final ArrayMap itemMap = new ArrayMap();
    final LinkedList pendingMessages = new LinkedList<>();
    private MessageFilter[] filtered;
    JPanel folderTreePanel;
    private JPanel messageListPanel;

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
        // The user's rules run before those in filters, and each runs only when enabled. All of
        // them run in one task, so their actions are applied in that order.
        Runnable rulesTask = () -> {
            for (MessageFilter rule : userSettings.getFilters(common.FilterType.FILTER)) {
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
    public void runRule(MessageFilter rule, MessageData[] messageItems, FolderNode parentNode, Runnable updateHandler) {
        ArrayList actualMessages = new ArrayList();
        // Criterion keys 6 and 7 need recipient data, so recipients are fetched once for all
        // messages before any matching. The loop stops at the first such key so the fetch is not
        // repeated.
        for (Object criterion : rule.rules) {
            FilterRule filterRule = (FilterRule) criterion;
            if ((filterRule.field == 6) || (filterRule.field == 7)) {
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
    void runRuleActions(MessageFilter rule, MessageData[] messageItems,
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
                switch (action.action) {
                    case 0:
                    case 1: {
                        try {
                            // The argument holds tab-separated parts, with the target folder code
                            // in the second part. An empty argument skips the action, and an
                            // argument with only one part throws, which the catch below turns into
                            // a skip.
                            if (action.value.length() == 0) {
                                break;
                            }
                            String[] folderParts = StringUtils.split(action.value, '\t');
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
                                // A target folder of type 5 is handled through groupMessagesByFolder
                                // instead of a move edit, and type 1 actions skip such a folder.
                                if (entryNode.getData().getType() == 5) {
                                    if (action.action == 1) {
                                        break;
                                    }
                                    success = (groupMessagesByFolder(session, messageItems, false, null).size() > 0);
                                    if (success) {
                                        scheduleRuleUpdate(action, messageItems, sourceFolder, entryNode, null);
                                    }
                                    break;
                                }
                                // Whether the action is type 1 is passed as a boolean flag of
                                // MoveMessagesEdit, which separates it from type 0 for the same
                                // move; only type 0 records moveFolder.
                                MoveMessagesEdit folderMoveTask = new MoveMessagesEdit(this, messageItems, sourceFolder, entryNode,
                                        action.action == 1, hideErrors, hideErrors);
                                success = folderMoveTask.execute();
                                if ((success) && (action.action == 0)) {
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
                            int originalMessageID = NumberUtils.toInt(action.value, 0);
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
                                action.action == 4, 128, hideErrors, hideErrors);
                        success = flagsMoveTask.execute();
                        if (success) {
                            scheduleRuleUpdate(action, messageItems, sourceFolder, null, flagsMoveTask);
                        }
                        break;
                    }
                    case 6: {
                        // Type 6 reports success when groupMessagesByFolder returns at least one
                        // entry; scheduleRuleUpdate then removes the messages from the source
                        // folder.
                        success = (groupMessagesByFolder(session, messageItems, false, null).size() > 0);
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
                            messageIDs[i] = action.value;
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
                                action.action == 9, 8192, hideErrors, hideErrors);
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
                                    final com.uvc.gui.BackgroundTask task) {
        // Runs on the event thread. Type 6, and type 0 into a folder of type 5, remove the
        // messages from the source folder's list. Both are scheduled with a null task, so this
        // condition keeps runSwingUpdate from being called on it. moveFolder is read only for type
        // 0, which always passes the target node. Other listed types run the Swing update of their
        // edit.
        SwingUtilities.invokeLater(() -> {
            if ((action.action != 6) && ((action.action != 0) || (moveFolder.getData().getType() != 5))) {
                if ((action.action == 0) || (action.action == 1) || (action.action == 4) || (action.action == 5)
                        || (action.action == 8) || (action.action == 9) || (action.action == 10)) {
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
                    switch (action.action) {
                        case 2: {
                            for (MessageData messageItem : messageItems) {
                                showMessageWindow(messageItem, new MessageRecipientData[]{new MessageRecipientData(
                                        5, 0, 0, action.value)}, false);
                            }
                            break;
                        }
                        case 3: {
                            try {
                                int originalMessageID = NumberUtils.toInt(action.value, 0);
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

    // ==== end of part A ====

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

    /** The messages of the user's Templates folder (folder code 0, type 4), to reply with; loaded when not yet. */
    public List getTemplates() {
        return getMessagesInFolder(new GroupFolderData(0, session.getUserIDCode(), 4, "", 0, GroupFolderData.RecordType.DEFAULT), false);
    }

    /**
     * Ties the message to the mail account it is sent from (its account code, see
     * findAccountForMessage); null unties it, so the default account is used.
     */
    void setMessageContent(MessageData message, MessageContent account) {
        message.referenceCode = account == null ? 0 : account.accountCode;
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
        final int preScrollMode = messageListScroll.getViewport().getScrollMode();

        final boolean useAdvancedSearchCriteria = (searchPanel.advancedSearchToggle.isSelected());
        final boolean useQuickSearchCriteria = (!useAdvancedSearchCriteria && (searchText.length() > 0));
        // Any quick or advanced search combined with a row selection makes the load run delayed.
        // Quick search counts only when advanced search is off and the search text is non-empty.
        final boolean isRunDelayed = ((selectTableRow) && (((useQuickSearchCriteria || useAdvancedSearchCriteria))));

        // The wait overlay and cursor show for a row selection when the folder needs a reload, a
        // search is active or the folder is already loaded.
        if (selectTableRow && ((folderPanel.needsReload()) || (isRunDelayed || folderPanel.loaded))) {
            activeOverlay.setVisible(true);
            messageListScroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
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
            if ((account == null) || (!account.isEnabled())) {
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
        textContents.append((account == null) ? 0 : account.accountCode).append('\r');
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
        clientContext.getStatusBar().notifyEvent(AlertType.NEWREFRESHCACHEMESSAGE, destContact.computeHandleText(), destContact, null, DialogUtils.getFrameForComponent(this), null);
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
        // Every other type, and type 100 once handled, is passed on to the module's cache with the
        // parsed values and all fields.
        refreshCache(folderType, lastValidRecordID, parts);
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
            clientContext.getStatusBar().notifyEvent(AlertType.REQUESTFILEMESSAGE, destContact.computeHandleText(), destContact, null, DialogUtils.getFrameForComponent(this), null);
            FileRequestHandler fileReq = new FileRequestHandler(appContext, userSettings, userSettings.getDownloadDirectory());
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
            messageData.messageSize = messageText.length();
            messageData.attachmentsSize = message.getAttachmentsSize();

            // The recipients blob (encrypted by the sender, see MessageData.sendInstantMessage) is
            // read only when flag 0x10000 is set and the message carries one; flag 0x40000 adds bit 2.
            if (((message.getMessageFlags() & 0x10000) > 0)
                    && (message instanceof ChannelRequest)) {
                if (((ChannelRequest) message).recipientsBlob != null) {
                    messageData.setRecipientsFromBlob(((ChannelRequest) message).recipientsBlob.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            if ((message.getMessageFlags() & 0x40000) > 0) {
                messageData.statusFlags |= 2;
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
                    // Flag 0x1000 (attachments stored) tells the attachment listeners that the
                    // session user's attachments are stored (100 percent, done).
                    userSettings.notifyProgress(100, session.getUserIDCode(), false, true);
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
            msgDialog = createMessageWindow((List) null, true, true);
        } else if (!appContext.isTabbedApplication() && SystemUtils.isDesktopSession() && userSettings.openMessageWindows) {
            msgDialog = createMessageWindow((List) null, true, true);
        }
        AlertType alertType = AlertType.NEWINSTANTMESSAGE;
        // Request messages get the request alert even when the command is 7.
        if (messageData.isRequestMessage()) {
            alertType = AlertType.NEWREQUEST;
        } else if (messageData.getCmd() == 7) {
            alertType = AlertType.NEWALERT;
        }
        // An alert tied to a new-message dialog has no open task; otherwise the alert is shown on
        // the frame, with a task that opens the message. Without sender info, the name text is
        // empty.
        if (msgDialog instanceof NewMessageDialog) {
            clientContext.getStatusBar().notifyEvent(alertType, (messageData.isFromUserInfoSet() ? messageData.getFrom()[0].toString(false) : ""), null, messageData.getSubject(), (NewMessageDialog) msgDialog, null);
        } else {
            clientContext.getStatusBar().notifyEvent(alertType, (messageData.isFromUserInfoSet() ? messageData.getFrom()[0].toString(false) : ""), null, messageData.getSubject(), DialogUtils.getFrameForComponent(this), createOpenTask(messageData));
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
                if (messageData.isRequestMessage() && ((messageData.statusFlags & 0x30) == 0)) {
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

	/*
	 * Drives the mailbox screen: it turns menu and toolbar commands into message, folder, search and
	 * view operations, and raises new-mail alerts. actionPerformed is the single entry point for
	 * commands and sends each command string to a helper. Those helpers share the current selection
	 * (selectedMessage, currentFolder, contextFolder) and the search state (searchText, busy).
	 * markChanged and clearChangedIfStale guard a pending-change flag with a timestamp under
	 * changeLock. Most operations end by calling selectFolder on currentFolder, which re-applies the
	 * active filter and search text to the message list. Long work such as downloads, ticket claims
	 * and syncs goes to background tasks, and the wait cursor is set before each one starts.
	 */
	/**
	 * The class listens to its own widgets: commands arrive through actionPerformed as ActionListener,
	 * and key and list-selection events arrive through the other listener interfaces.
	 */

	private boolean initialized = false;
	private FolderNode lastOpenedFolder;
	final LinkedList messageQueue = new LinkedList<>();
	final HashMap messageIndex = new HashMap<>();
	/**
	 * The MIME type is Java's JVM-local object-reference type, so a drag carries a reference to
	 * the object inside the same JVM rather than a transferable copy.
	 */
  /**
   * Flavor used to drag nodes inside the JVM
   */
	static final DataFlavor DRAG_NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
	/**
	 * changePending and lastChangeTime are read and written together under changeLock, so a clear
	 * cannot slip in between a newer change's timestamp and its flag.
	 */
	/**
	 * While false, isFilterInactive reports no filtering and matchesFilter never rebuilds search
	 * results.
	 */
	private boolean changePending = false;
	private JPanel bottomPanel;

	/**
	 * Does nothing for an empty list. Otherwise every message, hidden ones included, goes to
	 * performMessageActionOnMessages, but only non-hidden messages are counted. An alert appears
	 * only when that count is above zero and the folder is the root, drafts or an IMAP inbox
	 * folder. Example: three messages with one hidden give count 2, so a NEWMESSAGES alert with
	 * the "You_have" text and 2 is shown. A single visible message gives a NEWEMAILMESSAGE alert
	 * with its sender and subject instead.
	 */
	public void notifyNewMessages(ArrayList messages, FolderNode folder) {
		MessageData lastMessage = null;
		boolean enforceDutyPolicies = false;
		if (messages.size() > 0) {
			int count = 0;
			for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
				MessageData message = (MessageData) iterator.next();
				if (message.isFlagged()) {
					continue;
				}
				lastMessage = message;
				if (message.isUnread())
					enforceDutyPolicies = true;
				count++;
			}

			// A null folder maps to code 0, which is passed as both folder arguments. The message
			// action still runs, but the folder != null check below suppresses any alert.
			int folderCode = folder != null ? folder.getData().getFolderCode() : 0;
			performMessageActionOnMessages(1,
					(MessageData[]) messages.toArray(new MessageData[messages.size()]), session.getUserIDCode(),
					folderCode, folderCode, count, 0, 0);
			if (count > 0 && folder != null) {
				if (folder == rootFolder || folder == draftsFolder || folder.getData().isIMAPInboxFolder()) {
					if (count == 1 && lastMessage != null) {
						String sender = "";
						// The sender stays an empty string unless the message has its from-user
						// info set, so the alert may show no sender.
						if (lastMessage.isFromUserInfoSet()) {
							sender = lastMessage.getFrom()[0].toString(false);
						}
						clientContext.getStatusBar().notifyEvent(AlertType.NEWEMAILMESSAGE, sender, null,
								lastMessage.getSubject(), DialogUtils.getFrameForComponent(this),
								createOpenTask(lastMessage));
					} else
						clientContext.getStatusBar().notifyEvent(AlertType.NEWMESSAGES, "", null,
								LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You_have") + ' '
										+ Integer.toString(count),
								DialogUtils.getFrameForComponent(this), null);
					// Event 11 is raised only when at least one visible message is unread, and
					// only on the alert path above.
					if (enforceDutyPolicies) {
						appContext.fireEvent(11, session.getUserIDCode(), null);
					}
				}
			}
		}
	}

	/**
	 * Captures the message, so clicking the alert later opens that message even if the selection
	 * has changed since.
	 */
	private Runnable createOpenTask(MessageData message) {
		return () -> openMessage(message);
	}

	/**
	 * A null command is ignored. Most literal commands are matched with ==, so the sender must
	 * pass the identical String instance. Prefixed commands are matched with startsWith and then
	 * equals on the suffix. Exact branches are tested first, so the bare "FollowUpAction" opens
	 * the properties dialog, while "FollowUpAction0" and its siblings fall through to the due-date
	 * branch further down.
	 */
	@Override
	public void actionPerformed(ActionEvent av) {
		String command = av.getActionCommand();
		if (command == null) {
			return;
		}
		if (command == "FindToggleButtonAction")
			searchPanel.advancedSearchToggle.doClick();
		else if (command == "EditAction")
			openMessage(selectedMessage);
		else if (command == "DeleteAction")
			deleteSelectedMessages();
		else if (command == "ResendAction")
			editSelectedMessage();
		else if (command == "ReplyAction")
			showSelectedMessage(false);
		else if (command == "ReplyAllAction")
			showSelectedMessage(true);
		else if (command == "ReplyTemplateAction")
			promptForRecipients(selectedMessage);
		else if (command == "NewAction") {
			resetNavigation(av);
		} else if (command == "ForwardAction") {
			openSelectedMessage();
		} else if (command == "ForwardAsAttachmentAction") {
			sendAsEmailAttachments(getSelectedMessages());
		} else if (command == "ViewDetailsAction") {
			// With no selection, an empty message or command code 120 or 7, a dialog titled "UVC"
			// with empty text is shown in place of the message details.
			if (selectedMessage == null || !selectedMessage.isSaved() || selectedMessage.getCmd() == 120
					|| selectedMessage.getCmd() == 7) {
				showInputDialog(DialogUtils.getFrameForComponent(this), "UVC", "", false, null);
				return;
			}

			showInputDialog(DialogUtils.getFrameForComponent(this), selectedMessage.getSubject(),
					selectedMessage.getMessageString(0), false, null);
		} else if (command == "MoveAction" || command == "CopyAction") {
			// Move and copy share one call, and the last argument is true only for CopyAction.
			openMessageDialog(getSelectedMessages(), currentFolder, DialogUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this), command == "CopyAction");
		} else if (command == "FollowUpAction") {
			showPropertiesDialog(selectedMessage, DialogUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this));
		} else if (command == "CategoryAction") {
			showCategoryPicker(getSelectedMessages(), DialogUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this));
		} else if (command.startsWith("CategoryTypeAction")) {
			// The text after the prefix is the category name. "CategoryTypeActionWork" adds
			// category "Work" to every selected message.
			applyCategory(getSelectedMessages(), command.substring("CategoryTypeAction".length()), true);
		} else if (command == "EditMenuAction") {
			showEditMenu();
		} else if (command == "SyncMessagesAction") {
			// Receiving runs before sending. ReceiveAllAction and SendAllAction each run only one
			// of the two steps.
			refreshAccountMessages(true);
			loadOutboxMessages(true);
		} else if (command == "ReceiveAllAction") {
			refreshAccountMessages(true);
		} else if (command == "SendAllAction") {
			loadOutboxMessages(true);
		} else if (command == "PreviousAction") {
			goToPreviousMessage(av);
		} else if (command == "NextAction") {
			goToNextMessage(av);
		} else if (command == "MarkReadAction") {
			searchReceived(true);
		} else if (command == "MarkUnreadAction") {
			searchReceived(false);
		} else if (command == "MarkJunkAction") {
			searchSent(true);
		} else if (command == "MarkNotJunkAction") {
			searchSent(false);
		} else if (command == "HistoryAction") {
			openComposeWindow(av);
		} else if (command == "PrintAction") {
			printMessage(av);
		} else if (command == "NewSearchFolderAction") {
			openSearchFolderDialog(true, true);
		} else if (command == "EditSearchFoldersViewsAction")
			editSearchViews();
		else if (command == "NewFolderAction")
			showFolderDialog(true);
		else if (command == "EditFolderAction")
			showFolderDialog(false);
		else if (command == "DeleteFolderAction")
			confirmDeleteFolder();
		else if (command == "DeleteAllAction") {
			// Only acts when the context folder is a deleted-items folder. The warning text has %1
			// replaced by the folder's name, and the answer is handled by a MessageCommandHandler
			// bound to that folder.
			if (contextFolder != null && isDeletedFolder(contextFolder)) {
				int defaultOption = 0;
				DialogUtils.showConfirm(DialogUtils
						.getFrameForComponent(this), StringUtils.replace(
						LocaleUtils.getString("Resources/Messenger/LocaleInfo",
								"EmptyTrashWarning"), "%1", contextFolder
								.toString()), LocaleUtils.getString(
						"Resources/MainPackage/LocaleInfo", "Info"), defaultOption, 3,
						25, new MessageCommandHandler(this, contextFolder),
						true);
			}
		} else if (command == "HideFromPanelAction") {
			// Skipped for folder code 0. Bit 128 is ORed into the folder's flags and saved with a
			// wait cursor showing. The rollover button is removed from the bar only when the save
			// reports success.
			if (contextFolder != null && contextFolder.getData().getFolderCode() != 0) {
				contextFolder.getData().setBitflags(contextFolder.getData().getBitflags() | 128);
				setCursor(Cursor.getPredefinedCursor(3));
				boolean saved = FolderStore.saveFolder(session, contextFolder.getData(), false, true);
				setCursor(null);
				if (saved)
					folderListener.removeFolderButton(folderListener.rolloverButton);
			}
		} else if (command == "EditGroupAction")
			editGroup(DialogUtils.getFrameForComponent(this));
		else if (command == "RefreshAction") {
			needsRefresh = true;
			screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
		} else if (command == "SetupProfilesAction") {
			clientContext.showPreferences(av);
		} else if (command == "FindAction") {
			runSearch(false);
		} else if (command == "QuickFindAction`") {
			runSearch(true);
		} else if (command == "SaveAction") {
			openSearchFolderDialog(false, true);
		} else if (command == "BlockRemoteImagesAction ") {
			contentController.reset();
			selectMessage(false, true);
		} else if (command == "ShowAllAction") {
			// Needs a selected message with at least one sender, because getFrom()[0] is read with
			// no check.
			scheduleRecipientSync(selectedMessage.getFrom()[0].getEmailAddress());
			contentController.reset();
			selectMessage(false, true);
		} else if (command == "ShowAutoAction" || command == "ShowPlainAction" || command == "ShowAllHeadersAction") {
			// When the command comes from a menu item, the menu item's checked state is copied
			// onto the matching toolbar button. The preferences below are then read from the
			// buttons, so both controls stay in step.
			if (av.getSource() instanceof JMenuItem) {
				if (command == "ShowAutoAction")
					plainTextButton.setSelected(searchPanel.showHtmlItem.isSelected());
				else if (command == "ShowPlainAction")
					showPlainButton.setSelected(searchPanel.showPlainItem.isSelected());
				else if (command == "ShowAllHeadersAction")
					headersButton.setSelected(searchPanel.showAllHeadersItem.isSelected());
			}
			// Stored as 1 for selected and 0 otherwise. Re-selecting the message then redraws it
			// with the new settings.
			preferences.setInt(null, "MessageViewTextType", showPlainButton.isSelected() ? 1 : 0);
			preferences.setInt(null, "MessageViewTextHeaders", headersButton.isSelected() ? 1 : 0);
			selectMessage(false, true);
		} else if (command == "ShowDetailPaneAction")
			getTree().setDetailPaneVisible(!getTree().isDetailPaneVisible(), false);
		else if (command == "DetailPaneLocationAction") {
			if (searchPanel.rightPaneItem.isSelected())
				getTree().setDetailPaneLocation(1);
			else
				getTree().setDetailPaneLocation(0);
		} else if (command == "SaveAsAction") {
			saveMessages(getSelectedMessages(), this);
		} else if (command == "ExportAction") {
			new ExportWizard(DialogUtils.getFrameForComponent(this), false, this, session, appContext).setVisible(true);
		} else if (command == "CreateFilterFromEmailAction") {
			if (selectedMessage == null)
				return;
			String handle = selectedMessage.getHandle();
			if (handle != null && handle.length() > 0)
				createFilterFromEmail(handle);
		} else if (command == "ApproveButtonAction" || command == "DeclineButtonAction")
			respondToReceiptRequest(selectedMessage, command == "ApproveButtonAction");
		else if (command == "LinksAction") {
			openContactLink(selectedMessage, "NewContactLinkTaskAction", true, false);
		} else if (command == "ExpandAllAction") {
			// Fixed divider position of 230 pixels. CloseAction restores the default, which needs
			// contentSplit to be a FolderPanelLayout, or the cast throws.
			contentSplit.setDividerLocation(230);
		} else if (command == "CloseAction") {
			contentSplit.setDividerLocation(((FolderPanelLayout) contentSplit).getDefaultDividerLocation());
		} else if (command == "ContactAction") {
			showContactPicker(getSelectedMessages(), DialogUtils.getFrameForComponent(this),
					appContext.getDesktopExtensions().getGlassPaneParent(this));
		} else if (command == "ClaimTicketAction") {
			claimTicket();
		} else if (command == "ShowEmbeddedImagesAction") {
			embeddedImagesShown = true;
			updateAttachments(findAccountForMessage(selectedMessage, true));
			updateAttachmentVisibility();
		} else if (command.startsWith("QuickActionsAction")) {
			// The bare command opens the quick-actions preferences. "QuickActionsAction42" parses
			// 42 and runs the actions of the first filter in flaggedSearches whose id is 42 on the
			// selected messages. If no filter matches, nothing happens.
			if (command == "QuickActionsAction")
				showViewPreferences();
			else {
				int filterId = NumberUtils.parseInt(command.substring("QuickActionsAction".length()), 0);
				for (MessageFilter filter : flaggedSearches) {
					if (filter.id == filterId) {
						runRuleActions(filter, getSelectedMessages(), currentFolder, true, null);
						return;
					}
				}
			}
		} else if (command.startsWith("ViewTypeAction")) {
			// Only suffixes 0 and 1 are checked exactly, so any other suffix selects style 2.
			if (command.equals("ViewTypeAction0"))
				setListStyle(0, false);
			else if (command.equals("ViewTypeAction1"))
				setListStyle(1, false);
			else
				setListStyle(2, false);
			preferences.setInt(null, "MessageListViewStyle", defaultFolderCode);

		} else if (command.startsWith("SyncAccountAction")) {
			// Integer.parseInt throws NumberFormatException if the suffix is not a number. A
			// background sync starts only when the account is found and reports itself syncable.
			int accountCode = Integer.parseInt(command.substring("SyncAccountAction".length()));
			MessageContent account = findAccountByCode(accountCode, false);
			if (account != null)
				if (account.isEnabled())
					commandDispatcher.startBackgroundSync(account, null, true, false);
		} else if (command.startsWith("SearchAction")) {
			// SearchAction0 leaves the inbox view and returns to previousFolder, then selects the
			// current folder in the tree. It does this only while the inbox folder is current.
			if (command.equals("SearchAction0")) {
				expandAll = false;
				if (currentFolder == inboxFolder) {
					setSelectedFolder(previousFolder);
					folderTree.selectNode(currentFolder);
				}
			} else if (command.equals("SearchAction1")) {
				expandAll = true;
				applySearchFilter(searchText, true);
			} else if (command.equals("SearchAction2")) {
				searchInSubfolders = false;
				runSearch(true);
			} else if (command.equals("SearchAction3")) {
				searchInSubfolders = true;
				runSearch(true);
			}
		} else if (command.startsWith("FollowUpAction")) {
			// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so the due date starts
			// at midnight today with the time of day dropped. Suffix 0 adds one day, 1 adds two
			// and 2 adds seven, and any other suffix leaves today. Example: FollowUpAction2 on a
			// Friday afternoon gives midnight the next Friday.
			Calendar now = Calendar.getInstance();
			Calendar dueDate = new GregorianCalendar(now.get(1), now.get(2), now.get(5));
			if (command.equals("FollowUpAction0"))
				dueDate.add(5, 1);
			else if (command.equals("FollowUpAction1"))
				dueDate.add(5, 2);
			else if (command.equals("FollowUpAction2"))
				dueDate.add(5, 7);
			updateContactDate(selectedMessage, 1, dueDate.getTime());
		} else if (command.startsWith("GetMessageBodyPeriodAction")) {
			String period = command.substring("GetMessageBodyPeriodAction".length());
			// Runs only with local caching enabled or for a period starting with "AllIMAP". The
			// bar's range is 0 to 200 and becomes indeterminate for "AllIMAPInFolder". The
			// SearchTask is queued before show(), so the work is already scheduled when the dialog
			// appears.
			if (session.isLocalCachingEnabled() || period.startsWith("AllIMAP")) {
				DialogUtils.getFrameForComponent(this).setCursor(Cursor.getPredefinedCursor(3));
				com.uvc.gui.dialogs.GroupMenuHandler progress = new com.uvc.gui.dialogs.GroupMenuHandler(
						DialogUtils.getFrameForComponent(this), true,
						period.equals("AllIMAPInFolder")
								? LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DownloadIMAPMessagesInFolder")
								: LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Download_Messages_for_Offline"),
						0, 200);
				progress.setStatus(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Downloading") + "...", true);
				progress.getProgressBar().setIndeterminate(period.equals("AllIMAPInFolder"));
				appContext.getThreadPool().invokeInBackground(new SearchTask(this, period, progress));
				progress.show();
			}
		} else if (command.startsWith("EditAccountAction")) {
			// Same parsing rule as SyncAccountAction: a suffix that is not a number throws.
			int accountCode = Integer.parseInt(command.substring("EditAccountAction".length()));
			showAddContactDialog(DialogUtils.getFrameForComponent(this), accountCode);
		}
	}

	/**
	 * Returns when nothing is selected or flag bit 2 is already set. The button is disabled and
	 * the wait cursor set before the task starts, and the task gets the message as it was at the
	 * click, through a local variable.
	 */
	private void claimTicket() {
		if (selectedMessage == null || (selectedMessage.statusFlags & 2) > 0)
			return;
		searchPanel.claimTicketButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(3));
		MessageData message = selectedMessage;
		session.invokeInBackground(new ContactLinkTask(this, message));
	}

	private void showViewPreferences() {
		PluggablePanelInterface[] panels = { new QuickActionsPanel(appContext,
				this) };
		appContext.showPreferenceDialog(
				DialogUtils.getFrameForComponent(this), panels, null);
	}

	/**
	 * With editViews true, it only opens the views dialog. Otherwise a given filter replaces the
	 * current one. A null filter restores defaultShortcut, but only when another filter is active,
	 * so an unchanged view does not mark a change. Both paths then re-select the current folder.
	 */
	void setView(MessageFilter filter, boolean editViews) {
		if (markedRead)
			return;
		messageTable.requestFocus();
		if (editViews)
			editSearchViews();
		else {
			if (filter != null) {
				attachmentStore.setFilter(new MessageFilter(filter));
				markChanged();
			} else if (attachmentStore.getFilter() != defaultShortcut) {
				attachmentStore.setFilter(defaultShortcut);
				markChanged();
			}
			selectFolder(currentFolder, true, false, false);
		}
	}

	/**
	 * Each message is updated on its own because each has its own link string. Adding "Work" to a
	 * message whose links lack it passes an updated string for that message alone.
	 */
	void applyCategory(MessageData[] messages, String category, boolean add) {
		for (int i = 0; i < messages.length; i++) {
			String links = messages[i].getCategoryLinks();
			if (!add)
				links = CategoryLinks.removeCategory(links, category);
			else
				links = CategoryLinks.addCategory(links, category);
			addLinkToContacts(new MessageData[] { messages[i] }, links, 150);
		}
	}

	/**
	 * The second element of the split address becomes both the rule's name and the value of its
	 * one condition. The filter has id 0 and empty action and exception lists, and it opens in the
	 * rule editor.
	 */
	void createFilterFromEmail(String address) {
		String[] strings = MessageRecipientData.splitNameEmail(address);
		MessageFilter filter = new MessageFilter(0, strings[1], FilterType.FILTER, null, 0, 0, true);
		filter.actions = new ArrayList();
		filter.rules = new ArrayList();
		filter.rules.add(new FilterRule(0, 0, 1, null, 0, strings[1]));

		FilterEditorPanel panel = new FilterEditorPanel(this, filter, true, appContext);
		com.uvc.ui.dialog.ModalDialog dialog = new com.uvc.ui.dialog.ModalDialog(DialogUtils.getFrameForComponent(this), false, panel,
				LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Rules_and_Filters"), null,
				com.uvc.ui.dialog.DialogType.STANDARD);
		PopupMenuUtils.prepareDialog(dialog, true, true);
		dialog.showDialog(appContext.getDesktopExtensions().getGlassPaneParent(this), false);
	}

	/**
	 * The timestamp and the flag are set together, so clearChangedIfStale can tell whether another
	 * change arrived after the moment it was given.
	 */
	public void markChanged() {
		synchronized (changeLock) {
			lastChangeTime = System.currentTimeMillis();
			changePending = true;
		}
	}

	// Keeps the pending flag when a newer change came in after the given time.
	private void clearChangedIfStale(long time) {
		// Example: a change marked at time 100 and a clear for time 90 keep the flag, while a
		// clear for time 100 or later resets it.
		synchronized (changeLock) {
			if (time < lastChangeTime)
				return;
			changePending = false;
		}
	}

	/**
	 * In advanced search mode it returns without changing anything. Otherwise the trimmed field
	 * text counts as new when it differs from searchText or busy is set. Example: the field "  foo
	 * " against the stored "foo" is no change unless busy is true.
	 */
	private void updateSearchText() {
		boolean advancedSearch = searchPanel.advancedSearchToggle.isSelected();
		if (advancedSearch) {
			return;
		}
		String searchText = (!advancedSearch ? searchPanel.searchField.getText().trim() : "");
		if (!searchText.equals(this.searchText) || this.busy) {
			this.searchText = searchText;
			this.busy = false;
			markChanged();
		}
	}

	/**
	 * Re-selects the current folder only while no change is pending.
	 */
	public void refreshIfChanged() {
		if (!this.changePending) {
			selectFolder(this.currentFolder, true, true, false);
		}
	}

	/**
	 * While the store is searching or recipients are being fetched, a search-field search only
	 * shows the field's busy indicator. A search without the field clears the text filter, sets
	 * busy and forces a filter update. A field search with unchanged text and busy clear returns
	 * when the text is empty, and otherwise just re-selects the folder. New text is applied and
	 * clears busy.
	 */
	private void runSearch(boolean useSearchField) {
		if (useSearchField && (messageStore.searching || getMessageModel().fetchingRecipients)) {
			searchPanel.searchField.indicateBusy();
			return;
		}
		String text = useSearchField ? searchPanel.searchField.getText() : "";
		if (!useSearchField) {
			applySearchFilter("", false);
			busy = true;
			markChanged();
			attachmentStore.update(true);
		} else if (text.equals(searchText) && !busy) {
			if (text.length() == 0)
				return;
		} else {
			applySearchFilter(text, useSearchField);
			busy = false;
			markChanged();
		}
		selectFolder(currentFolder, true, false, false);
	}

	private void showEditMenu() {
		PluggablePanelInterface[] panels = { new CategoriesPreferencePanel(this, commandDispatcher, appContext) };
		appContext.showPreferenceDialog(DialogUtils.getFrameForComponent(this), panels, null);
	}

	/**
	 * Needs currentFolder to be set. The selector has the form userCode_type_folderCode, so user
	 * 5, type 2 and folder 17 give "5_2_17".
	 */
	private void editSearchViews() {
		if (folderNodes == null) {
			return;
		}
		ArrayList folders = new ArrayList();
		for (FolderNode node : (ArrayList<FolderNode>) folderNodes) {
			folders.add(node.getData());
		}
		GroupFolderData[] groupFolderData = (GroupFolderData[]) folders.toArray(new GroupFolderData[folders.size()]);
		String folderSelector = (new StringBuilder()).append(currentFolder.getData().getUserCode()).append("_")
				.append(currentFolder.getData().getType()).append("_").append(currentFolder.getData().getFolderCode())
				.toString();
		FolderTreeNode treeNode = new FolderTreeNode("Users");
		FolderTreeBuilder.buildTree(currentUser.getUserCode(), groupFolderData, treeNode, getVisibleAccounts(),
				FolderNode.getIcon(getClass(), 100, false));
		shared.SearchViewsDialog dialog = new shared.SearchViewsDialog(DialogUtils.getFrameForComponent(this), false,
				new MessageColumnModel(this, true, appContext), FilterType.SEARCH_FOLDER,
				folderSelector, groupFolderData, treeNode, this, appContext);
		dialog.open(appContext.getDesktopExtensions().getGlassPaneParent(this), false);
	}

	/**
	 * Offers only folders owned by the signed-in user. A new search folder is made when createNew
	 * is set or no context folder exists, and it is pointed at the current folder only if the user
	 * owns that folder. Otherwise the context folder's keys seed the filter.
	 */
	private void openSearchFolderDialog(boolean searchFolder, boolean createNew) {
		ArrayList folders = new ArrayList();
		for (FolderNode node : (ArrayList<FolderNode>) folderNodes) {
			if (node.getData().getUserCode() != session.getUserIDCode())
				continue;
			folders.add(node.getData());
		}

		GroupFolderData[] folderData = (GroupFolderData[]) folders
				.toArray(new GroupFolderData[folders.size()]);
		MessageFilter filter = null;
		if (searchFolder) {
			if (createNew || contextFolder == null) {
				filter = new MessageFilter(0,
						LocaleUtils.getString("Resources/LocaleInfo",
								"New_Search_Folder"), FilterType.SEARCH_FOLDER,
						null, 0, 3, true);
				if (currentFolder != null && currentFolder.getData().getUserCode() == session.getUserIDCode())
					filter.shortcut = (currentFolder.getData().getUserCode() + "_" + currentFolder.getData().getType()
							+ "_" + currentFolder.getData().getFolderCode());
			} else
				filter = new MessageFilter(contextFolder.folderKeys);

		} else {
			// The selector is updated before its filter is read, so the saved view reflects the
			// latest search state. An id of 0 marks an unsaved view, which gets the default name.
			attachmentStore.update(true);
			filter = new MessageFilter(attachmentStore.getFilter());
			if (filter.id == 0) {
				filter.name = LocaleUtils.getString("Resources/LocaleInfo",
						"New_Search_View");
				if (currentFolder != null && currentFolder.getData().getUserCode() == session.getUserIDCode())
					filter.shortcut = (currentFolder.getData().getUserCode()
							+ "_" + currentFolder.getData().getType() + "_" + currentFolder.getData().getFolderCode());
			}
		}
		FolderTreeNode treeNode = new FolderTreeNode("Users");
		FolderTreeBuilder.buildTree(currentUser.getUserCode(),
				folderData, treeNode, getVisibleAccounts(),
				FolderNode.getIcon(getClass(), 100, false));
		shared.SearchFolderDialog dialog = new shared.SearchFolderDialog(DialogUtils
				.getFrameForComponent(this), false, filter,
				new MessageColumnModel(this, true, appContext),
				folderData, treeNode, this, appContext);
		dialog.open(appContext.getDesktopExtensions()
				.getGlassPaneParent(this), false);
	}

	/**
	 * The chooser comes from getInstance. A MessageCommandHandler built with mode 1 and the
	 * messages listens for the chooser's action, so the messages are kept until a file is chosen.
	 */
	void saveMessages(MessageData[] messages, Component component) {
		com.uvc.widgets.UVCFileChooser chooser = com.uvc.widgets.UVCFileChooser.getInstance(component, false);
		chooser.addActionListener(new MessageCommandHandler(this,
				1, messages));
		chooser.showUVCSaveDialog(appContext.getDesktopExtensions()
				.getGlassPaneParent(component), true);
	}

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
	/**
	 * Fields below are shared by the folder tree, the message table and background tasks, so several
	 * are guarded by locking the folder node or the collection itself.
	 */

    private FolderTreeNode folderTreeNode;
    private int currentIndex;

    /**
     * External recipient strings, keyed by rec.toString(true), gathered from sent messages;
     * updated only while holding the set's own lock.
     */
    private final HashSet recipientKeys = new HashSet();
    private boolean showFilterPanel = false;
    /**
     * When false, getFoldersForMessage does not also place IMAP inbox messages in rootFolder.
     */
    public boolean inboxIncluded = true;

    private MessageHtmlEditorKit editorKit = new MessageHtmlEditorKit();
    JComponent folderPane;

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
                if (copy[j].referenceCode == account.accountCode) {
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
        // on the calling thread, and is the only task of this method added to the undo history.
        MoveMessagesEdit task = new MoveMessagesEdit(this, messages, outboxFolder, archiveView, false, false, false);
        task.run();
        SwingUtilities.invokeLater(task::runSwingUpdate);
        appContext.getUndoManager().addEdit(task);
        // The alert receives the count followed by a space, e.g. "3 " for three messages.
        clientContext.getStatusBar().notifyEvent(AlertType.MESSAGESENT, "", null, Integer.toString(messages.length) + " ", DialogUtils.getFrameForComponent(this), null);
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
        if (dest.getData().getType() == 5) {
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
        UserColorsAndSettingsData setting = FolderSettings.createCountSetting(folderPanel.getData(),
                100, false,
                UserColorsAndSettingsData.numNewItemsToString(folderPanel.getPendingCount() - folderPanel.getFlaggedPendingCount()));
        // The setting is always applied locally; only when remote is true is it also sent on the
        // thread pool for the folder's owning user.
        userSettings.applySetting(setting);
        if (!remote) {
            return;
        }
        appContext.getThreadPool().invokeInBackground(
                () -> GroupPermissionQuery.send(session, setting, folderPanel.getData().getUserCode(), false));
    }

    /**
     * Utility method that deletes an array of messages.
     *
     * @param folderPanel the folderPanel to remove the messages from.
     * @param messages    the messages to delete.
     * @param doAsync     passed on as the offline flag of each deletion.
     */
    void removeMessages(FolderNode folderPanel, MessageData[] messages, boolean doAsync) {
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
        performMessageActionOnMessages(1, messages, folderPanel.getData().getUserCode(),
                folderPanel.getData().getFolderCode(),
                folderPanel.getData().getFolderCode(), -decrementVal, 0, 1);
        if (messages.length >= maxRecords) {
            reloadFolders();
            return;
        }
        // Folder counts are pushed only when something unread was removed and the folder is not of
        // type 5.
        if (decrementVal > 0 && folderPanel != null && folderPanel.getData().getType() != 5) {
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
    boolean canEditMessage(MessageData message) {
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
                    accessLevel = gd.getPermissionType();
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
        // senders, command 5 and request messages (isSystemMessage is true for every received one);
        // offline, only requiresAck messages qualify.
        if (m.getSrcUserIDCode() == 0 || !m.isIncomingMessage() || ChannelRequest.isSystemUser(m.getSrcUserIDCode()) || m.getCmd() == 5 || m.isRequestMessage()) {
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
        if (m.getSrcUserIDCode() == 0 || ChannelRequest.isSystemUser(m.getSrcUserIDCode()) || m.getCmd() == 5 || m.isRequestMessage()) {
            return false;
        }
        return !session.isWorkingOffline() || m.requiresAck;
    }

    /**
     * Unlike the reply and forward checks this requires the message to be outgoing; editMessage
     * and showReplyWindow use it as the gate for opening a message for editing.
     */
    boolean canForwardAsAttachment(MessageData m) {
        if (m.getSrcUserIDCode() == 0 || m.isIncomingMessage() || ChannelRequest.isSystemUser(m.getSrcUserIDCode()) || m.getCmd() == 5 || m.isRequestMessage()) {
            return false;
        }
        return !session.isWorkingOffline() || m.requiresAck;
    }

    /**
     * Opens the selected message. This method should be called only once
     * row has been selected.
     */
    private void openSelectedMessage() {
        // The selected message opens with no preset recipients and toEnd true, so it is not
        // sent at once.
        if (selectedMessage == null) {
            return;
        }
        showMessageWindow(selectedMessage, (MessageRecipientData[]) null, true);
    }

    /**
     * rec is wrapped as a fixed-size list view; when toEnd is false the message is sent at once
     * (the window's Send action) using the session's offline state, and the last loadMessage flag is set.
     */
    void showMessageWindow(MessageData message, MessageRecipientData[] rec, boolean toEnd) {
        List ta = null;
        if (rec != null) {
            ta = Arrays.asList(rec);
        }
        WindowInterface wi = createMessageWindow(ta, false, false);
        ((MessageDetailPanel) wi.getDetailPanel()).buildMessage(message, true, false, null, null, !toEnd);
        if (!toEnd) {
            ((MessageDetailPanel) wi.getDetailPanel()).sendMessage(true, false, session.isWorkingOffline(), null, false, false);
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
            clientContext.openMessageWindow(Arrays.asList(message.getFrom()), "Re: " + message.getSubject(), null, false);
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
                if (message.hasAccountLink()) {
                    for (MessageContent element : ad) {
                        if (element.accountCode == message.referenceCode) {
                            ownerEmail = element.emailAddress;
                        }
                    }
                }
                if (message2.getUserCode() == session.getUserIDCode()) {
                    continue;
                }
                if (!message2.isUVCRecipient() && ownerEmail.equalsIgnoreCase(MessageRecipientData.splitNameEmail(message2.getEmailAddress())[1])) {
                    continue;
                }
                sendTo.add(message2);
            }
        }

        // reverseFocus feeds the last loadMessage flag directly, and when false the reply is sent
        // at once (the window's Send action); the template, if any, is passed through to loadMessage.
        WindowInterface wi = createMessageWindow(sendTo, false, false);
        ((MessageDetailPanel) wi.getDetailPanel()).buildMessage(message, true, false, template, null, reverseFocus);
        if (!reverseFocus) {
            ((MessageDetailPanel) wi.getDetailPanel()).sendMessage(true, false, session.isWorkingOffline(), null, false, false);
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
        final TemplatePickerDialog dialogBox = new TemplatePickerDialog(DialogUtils.getFrameForComponent(this), false, this, appContext);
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
        ((MessageDetailPanel) wi.getDetailPanel()).buildMessage(message, false, true, null, null, false);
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
            if (fp.getData().getUserCode() == m.getFolderUserCode() && fp.folderKeys == null && fp.matchesFolder(m)) {
                tmp.add(fp);
                if (fp == rootFolder && rootFolder != draftsFolder && m.getFolderCode() == 0) {
                    tmp.add(draftsFolder);
                } else if (fp.getData().isIMAPInboxFolder() && rootFolder.getData().getUserCode() == m.getFolderUserCode()) {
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
                if (fp.getData().getUserCode() != userCode) {
                    continue;
                }
            }
            if (fp.getData().getFolderCode() == folderCode) {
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
            if (fp.getData().equals(wfd)) {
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
                folders2[i] = folders[i].getData();
            }
            return folders2;
        }
        // Anyone else gets, from the folders2 field, the folders owned by the account owner whose
        // URL equals the account's server URL, ignoring case.
        ArrayList tmp = new ArrayList();
        for (GroupFolderData wfd : folders2) {
            if (wfd.getUserCode() == address.ownerCode) {
                if (address.getUrl().equalsIgnoreCase(wfd.getURL())) {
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
            if (fp.getData().getUserCode() != account.ownerCode) {
                continue;
            }
            if (account.accountCode != 0 && account.accountCode == fp.itemIndex) {
                tmp.add(fp);
            } else if (fp.itemIndex == 0 && fp.getData().isIMAPFolder()) {
                // an unlinked IMAP folder with the account's URL is linked to the account
                if (account.getUrl().equalsIgnoreCase(fp.getData().getURL())) {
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
            if (folderPath.equalsIgnoreCase(fp.getData().getRelativePath())) {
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
        MessageRow mli = new MessageRow(incoming, null);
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
                    messageTable.attachScrollPane(messageListScroll, true);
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
    public void removeMessage(MessageData m, boolean offline, boolean updateFolderPan) {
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
    void removeMessageRow(int row) {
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
    /**
     * A meeting or contact request was answered (RequestResponseTask stored the answer on the
     * server): marks the message approved (0x10) or declined (0x20) and shows its row again.
     */
    void onRequestResolved(MessageData message, boolean declined) {
        message.statusFlags |= declined ? 0x20 : 0x10;
        refreshMessage(message);
    }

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
                m.setFolder(archiveFolder.getData());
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
                            UVCLogger.log(UVCLogger.DEBUG, attachment.getLocalPath()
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
        if (!m.isIncomingMessage()) {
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

    public boolean pendingRefresh = false;
    private FolderNode lastFolder;
    HistoryTableHeader historyHeader;
    JComponent headerView;
    private filters.MessageFilter activeFilter;
    FolderNode highlightedFolder = null;
    AbstractButton toolbarButton;
    private JPanel recipientsPanel;
    private JPanel buttonPanel2;

    // Moves the messages into the account's deleted items folder instead of deleting them.
    private boolean tryMoveToSharedDeleted(com.uvc.mail.MessageContent message, MessageData[] messages, FolderNode currentFolder) {
        // Needs an account with a non-empty deleted folder path; otherwise false is returned and
        // the caller deletes the messages.
        if (null != message && null != message.deletedFolderPath && message.deletedFolderPath.length() > 0) {
            // Messages shown in Gmail's All Mail folder are not moved, and neither are messages
            // already in the deleted folder, since moving them there would change nothing.
            if ("[Gmail]/All Mail".equalsIgnoreCase(currentFolder.getData().getRelativePath())) {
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
                    if (allUsersFolder.isIMAPFolder() && message.getUrl().equalsIgnoreCase(allUsersFolder.getURL())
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
                    appContext.getUndoManager().addEdit(moveMessages);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean processFolderMessages(MessageData[] messages, FolderNode folderNode, boolean confirm, ArrayList custom) {
        // Visible accounts are searched first; the second list is tried only for folders owned by
        // a user other than the session user.
        com.uvc.mail.MessageContent message = findAccountForFolder(getVisibleAccounts(), folderNode.getData());
        if (null == message && folderNode.getData().getUserCode() != session.getUserIDCode()) {
            MessageContent[] allAccounts = attachmentsCopy;
            message = findAccountForFolder(allAccounts, folderNode.getData());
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

            MessageData[] failures = commandDispatcher.deleteIMAPMessages(message, folderNode.getData(), messages);
            if (failures.length == 0) {
                return false;
            }
            if (!app.mail.ops.MessageResultSet.deleteMessages(session, 0, messages, confirm)) {
                return false;
            }
        } else if (folderNode.getData().getUserCode() == session.getUserIDCode()) {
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
                    folderNode = findFolderByCodes(temp.getFolderUserCode(), temp.getFolderCode());
                    // A folder that cannot be found leaves this round empty, which ends the outer
                    // loop as well.
                    if (folderNode == null) {
                        break;
                    }
                }
                // Only the folder code is compared here; the owner code was used just to find the
                // node.
                if (folderNode.getData().getFolderCode() == temp.getFolderCode()) {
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
                userSettings.flush();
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
                ArrayList temp = folderNode.getItems();
                int idx = temp == null ? -1 : temp.indexOf(message);
                if (idx != -1) {
                    MessageData removed = (MessageData) temp.get(idx);
                    removed.setUnread(false);
                    // Pending removals set flag 32 and completed ones set flag 16; the message
                    // stays in the list and is only marked.
                    removed.deliveryFlags |= pending ? 32 : 16;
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
                    ((MessageRow) messageModel.getRows().get(rowNum)).clearCache();
                }
            }
        }
    }

    void closeDetailWindows(MessageData message) {
        // Stops after the first window whose detail panel returns true from buildMessage for this
        // message, so at most one window closes.
        for (WindowInterface windowInterface : (List<WindowInterface>) (List) newMessageFramePos.getWindows()) {
            MessageDetailPanel detailPanel = (MessageDetailPanel) windowInterface.getDetailPanel();
            if (detailPanel.isShowingMessage(message, true)) {
                windowInterface.doClose(false);
                break;
            }
        }
    }

    public boolean isSentFolder(FolderNode folder) {
        if (folder == null) {
            return false;
        } else if (folder.getData().getType() == 2) {
            return true;
        } else if ("Sent Items".equalsIgnoreCase(folder.toString()) || "Sent".equalsIgnoreCase(folder.toString())
                || "Sent Mail".equalsIgnoreCase(folder.toString())) {
            return true;
        } else if (folder.getData().isIMAPFolder()) {
            MessageContent account = findAccountForFolder(getVisibleAccounts(), folder.getData());
            if (account != null) {
                return account.sentItemsPath != null && account.sentItemsPath.length() > 0 && account.sentItemsPath.equalsIgnoreCase(folder.getData().getRelativePath());
            }
        }

        return false;
    }

    public boolean isDeletedFolder(FolderNode folder) {
        if (folder == null) {
            return false;
        } else if (folder.getData().getType() == 5) {
            return true;
        } else if (folder.getData().isIMAPFolder()) {
            MessageContent account = findAccountForFolder(getVisibleAccounts(), folder.getData());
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
            return account.deletedFolderPath != null && account.deletedFolderPath.length() > 0 && account.deletedFolderPath.equalsIgnoreCase(folder.getData().getRelativePath());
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
            DialogUtils.showConfirm(DialogUtils.getFrameForComponent(this),
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Are_you_sure_you_want_to_delete_selected_messages?"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
                    0, 3, 10, deleteChecker, true);
        } else {
            deleteChecker.onCommand(10, 100);
        }
    }

    final void resetView() {
        updateStatusLabels();
        // The search field text and tooltip are cleared together so no stale hint is left from an
        // earlier search.
        searchField.setText("");
        searchField.setToolTipText(null);

        emptyLabel.setVisible(false);
        filterText1.setText("");
        filterText2.setText("");
        ccHeader.setText("");
        contentController.reset();
        // the body of the message shown last goes as well (as selectMessage clears it for the next one)
        try {
            bodyPane.getDocument().remove(0, bodyPane.getDocument().getLength());
        } catch (Exception ignored) {
        }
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
        // detail pane is shown.
        if (selectedMessage != null && selectedMessage.isUnread() && selectedMessage.getDBCode() != 0 && getTree().isDetailPaneVisible()) {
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
            text += keyStrokeToText(keyStroke);

            for (filters.MessageFilter filter : flaggedSearches) {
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
                    KeyStroke[] keyStrokes = textToKeyStrokes(text);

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
        MessageRow row;
        int idx = 0;
        for (Iterator it = data.iterator(); it.hasNext(); idx++) {
            row = (MessageRow) it.next();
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
        MessageRow row;
        int idx = 0;
        for (Iterator it = items.iterator(); it.hasNext(); idx++) {
            row = (MessageRow) it.next();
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
        com.uvc.gui.BackgroundTask task = new LinkOpenTask(this, message, type, isView, sync, className);
        // The task runs at once on the calling thread when the message text is loaded and the
        // masked status and extra flags are clear; otherwise it shows a wait cursor and runs in
        // the thread pool.
        if (message.getMessageString(0) != null && (message.statusFlags & 0x70) <= 0 && (message.statusFlags & 1) <= 0) {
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
        SignaturePanel signaturesPanel = new SignaturePanel(appContext, getVisibleAccounts(), clientContext.getMessageDispatcher());
        // The signature and account setup panels refer to each other: the setup panel takes the
        // signature panel, then is set back as its signature provider.
        AccountSetupPanel setupPanel = new AccountSetupPanel(clientContext.getLocalUserName(), new com.uvc.data.AccountManager(), signaturesPanel, appContext, this);
        signaturesPanel.setSignatureProvider(setupPanel);
        pluggablePanelInterfaces[0] = new PrivacyPanel(session.getUserIDCode(), clientContext, userSettings, appContext);
        pluggablePanelInterfaces[1] = setupPanel;
        pluggablePanelInterfaces[2] = new MessengerOptionsPanel(appContext);
        pluggablePanelInterfaces[3] = new MessageOptionsPanel(appContext);
        pluggablePanelInterfaces[4] = new CategoriesPreferencePanel(this, commandDispatcher, appContext);
        pluggablePanelInterfaces[5] = new ChatPreferencePanel(appContext, false);
        if (!appContext.isSandboxRestricted()) {
            pluggablePanelInterfaces[6] = new MediaOptionsPanel(clientContext.getWindowHandler(), userSettings, session.getLocalInfo().getAddress());
        }
        pluggablePanelInterfaces[7] = signaturesPanel;
        pluggablePanelInterfaces[8] = new FilterPreferencePanel(appContext, this);
        if (!appContext.isSandboxRestricted()) {
            pluggablePanelInterfaces[9] = clientContext.createEmoticonTheme((Component) this);
        }
        if (userSettings.isSubscribedUser("GOLD1", false, null, null)) {
            pluggablePanelInterfaces[10] = new VacationResponderPanel(appContext, getVisibleAccounts(), setupPanel, MailboxController.this);
        }
        pluggablePanelInterfaces[11] = new SafeSendersPanel(appContext, MailboxController.this);
        pluggablePanelInterfaces[12] = new QuickActionsPanel(appContext, MailboxController.this);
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
                    == DialogUtils.getFrameForComponent(MailboxController.this)) && isShowing();

            panels.add(new MessagePrintPanel(appContext, preferences.getProperties(), ((PrintableEditor) bodyPane).createPrintable(new MessageEditorKit(), contentController.getOriginalText(), true),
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
        com.uvc.gui.BackgroundTask task = new ItemOpenTask(this, message);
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
        UserInfoData user = getUserInfoByCode(item.ownerCode);
        if (user != null) {
            // Opens a new message window with no message list, then loads the item by owner,
            // folder and table reference codes.
            MessageDetailPanel detailPanel = (MessageDetailPanel) createMessageWindow((List) null, true, false).getDetailPanel();
            detailPanel.startLoading(item.ownerCode, item.folderCode, item.itemCode);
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

	/*
	 * Coordinates the mailbox message table, the detail view of the selected message and its
	 * attachment bar. Category, flag, date and update edits are wrapped in edit objects and handed to
	 * the application thread pool, and applyContactUpdate pushes a finished update into every folder
	 * copy of the message, its table row, the detail view and any open window. handleTableChange keeps
	 * the selected message's attachments in step with the attachment bar, using selectedMessage,
	 * attachmentMessage and attachmentsChanged as shared state between calls. Connection changes
	 * either fetch recent message dates or save modified drafts in open message windows.
	 */
	/**
	 * Main mailbox panel in the client.
	 * Shows a table of messages and the selected message in the detail view.
	 */



  /**
   * Adds the category to the category links of each message that does not have it yet.
   *
   * @param cat Category to add
   * @param messages the messages to be updated
   * @return success
   */
  boolean assignCategory(CategoryData cat, MessageData[] messages)
  {
    // Existing links are compared with this name by exact equality, so for links "Work,Home" and
    // category "Home" the message is skipped.
    final String catName = cat.toString();
    // One entry per message by index; entries for messages that already carry the category stay
    // null.
    String[] links = new String[messages.length];
    for (int a = 0; a < messages.length; a ++)
    {
      // get links
      if (messages[a].getCategoryLinks() != null && messages[a].getCategoryLinks().length() > 0)
      {
        String[] curLinks = StringUtils.split(messages[a].getCategoryLinks(), ',');
        boolean alreadyThere = false;
        for (String link : curLinks)
        {
          if(link.equals(catName))
          {
            alreadyThere = true;
            break;
          }
        }
        if(alreadyThere)
        {
          // Leaves links[a] null for this message.
          continue;
        }
      }
      links[a] = messages[a].getCategoryLinks();
      if (links[a] != null && links[a].length() != 0)
      {
        // Appends after a comma, e.g. "Work" with category "Home" becomes "Work,Home".
        links[a] = links[a] + ',' + catName;
      }
      else
      {
        // A message with null or empty links gets just the category name.
        links[a] = catName;
      }
    }
    // The edit only runs in the background here, so the true result means it was queued, not that
    // it succeeded.
    updateContactLinks(messages, links, 150);
    return true;
  }

  /**
   * Offline mode:
   * When connected, fetches the messages of the last 14 days; when going offline, notifies each open message window.
   *
   * @param connected whether the application is now in connected state
   */
  @Override
  public void prepareForOfflineOnline(boolean connected)
  {
    // A connected state with a disconnected session does neither branch.
    if (connected && !session.isDisconnected())
    {
      final Calendar cal = Calendar.getInstance();
      // The start date is now minus 14 days, passed as the lower bound of the fetch.
      cal.add(Calendar.DAY_OF_MONTH, -14);
      MessageResultSet.refreshMessageDates(session.getUserIDCode(), session.getUserIDCode(), appContext, null, cal.getTime(), false, true, true, 0, null);
    }
    else if (!connected)
    {
      // Iterating an array copy keeps the loop independent of changes to the window collection
      // while drafts are saved.
      for (Object o : newMessageFramePos.getWindows().toArray())
      {
        WindowInterface child = (WindowInterface) o;
        ((MessageDetailPanel)child.getDetailPanel()).saveDraftIfModified();
      }
    }
  }

  /**
   * Marks the view for refresh and requests a screen refresh once connected
   *
   * @param connected whether the application is now in connected state
   */
  public void onWorkingOfflineOnline(boolean connected)
  {
    // Going offline does nothing here; needsRefresh is set before the refresh request so the
    // refresh sees it.
    if (connected)
    {
      needsRefresh = true;
      screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.RECONNECTNOTIFY, null);
    }
  }

  /**
   * Returns the FolderTree or null if none
   *
   * @return the FolderTree
   */
  ResizableSplitPane getTree()
  {
    // The cast passes null through, so the result is null while listSplit is unset.
    return (ResizableSplitPane)listSplit;
  }

  /**
   * When the message table changes, we need to update the selected message view
   *
   * @param evt event
   * @param final_ flag from the caller (unused here)
   */
  public void handleTableChange(TableModelEvent evt, boolean final_)
  {
    // only handle changes of the selected message's attachments
    if (selectedMessage == null || selectedMessage.getDBCode() != attachmentBar.getOwnerCode())
    {
      // evt and final_ are never read; only the selection and attachment bar state decide the
      // outcome.
      return;
    }
    final int numAtt = attachmentBar.getAttachmentCount();
    MessageAttachment[] all = attachmentBar.getAttachments();

    // Fills the message's attachments only when it has none, so an existing array is not replaced.
    if (selectedMessage.getFileAttachments() == null)
    {
      selectedMessage.setFileAttachments(all);
    }
    // Runs only when the bar has attachments and either the selection changed since the last call
    // or a change was flagged.
    if (numAtt > 0 && (attachmentMessage != selectedMessage || attachmentsChanged))
    {
      // a body without cid: references gets the pictures added under it; one with them is drawn again
      if (!contactSelection.hasEmbeddedContent)
      {
        // ask for the first attachment flagged 0x200 whose content is missing
        for (MessageAttachment attItem : all)
        {
          // Requests only the first attachment with the 0x200 flag bit set whose content is still
          // missing, then stops.
          if ((attItem.getFlags() & 0x200) > 0 && attItem.getContent() == null)
          {
            showAttachmentDialog(new MessageAttachment[]{attItem});
            break;
          }
        }
        // Stores the full array and inserts its images into the content view, even when no dialog
        // was shown.
        contactSelection.attachments = all;
        contentController.insertImages(all);
      }
      else
      {
       // With embedded content, reprocess only if no array was stored yet or a change was flagged.
       if (contactSelection.attachments == null || attachmentsChanged)
        {
          // The flag is captured and cleared before selectMessage, so the dialog below is skipped
          // when processing was caused by a flagged change.
          boolean changed = attachmentsChanged;
          attachmentsChanged = false;

          selectMessage(false, true);
          // The dialog appears only for unflagged processing, a non-empty attachment list and no
          // sandbox restriction.
          if (!changed && missingEmbeddedAttachments().size() > 0 && !appContext.isSandboxRestricted())
          {
            // show the attachments dialog unless under sandbox restriction
            showAttachmentDialog(missingEmbeddedAttachments().toArray(new MessageAttachment[0]));
          }
        }
      }
    }
    // Recording the processed message means a second table event for the same selection with no
    // flagged change skips all processing.
    attachmentsChanged = false;
    attachmentMessage = selectedMessage;
  }

  /**
   * Show the attachments select dialog so we can choose which files to download.
   *
   * @param all attachments that perhaps shall be loaded
   */
  void showAttachmentDialog(MessageAttachment[] all)
  {
    String accName;
    // The dialog shows the label of the account found for the selected message.
    accName = getAccountLabel(findAccountForMessage(selectedMessage, false));

    MessageEditDialog dialog = new MessageEditDialog(null, appContext); // no parent frame
    // On close the view is reselected only if the dialog's message is still selected, so closing
    // late does not disturb a newer selection.
    dialog.setOnClose(() -> {
      if (selectedMessage == dialog.getMessage())
      {
        selectMessage(false, true);
      }
    } );
    dialog.open(null, selectedMessage, all, accName, 30);
  }

  /**
   * Updates the flags of the given messages that can be opened, in the background
   *
   * @param selected selection
   * @param readStatus flag passed to the background edit
   * @param delivered flag passed to the background edit
   * @param classification value passed to the background edit
   * @param favorite flag passed to the background edit
   * @param spam flag passed to the background edit
   */
  void refreshContactsInBackground(MessageData[] selected, boolean readStatus,
                                  boolean delivered, int classification, boolean favorite, boolean spam)
  {
    // Only messages canOpenMessage accepts get the flag edit.
    ArrayList<MessageData> tmp = new ArrayList<>(selected.length);
    for (MessageData m : selected)
    {
      if (canOpenMessage(m))
      {
       tmp.add(m);
      }
    }
    // No background task is queued when nothing qualifies, including an empty selection.
    if (tmp.isEmpty())
    {
      return;
    }
    // The filtered array keeps the original order of the accepted messages.
    selected = tmp.toArray(new MessageData[tmp.size()]);
    appContext.getThreadPool().invokeInBackground(
      new MessageFlagsEdit(this, selected, readStatus, delivered, classification, favorite, spam));
  }

  /**
   * Sets the same category links on all given messages
   *
   * @param contacts the messages that should have the new category assigned
   * @param cat category to assign
   * @param classVal edit type
   */
  void addLinkToContacts(MessageData[] contacts, String cat, int classVal)
  {
    // Every message gets the same value, e.g. three messages give {cat, cat, cat}; unlike
    // assignCategory nothing checks for links already present.
    String[] links = new String[contacts.length];
    for (int a= 0; a < contacts.length; a ++)
    {
      links[a] = cat;
    }
    updateContactLinks(contacts, links, classVal);
  }

  /**
   * category update on background
   *
   * @param contacts the messages that should receive the new category
   * @param cats category links to assign, one per message
   * @param classVal edit type
   */
  void updateContactLinks(MessageData[] contacts, String[] cats, int classVal)
  {
    // cats must be parallel to contacts by index; the CategoryEdit runs on the thread pool, not on
    // the calling thread.
    appContext.getThreadPool().invokeInBackground(
      new CategoryEdit(this, contacts, cats, classVal, true, true));
  }

  /**
   * date update on background thread
   *
   * @param contact message to edit with the given date
   * @param type edit reason
   * @param date the date
   */
  void updateContactDate(MessageData contact, int type, Date date)
  {
    appContext.getThreadPool().invokeInBackground(
      new UpdateMessageEdit(this, contact,  type, date, true, true));
  }

  /**
   * Handles an update request in the background
   *
   * @param request content
   */
  public void handleContactUpdate(FetchRequest request)
  {
    // The request is handed over unchanged; the edit object decides which message it applies to.
    appContext.getThreadPool().invokeInBackground(new UpdateMessageEdit(this, request));
  }

  /**
   * Applies an update request to the message and all its copies in the folders
   *
   * @param cont the message to receive the update
   * @param req the update request
   * @param follow whether to fetch the request again if a follow up date is set
   */
  void applyContactUpdate(MessageData cont, FetchRequest req, boolean follow)
  {
    // The request's follow-up flags (its index, see MessageData.toRecord) go to the message, and its
    // user code becomes the message's source user ID code.
    cont.followUpFlags = req.getIndex();
    cont.setSrcUserIDCode(req.getUserCode());

    int pos;

    // update message in all lists
    for (FolderNode any : getFoldersForMessage(cont))
    {
      // Each folder node is locked while its item list is searched and a copy is updated.
      synchronized(any)
      {
        ArrayList allLists = any.getItems();
        // A null list counts as not found; indexOf matches by equals, so a distinct but equal
        // object can be found.
        pos = allLists == null? -1: allLists.indexOf(cont);
        if (pos != -1)
        {
          MessageData con2 = (MessageData)allLists.get(pos);
          // Only a distinct copy needs the values; it receives follow-up flags, date and note,
          // but not the source user ID code.
          if (con2 != cont)
          {
            con2.followUpFlags = cont.followUpFlags;
            con2.setFollowUpDate(cont.getFollowUpDate());
            con2.followUpNote = cont.followUpNote;
          }
        }
      }
    }

    // refresh the table row
    if (matchesCurrentFolder(cont, true))
    {
      // pos is reused for the table index; the row is touched only when the message belongs to the
      // current folder.
      pos = indexOfMessage(cont);
      if (pos != -1)
      {
        ((MessageRow)messageModel.getRows().get(pos)).clearCache();
        // The row cache is cleared first so the single-row update redraws fresh values.
        messageModel.fireTableRowsUpdated(pos, pos);

      }
    }
    // Reselecting refreshes the detail view when the updated message is the one shown.
    if (cont == selectedMessage)
    {
      selectMessage(false, true);
    }
    // update an open window of this message
    WindowInterface wi = findWindowForMessage(cont);
    // An open window for this message shows the new follow-up values too.
    if (wi != null)
    {
      ((MessageDetailPanel)wi.getDetailPanel()).updateFollowUpDisplay(cont);
    }
    // The request is fetched again only when follow is set and the message still has a follow-up
    // date.
    if (follow && cont.getFollowUpDate() != null)
    {
      appContext.queueFetch(req);
    }
  }

  /**
   * Creates the detail view
   *
   * @return the new detail view
   */
  UserMessageSearch createDetailView()
  {
    return new UserMessageSearch(appContext, clientContext, userSettings.getEncryptionKey(), false);
  }

	/*
	 * Acts as the mail panel that, in this part, builds and queues outgoing messages (file replies and
	 * read receipts), exports messages to .eml attachments, opens folder, category, contact and
	 * properties dialogs, and decides which messages pass the current view's filters. Outgoing
	 * messages are assembled on the calling thread and handed to background tasks through the
	 * application thread pool. Dialogs run a callback once closed, and only an accepted dialog changes
	 * message state. matchesFilter reads shared view state (currentFolder, quickFilter, searchText,
	 * changePending). While holding the matchedIds lock, it rebuilds matchedIds and closedFolders
	 * through loadFolderContents before matchesSearchResult consults them.
	 */
	// FolderPanel is split over several source parts. This part covers message sending,
	// receipts, attachment export, folder dialogs, category and contact pickers, and
	// the filtering and search checks that decide which messages a folder shows.
	// Members used here but declared in other parts:
	//   GroupFolderData[] getFolders()
	//   MessageContent findAccount(MessageData message)
	//   MessageContent[] getVisibleAccounts()
	//   String getAccountLabel(MessageContent account)
	//   WindowInterface findWindowForMessage(MessageData message)
	//   FolderNode[] getInboxFolders()
	//   boolean isCopyEdit(MessageData message)
	//   int indexOfMessage(MessageData message)
	//   void refreshContactsInBackground(MessageData[] messages, boolean, boolean, int, boolean, boolean)
	//   void showMessage(MessageData message, int, boolean)
	//   MessageContent findAccountForMessage(MessageData message, boolean)
	//   void ensureAttachmentsLocal(MessageData message, MessageContent account)
	//   MessageContent findAccountForFolder(MessageContent[] accounts, GroupFolderData folder)
	//   void openSearchFolderDialog(boolean, boolean)
	//   void applyCategory(MessageData[] messages, String[] categories, int)
	//   void loadAddresses(MessageData message, AddressBookPanel panel, JPanel, boolean)
	//   void selectMessage(boolean, boolean)
	//   void autoRefresh(long time)
	//   boolean matchesSearch(FolderNode folder, MessageData message, boolean, boolean, boolean, boolean, String)
	//   void applyCriteria(FolderNode folder, HashSet, HashSet, MessageFilter filter, FolderNode[] folders, boolean)

	public boolean includeNested = false;
	private RecipientField recipientField;
	/**
	 * Quick filter tested in matchesFilter: 2 keeps unread messages, 3 keeps read ones, 4 keeps
	 * those with a follow-up flag, 5 keeps flagged ones, and any value of 6 or more also applies
	 * the advanced filter from attachmentStore.
	 */
	int quickFilter = 0;
	private boolean autoRefreshEnabled = true;
	private JPanel detailPanel;

	/**
	 * Builds a reply to replyMessage addressed to its sender, optionally carrying one file, and
	 * queues it for sending (ReadReceiptTask). IMAP replies need the account that owns replyMessage; if
	 * none is found, nothing is sent.
	 */
	void sendFileMessage(MessageData replyMessage, String mailTo, String mailToUserKey, File file) {
		MessageContent account = null;

		if (replyMessage.hasAccountLink()) {
			account = findAccount(replyMessage);

			if (account == null) {
				return;
			}
		}

		// IMAP replies are stored in the outbox folder, all other replies in archiveView.
		GroupFolderData folder = outboxFolder.getData();

		if (!replyMessage.hasAccountLink()) {
			folder = archiveView.getData();
		}

		MessageRecipientData[] recipients = new MessageRecipientData[1];

		// The single recipient is the original sender: the stored From entry when set, otherwise
		// an entry built from the sender's user code.
		if (replyMessage.isFromUserInfoSet()) {
			recipients[0] = replyMessage.getFrom()[0];
		} else {
			recipients[0] = new MessageRecipientData(0,
					clientContext.getUserInfoDataFromCode(replyMessage.getSrcUserIDCode(), null));
		}

		// mailTo and mailToUserKey sit in the positions that respondToReceiptRequest fills with
		// the subject and body text; the fourth argument is 4096 with a file and 0 without.
		final MessageData newMessage = new MessageData(
				mailTo,
				null,
				0,
				(file != null) ? 4096 : 0,
				1,
				folder,
				mailToUserKey,
				null,
				recipients,
				0);

		if (file != null) {
			// The attachment records the file's name, length, checksum and absolute path, so the
			// file must exist and be readable when this runs.
			MessageAttachment mAttachment = new MessageAttachment(
					0,
					100,
					0, "", file.getName(), file.length(),
					MailItemStore.checksumOf(file),
					16,
					defaultAccountCode(),
					null, file.getAbsolutePath(),
					session.getUserIDCode(),
					MailItemStore.checksumOf(file),
					0,
					0);

			newMessage.setFileAttachments(new MessageAttachment[] { mAttachment });
			newMessage.attachmentsSize = (int) file.length();
		}

		// account is non-null here because IMAP replies without an account returned earlier.
		if (replyMessage.hasAccountLink()) {
			newMessage.referenceCode = account.accountCode;
			newMessage.setRecipientsFromBlob(newMessage.getRecipientsBlob());
		}

		newMessage.inReplyTo = replyMessage.messageIdHeader;
		newMessage.extraCode = replyMessage.getDBCode();
		// bodyLength is measured from getMessageString(0) only after the reply and account fields
		// are set.
		newMessage.messageSize = newMessage.getMessageString(0).length();

		appContext.getThreadPool().invokeInBackground(new ReadReceiptTask(this, newMessage, replyMessage));
	}

	/**
	 * Answers a read-receipt request. With read true, it marks the message with bit 0x200,
	 * persists the flag in the background and queues a receipt reply. With read false, it only
	 * marks bit 0x400. Nothing happens unless isCopyEdit accepts the message, and an IMAP message
	 * with no matching account is left untouched.
	 */
	void respondToReceiptRequest(MessageData message, boolean read) {
		if (!canEditMessage(message)) {
			return;
		}

		if (read) {
			MessageContent account = null;
			// The receipt is signed with the user's display name, replaced by the account's
			// display name for IMAP messages.
			String fromName = userSettings.displayName;

			if (message.hasAccountLink()) {
				account = findAccount(message);

				if (account == null) {
					return;
				}

				fromName = account.getDisplayName();
			}

			GroupFolderData folder = outboxFolder.getData();

			if (!message.hasAccountLink()) {
				folder = archiveView.getData();
			}

			// The flag is set on the message before the background refresh, which receives the
			// same bit value, 512.
			message.statusFlags = message.statusFlags | 0x200;
			refreshContactsInBackground(new MessageData[] { message }, true, true,
				512, false, true);
			MessageRecipientData[] recipients = new MessageRecipientData[1];

			if (message.isFromUserInfoSet()) {
				recipients[0] = message.getFrom()[0];
			} else {
				recipients[0] = new MessageRecipientData(0,
						clientContext.getUserInfoDataFromCode(message.getSrcUserIDCode(), null));
			}

			// The subject is the original subject prefixed with "Read: ". The body joins two
			// localized texts, the signer, the original sent time and the current time, both times
			// formatted with the locale date-time format.
			final MessageData newMessage = new MessageData(
					"Read: "+ message.getSubject(),
					null, 0, 0, 1, folder,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptTextResponse1") +
						"\r\n" + fromName + " - " + LocaleUtils.getDateTimeFormat().format(
						message.getSentDate()) + "\r\n\r\n" +
						LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptTextResponse2") +
						LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()),
					null, recipients, 0);

			if (message.hasAccountLink()) {
				newMessage.referenceCode = account.accountCode;
				newMessage.setRecipientsFromBlob(newMessage.getRecipientsBlob());
			}

			// The receipt itself carries flag 512, the same bit set on the original above.
			newMessage.statusFlags = 512;
			newMessage.inReplyTo = message.messageIdHeader;
			newMessage.extraCode = message.getDBCode();
			newMessage.messageSize = newMessage.getMessageString(0).length();

			appContext.getThreadPool().invokeInBackground(new ReadReceiptTask(this, newMessage, message));
		} else {
			// Declining only records bit 0x400 (1024) on the original and sends nothing.
			message.statusFlags = message.statusFlags | 0x400;
			refreshContactsInBackground(new MessageData[] { message }, true, true,
				1024, false, true);
		}
	}

	/**
	 * Exports each message to an .eml file in the attachment directory, then opens one new mail
	 * in a compose window (openMessageWindow) with all of those files attached.
	 */
	void sendAsEmailAttachments(MessageData[] messages) {
		ArrayList atts = new ArrayList();

		for (MessageData message : messages) {
			String fnBase = message.getSubject();

			// A null or empty subject falls back to "attachment", so subject "Q3 plan" gives "Q3
			// plan.eml" and no subject gives "attachment.eml", before FileUtils.sanitizeFileName adjusts
			// it.
			if ((fnBase == null) || (fnBase.length() == 0)) {
				fnBase = "attachment";
			}

			String attName = FileUtils.sanitizeFileName(fnBase + ".eml");
			File attFile = FileUtils.createFile(userSettings.attachmentDir, attName, false);

			// exportToFile logs export errors instead of throwing, so the attachment entry is
			// added even when writing the file failed.
			exportToFile(attFile, message);
			atts.add(new MessageAttachment(attName, attFile.getAbsolutePath(),
					defaultAccountCode()));
		}

		openMessageWindow(null, new ArrayList(), "", "", atts, true);
	}

	/**
	 * Prepares a message for file export. After showMessage, and only when isFile is true and
	 * hasRecipientType(..., false) reports a match, sender and recipient entries are rewritten by
	 * resolveRecipientNames.
	 */
	MessageData resolveContactNames(MessageData message, boolean isFile) {
		updateMessageFlags(message, 0, true);

		if (isFile && MessageRecipientData.hasRecipientType(message.getFrom(), false)) {
			message.setFrom(resolveRecipientNames(message.getFrom()));
		}

		if (isFile && MessageRecipientData.hasRecipientType(message.getRecipients(), false)) {
			// Recipients are replaced on a new MessageData built from the original, and that
			// object is returned, so callers must use the return value.
			message = new MessageData(message);
			message.setRecipients(resolveRecipientNames(message.getRecipients()));
		}

		return message;
	}

	/**
	 * Returns an array of the same length in which each UVC recipient is swapped for an
	 * address-only entry whose type is the original type plus 5. The current user maps to the
	 * address of findAccount(null), and other users map to the name of their EMAIL contact item at
	 * index 0. Non-UVC recipients, and any whose lookup yields null, keep the original object.
	 */
	private MessageRecipientData[] resolveRecipientNames(MessageRecipientData[] rData) {
		MessageRecipientData[] retVal = new MessageRecipientData[rData.length];

		for (int i = 0; i < retVal.length; i++) {
			MessageRecipientData m = rData[i];
			retVal[i] = m;

			if (m.isUVCRecipient()) {
				if (m.getUserCode() == session.getUserIDCode()) {
					MessageContent account = findAccount(null);

					if (account != null) {
						retVal[i] = new MessageRecipientData(
								m.getRecipientType() + 5, 0, 0,
								account.getAddress());
					}
				} else {
					UserInfoData ui = clientContext.getUserInfoDataFromCode(m.getUserCode(), null);

					if (ui != null) {
						ContactEntry cItem = (ContactEntry) appContext.getAddressBookModule()
								.getContactItemDetail(ui, ContactInfoNodeData.ContactInfoNodeType.EMAIL, 0);

						if (cItem != null) {
							retVal[i] = new MessageRecipientData(
									m.getRecipientType() + 5, 0, 0,
									cItem.getName());
						}
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Makes attachments local and reports whether export may go on. An attachment is delayed when
	 * it is pending and has no local file, or when it is pending and embedded, in which case its
	 * path is cleared. With delayed attachments, the result is false if showDialog is false or the
	 * computer is marked shared. Otherwise AttachmentBatch is asked to confirm and the result is
	 * true, as it also is with no attachments.
	 */
	boolean checkAttachments(MessageData message, boolean showDialog) {
		MessageContent mAccount = findAccountForMessage(message, false);
		ensureAttachmentsLocal(message, mAccount);

		MessageAttachment[] attachments = message.getFileAttachments();
		boolean delayedAttachments = false;

		if (attachments != null) {
			for (MessageAttachment att : attachments) {
				if (att.getLocalFile() == null) {
					if (att.isPending()) {
						delayedAttachments = true;
					}
				}

				else if (att.isPending() && att.isEmbedded()) {
					att.setPath(null);
					delayedAttachments = true;
				}
			}
		}

		if (delayedAttachments) {
			if (!showDialog || userSettings.isSharedComputer()) {
				return false;
			}

			AttachmentBatch.confirm(appContext, attachments, getAccountLabel(mAccount), 300);
		}

		return true;
	}

	/**
	 * Resolves names first, warns if attachments are not available, then exports regardless; any
	 * Throwable from the exporter is logged through UVCLogger and not rethrown.
	 */
	void exportToFile(File targetFile, MessageData MessageData) {
		MessageData = resolveContactNames(MessageData, true);

		if (!checkAttachments(MessageData, false)) {
			com.uvc.gui.MessageBox.showMessage(this,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo",
						"EmailAttachnmentsNotAvailableForExport"),
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0);
		}

		try {
			appContext.getMessageExporter().exportMessage(targetFile, MessageData);
		} catch (Throwable t) {
			UVCLogger.log(t, null, true);
		}
	}

	/**
	 * Opens the folder edit dialog for contextFolder, or for a new folder when addNew is true.
	 * Only folders owned by the current user are offered to the dialog as its folder list.
	 */
	private void showFolderDialog(boolean addNew) {
		// Requires loaded folders, and a context folder unless a new one is being added.
		if ((folders2 == null) || (!addNew && (contextFolder == null))) {
			return;
		}

		// search folders have their own dialog
		if ((contextFolder != null) && (contextFolder.getData().getType() == 1000)) {
			openSearchFolderDialog(true, false);

			return;
		}

		ArrayList myFolders = new ArrayList();

		for (GroupFolderData folder : folders2) {
			if (folder.getUserCode() == session.getUserIDCode()) {
				myFolders.add(folder);
			}
		}

		GroupFolderData folder = (contextFolder != null) ? contextFolder.getData() : null;
		GroupFolderData parent = folder;
		MessageContent mAccount = null;
		boolean defaultFolder = false;

		// Adding under an IMAP folder needs its account; if none is visible, contextFolder is
		// cleared. Without a context folder, the account comes from the first child of the tree
		// node under the popup path, when that child is an IMAP folder.
		if (addNew) {
			folder = null;

			if ((contextFolder != null) && contextFolder.getData().isIMAPFolder()) {
				mAccount = findAccountForFolder(getVisibleAccounts(), contextFolder.getData());

				if (mAccount == null) {
					contextFolder = null;
				}
			}

			else if (folderTree.popupPath != null) {
				FolderTreeNode folderBranch = (FolderTreeNode) folderTree.popupPath.getLastPathComponent();

				if (!folderBranch.isLeaf() && (folderBranch.getFirstChild() instanceof FolderNode)) {
					FolderNode leafNode = (FolderNode) folderBranch.getFirstChild();

					if (leafNode.getData().isIMAPFolder()) {
						mAccount = findAccountForFolder(getVisibleAccounts(), leafNode.getData());
					}
				}
			}
		}

		else if ((folder != null) && (folder.getFolderCode() == 0)) {
			folder = new GroupFolderData.DefaultGroupFolderData(folder);
			folder.setPermissionType(1);
			defaultFolder = true;
		}

		else if ((folder != null) && folder.isIMAPFolder()) {
			mAccount = findAccountForFolder(getVisibleAccounts(), folder);

			if (mAccount == null) {
				return;
			}

			parent = folder.getParentFolder(Arrays.asList(getFolders()));
		}

		// New folders get the INBOX record type; edited ones keep contextFolder's record type, and
		// contextFolder is non-null on that path.
		new ImapFolderEditDialog(DialogUtils.getFrameForComponent(this), false,
			commandDispatcher, mAccount, folder, defaultFolder, session.getUserIDCode(),
			addNew ? GroupFolderData.RecordType.INBOX : contextFolder.getData().getRecordType(),
			parent, myFolders, true, 101, this, appContext).show(appContext.getDesktopExtensions().getGlassPaneParent(this), false);
	}

	/**
	 * Shows a localized warning with %1 replaced by the folder's name. MessageCommandHandler
	 * receives the contextFolder reference held now, so a later change of contextFolder does not
	 * redirect the delete.
	 */
	private void confirmDeleteFolder() {
		if (contextFolder == null) {
			return;
		}

		DialogUtils.showConfirm(DialogUtils.getFrameForComponent(this),
			StringUtils.replace(LocaleUtils.getString("Resources/LocaleInfo",
					"This_action_will_cause_all_tasks_linked_to_this_folder_to_be_deleted.\n" +
					"Are_you_sure_you_want_to_continue?"), "%1", contextFolder.toString()),
			LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0,
			2, 20, new MessageCommandHandler(this, contextFolder), true);
	}

	/**
	 * Collects each message's category string and opens the picker. Once accepted, applyCategory
	 * runs only if some non-null new entry differs from the old one at the same index. Example:
	 * old {"Work", null} and new {"Work", "Home"} differ at index 1, so it runs; a null new entry
	 * never counts as a change.
	 */
	void showCategoryPicker(final MessageData[] messages, Frame parent, JRootPane rootPane) {
		if ((messages == null) || (messages.length == 0)) {
			return;
		}

		String[] categories = new String[messages.length];

		for (int i = 0; i < categories.length; i++) {
			categories[i] = messages[i].categoryName;
		}

		final shared.CategoryDialog cDialog = new shared.CategoryDialog(
				parent, false, CategoryData.ViewType.INBOX, categories, appContext);

		cDialog.showDialog(rootPane, new Runnable() {
			@Override
			public void run() {
				if (!cDialog.isConfirmed()) {
					return;
				}

				// The dialog gives one category text, which every message receives.
				String[] newCategories = new String[messages.length];
				java.util.Arrays.fill(newCategories, cDialog.getCategories());
				boolean changed = false;

				for (int i = 0; i < newCategories.length; i++) {
					if ((newCategories[i] != null) && !newCategories[i].equals(categories[i])) {
						changed = true;

						break;
					}
				}

				if (changed) {
					updateContactLinks(messages, newCategories, 150);
				}
			}
		}, false);
	}

	void showContactPicker(final MessageData[] messages, Frame parent, JRootPane rootPane) {
		final shared.ContactLinkDialog cDialog = new shared.ContactLinkDialog(
				parent, false, session, session.getUserIDCode(), appContext);

		// A single message preloads its existing links (kept in its header); several messages start
		// from an empty selection.
		if (messages.length == 1) {
			cDialog.setContacts(100, messages[0].getDBCode(), linkedContacts(messages[0].header));
		} else {
			cDialog.setContacts(100, 0, new ContactInfoData[0]);
		}

		// On accept, headers and link records are written on a session background thread, while
		// the UI is updated at once. This covers the address panel when the selected message is
		// among the messages, and the detail panel of any open window showing one of them.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (cDialog.isConfirmed()) {
					final ContactInfoData[] selected = cDialog.getContacts();
					session.invokeInBackground(new Runnable() {
						@Override
						public void run() {
							String names = contactNames(selected);
							String namesHdr = shared.ContactLinkDialog.toLinkString(selected);

							for (MessageData message : messages) {
								message.header = namesHdr;
								ContactLinks.update(session,
									100, message.getDBCode(),
									message.getFolderCode(), message.getAccountCode(), 0, namesHdr, names);
							}
						}
					});

					for (MessageData message : messages) {
						if (message == selectedMessage) {
							contactLinksPanel().setContacts(
									selected, appContext.getAddressBookModule());
							loadAddresses(selectedMessage, contactLinksPanel(), approvalPanel,
								(selected != null) && (selected.length > 0));
						}

						WindowInterface window = findWindowForMessage(message);

						if (window != null) {
							((MessageDetailPanel) window.getDetailPanel()).setContacts(message, selected);
						}
					}
				}
			}
		};

		cDialog.showDialog(appContext.getDesktopExtensions().getGlassPaneParent(this), r, false);
	}

	/**
	 * Tells whether a message belongs to the current folder. With flags true, the inbox view and
	 * any search folder (one with folderKeys) accept everything. The root folder, when it is not
	 * also the drafts folder, accepts messages that have an account and sit in an IMAP inbox.
	 * Otherwise the folder's matchesFolder decides, and with no current folder the answer is
	 * false.
	 */
	boolean matchesCurrentFolder(MessageData MessageData, boolean flags) {
		if (currentFolder == null) {
			return false;
		}

		if (flags && ((currentFolder == inboxFolder) || (currentFolder.folderKeys != null))) {
			return true;
		}

		if ((currentFolder == rootFolder) && (rootFolder != draftsFolder) &&
				(MessageData.getAccountCode() != 0) && MessageData.getFolder().isIMAPInboxFolder()) {
			return true;
		}

		return currentFolder.matchesFolder(MessageData);
	}

	/**
	 * Maps a message to the instance held in a folder's item list, found by indexOf and so by
	 * equals, so that edits land on the object the table shows. The current folder is tried first,
	 * unless it is the inbox view, then every other matching folder node. Each list is searched
	 * under its node's lock, and if no list holds the message the argument is returned.
	 */
	final MessageData resolveMessage(MessageData message) {
		if (folderNodes == null) {
			return message;
		}

		if ((currentFolder != null) && (currentFolder != inboxFolder) &&
				matchesCurrentFolder(message, false)) {
			synchronized (currentFolder) {
				ArrayList folderMessages = currentFolder.getItems();
				int idx = (folderMessages == null) ? -1 : folderMessages.indexOf(message);

				if (idx != -1) {
					return (MessageData) folderMessages.get(idx);
				}
			}
		}

		for (FolderNode fn : (ArrayList<FolderNode>) folderNodes) {
			if ((fn != currentFolder) && fn.matchesFolder(message)) {
				synchronized (fn) {
					ArrayList folderMessages = fn.getItems();
					int idx = (folderMessages == null) ? -1 : folderMessages.indexOf(message);

					if (idx != -1) {
						return (MessageData) folderMessages.get(idx);
					}
				}
			}
		}

		return message;
	}

	/**
	 * Opens the properties dialog for one message. On accept, the edit is marked not undoable and
	 * the follow-up fields are written on the resolved instance. Its table row and selection are
	 * then refreshed, contacts are notified, and any open window showing it redraws its follow-up
	 * display.
	 */
	void showPropertiesDialog(final MessageData MessageData, Frame parent, JRootPane rootPane) {
		if (MessageData == null) {
			return;
		}

		final followup.FollowUpDialog rp = new followup.FollowUpDialog(parent, false,
				0, 100,
				MessageData.getDBCode(), MessageData.getFolderCode(),
				MessageData.getSubject(), appContext);
		rp.init(MessageData.followUpFlags, MessageData.getFollowUpDate(), MessageData.followUpNote, null);

		rp.showDialog(rootPane, new Runnable() {
			@Override
			public void run() {
				if (rp.isConfirmed()) {
					appContext.getUndoManager()
							.setLastOperationNotUndoableEdit();

					followup.FollowUpInfo r = rp.getFollowUpInfo();
					MessageData rootMessage = resolveMessage(MessageData);
					rootMessage.followUpFlags = r.getFlag();
					rootMessage.setFollowUpDate(r.getDate());
					rootMessage.followUpNote = r.getNote();

					// Only messages in the current folder can have a row; a row index of -1 is
					// skipped.
					if (matchesCurrentFolder(rootMessage, false)) {
						int rowIndex = indexOfMessage(rootMessage);

						if (rowIndex != -1) {
							messageModel.fireTableRowsUpdated(rowIndex, rowIndex);
						}
					}

					if (rootMessage == selectedMessage) {
						selectMessage(false, true);
					}

					// The follow-up is stored on the server (and the IMAP flag) in the background.
					updateContactDate(rootMessage, r.getFlag(), r.getDate());

					WindowInterface window = findWindowForMessage(rootMessage);

					if (window != null) {
						((MessageDetailPanel) window.getDetailPanel()).updateFollowUpDisplay(rootMessage);
					}
				}
			}
		}, false);
	}

	/**
	 * Decides whether a message or list item is shown; any other object is rejected. Checks run in
	 * order: quick filter, category, then search criteria.
	 */
	public boolean matchesFilter(ApplicationInterface.ModuleType mID, Object o) {
		MessageData MessageData = null;

		if (o instanceof MessageData) {
			MessageData = (MessageData) o;
		} else if (o instanceof MessageRow) {
			MessageData = ((MessageRow) o).message;
		} else {
			return false;
		}

		// check quick filter
		if ((quickFilter != 1) &&
				!((quickFilter != 0) && (quickFilter != 2) && (quickFilter != 3)) &&
				MessageData.isFlagged()) {
			return false;
		}

		if ((quickFilter == 2) && !MessageData.isUnread()) {
			return false;
		}

		if ((quickFilter == 3) && MessageData.isUnread()) {
			return false;
		}

		if ((quickFilter == 4) && (MessageData.followUpFlags == 0)) {
			return false;
		}

		if ((quickFilter == 5) && !MessageData.isFlagged()) {
			return false;
		}

		// apply category filter
		String category = folderCacheManager.getSelectedItemName();

		if (!folderPanel2.isVisible() && (category != null)) {
			boolean cFound = false;

			for (String cTest : StringUtils.split(MessageData.categoryName, ',')) {
				if (category.equals(cTest)) {
					cFound = true;

					break;
				}
			}

			if (!cFound) {
				return false;
			}
		}

		// The inbox view accepts anything that passed the quick and category checks, ignoring
		// searches.
		if (currentFolder == inboxFolder) {
			return true;
		}

		// In advanced mode the text box does not start a simple search; with no criteria search
		// and no search text, everything passes.
		boolean advanced = searchPanel.advancedSearchToggle.isSelected();
		boolean searching = !advanced && (searchText.length() > 0);

		if (!hasActiveSearch() && !searching && (!advanced || (searchText.length() == 0))) {
			return true;
		}

		boolean result = false;

		synchronized (matchedIds) {
			long currentTime = System.currentTimeMillis();

			// When a change is pending and some search mode is on, search results are rebuilt, if
			// any search or text exists, and autoRefresh runs before testing. In simple search
			// mode this is skipped while searchInSubfolders (search from/to only) is set.
			if (changePending &&
					(advanced || searching || (currentFolder.folderKeys != null) ||
					(quickFilter >= 6)) && (advanced || !searchInSubfolders)) {
				if (hasActiveSearch() || (searchText.length() > 0)) {
					loadFolderContents(currentFolder, searching, advanced);
				}

				clearChangedIfStale(currentTime);
			}

			// In simple search from/to only (searchInSubfolders), only the senders and recipients
			// are matched. Otherwise a message already found by messageStore passes, and
			// matchesSearch checks the rest, told which parts messageStore has not covered.
			if (searching) {
				if (searchInSubfolders) {
					result = matchesSearch(currentFolder, MessageData, false, false, true, true,
							searchText.toLowerCase());
				} else {
					result = messageStore.containsId(MessageData.getDBCode()) ||
							matchesSearch(currentFolder, MessageData, true, !messageStore.fromServer,
									!messageStore.serverMatched, !messageStore.cached, searchText.toLowerCase());
				}

				if (result == false) {
					return false;
				}
			}

			// Criteria searches require the message to be in the search folder's results, then, in
			// advanced or quickFilter 6+ mode, in the advanced filter's results as well.
			if (hasActiveSearch()) {
				result = true;

				if (currentFolder.folderKeys != null) {
					result = matchesSearchResult(currentFolder.folderKeys, MessageData);
				}

				if (result && (advanced || (quickFilter >= 6))) {
					result = matchesSearchResult(attachmentStore.getFilter(), MessageData);
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds cached search results under a wait cursor. It clears matchedIds, closedFolders and
	 * messageStore, picks the folders to search, fills the sets through applyCriteria and
	 * optionally runs a text search. The folders are a search folder's resolved folders, all inbox
	 * folders for the root view (unless root is also drafts), or else just fRoot.
	 */
	private void loadFolderContents(FolderNode fRoot, boolean searchDeleted, boolean useAdvancedFilter) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		matchedIds.clear();
		closedFolders.clear();
		messageStore.reset();

		MessageFilter advancedFilter = (useAdvancedFilter || (quickFilter >= 6)) ? attachmentStore.getFilter() : null;
		FolderNode[] folders = null;

		if (fRoot.folderKeys != null) {
			folders = fRoot.resolveFolders(folderNodes);
		} else if ((fRoot == rootFolder) && (rootFolder != draftsFolder)) {
			folders = getInboxFolders();
		} else {
			folders = new FolderNode[] { fRoot };
		}

		if (fRoot.folderKeys != null) {
			applyCriteria(fRoot, matchedIds, closedFolders, fRoot.folderKeys, folders, false);
		}

		// The last argument tells applyCriteria whether the search-folder criteria pass already
		// ran.
		if (advancedFilter != null) {
			applyCriteria(fRoot, matchedIds, closedFolders, advancedFilter, folders,
				(fRoot.folderKeys != null));
		}

		// The text is wrapped in % on both sides, so "inv" is sent as "%inv%"; the flag before it
		// is true only for texts of three or more characters.
		if (searchDeleted) {
			messageStore.searchMessages(fRoot.getData().getUserCode(),
				0, null, folders, null,
				(searchText.length() >= 3), true, true, false, "%" + searchText + "%");
		}

		// A null cursor makes the panel use its parent's cursor again.
		setCursor(null);
	}

	/**
	 * True when advanced mode has at least one rule, when quickFilter is 6 or more, or when the
	 * current folder is a search folder with folderKeys.
	 */
	private boolean hasActiveSearch() {
		return (searchPanel.advancedSearchToggle.isSelected() && !attachmentStore.getFilter().rules.isEmpty()) ||
				(quickFilter >= 6) || ((currentFolder != null) && (currentFolder.folderKeys != null));
	}

	/**
	 * Reports whether filtering can be skipped: always when no change is pending, otherwise when
	 * neither a criteria search nor simple search text is active.
	 */
	public final boolean isFilterInactive() {
		if (!changePending) {
			return true;
		}

		boolean advanced = searchPanel.advancedSearchToggle.isSelected();
		boolean searching = !advanced && (searchText.length() > 0);

		if (!hasActiveSearch() && !searching && (!advanced || (searchText.length() == 0))) {
			return true;
		}

		return false;
	}

	/**
	 * Evaluates a filter's rules against one message. A type 2 rule passes only for DB codes in
	 * matchedIds and not in closedFolders, both filled by loadFolderContents; other rules go to
	 * FilterEvaluator. The loop can end early depending on matchAll; otherwise the last rule's
	 * result is returned, and a filter with no rules yields false.
	 */
	private boolean matchesSearchResult(MessageFilter r, MessageData MessageData) {
		boolean result = false;

		for (FilterRule fr : (ArrayList<FilterRule>) (ArrayList) r.rules) {
			if (fr.field == 2) {
				result = !closedFolders.contains(MessageData.getDBCode());

				if (result) {
					result = matchedIds.contains(MessageData.getDBCode());
				}
			} else {
				result = FilterEvaluator.matches(fr, MessageData, appContext.getAddressBookModule());
			}

			if (result && r.isMatchAny()) {
				return true;
			}

			if (!result && !r.isMatchAny()) {
				return false;
			}
		}

		return result;
	}

	/*
	 * Lists the messages of a folder in a table and previews the selected one, wiring the table, its
	 * model, the header widgets and a body pane together. A selection change runs selectMessage, which
	 * reads the row's item from messageModel and refreshes the header widgets. It then either renders
	 * the content through contentController at once or, when requiresFullView reports the content is
	 * not ready, shows a loading state and schedules an ItemLoadTask. Two pending futures are shared
	 * state: refreshTask for the delayed auto mark-read and refreshTask2 for the deferred load.
	 * cancelPendingTasks clears both before each new selection. Search helpers match messages and
	 * filter rules, asking messageModel to reload folders whose messages are only partly loaded, while
	 * queueRefresh batches message updates into one debounced FolderGroupingTask.
	 */
	// Main Folder Panel: lists the messages of a folder and shows the selected one in a preview pane

  final HashMap messageMap = new HashMap<>();
  private JButton flagButton;
  private JPanel flagPanel;
  private JLabel dateLabel;

  // Tests search criteria against a single message while scanning the index
  private boolean matchesSearch(FolderNode folder, MessageData message, boolean scanBody, boolean includeSubject, boolean scanNormal, boolean mainOnly, String searchTerm) {
    // Checks run in order (category links, subject, recipients, sender) and the first hit returns
    // true. Only the message text is lowercased, so a term with capitals does not match.
    if (scanBody && message.getCategoryLinks() != null && message.getCategoryLinks().toLowerCase().contains(searchTerm)) {
      return true;
    } else if (includeSubject && message.getSubject().toLowerCase().contains(searchTerm)) {
      return true;
    } else {
      // Because && binds tighter than ||, recipients are scanned when mainOnly is set or when both
      // the sender and destination user codes differ from -1.
      if (mainOnly || message.getSrcUserIDCode() != -1 && message.getDestUserIDCode() != -1) {
        // A partly loaded message has no recipients to scan, so instead it is counted and may
        // trigger a folder reload; it then falls through to the sender check.
        if (message.needsRecipientLoad()) {
          // Starts a new counting window when more than 4000 ms have passed since the last one
          // began.
          if (System.currentTimeMillis() - idCounter > 4000L) {
            idCounter = System.currentTimeMillis();
            instanceCount = 0;
          }

          ++instanceCount;
          // Trace with mainOnly false: count 1 reloads the folder with true, counts 2 to 49 do
          // nothing, count 50 reloads with true and logs, count 100 only logs. With mainOnly true,
          // count 1 does nothing and only count 50 reloads, here with false.
          if (mainOnly || instanceCount != 1) {
            if (instanceCount % 50 == 0) {
              if (instanceCount == 50) {
                messageModel.fetchAllRecipients(folder, !mainOnly);
              }

              if (folder.getItems() == null) {
                UVCLogger.log(UVCLogger.WARNING, "getRecipients is still not refreshed in checkNormalFind: getMessageList() == null!");
              } else {
                UVCLogger.log(UVCLogger.WARNING, "getRecipients is still not refreshed in checkNormalFind: " + instanceCount);
              }
            }
          } else {
            messageModel.fetchAllRecipients(folder, true);
          }
        } else {
          MessageRecipientData[] recipients = message.getRecipients();
          if (recipients != null) {
            MessageRecipientData[] recipientArray = recipients;
            int count = recipients.length;

            for(int i = 0; i < count; ++i) {
              MessageRecipientData recipient = recipientArray[i];
              // Recipients are compared using their toString(true) form, lowercased.
              if (recipient.toString(true).toLowerCase().contains(searchTerm)) {
                return true;
              }
            }
          }
        }
      }

      // The sender is compared when scanNormal is set or both user codes are known. Its text comes
      // from the From data when that is set, otherwise from the handle; null text gives false.
      if (scanNormal || message.getSrcUserIDCode() != -1 && message.getDestUserIDCode() != -1) {
        String senderText;
        if (message.isFromUserInfoSet()) {
          senderText = MessageRecipientData.getRecipientStr(message.getFrom(), true);
        } else {
          senderText = message.getHandle();
        }

        return senderText != null && senderText.toLowerCase().contains(searchTerm);
      } else {
        return false;
      }
    }
  }

  // Applies a filter's rules to the message index of a folder
  private void applyCriteria(FolderNode folder, HashSet included, HashSet excluded, MessageFilter filter, FolderNode[] folders, boolean hasIncluded) {
    boolean allowOfflineSearch = false;
    // Keeps the caller's value, because hasIncluded itself changes inside the loop.
    boolean hadIncluded = hasIncluded;

    for (FilterRule rule : (ArrayList<FilterRule>) (ArrayList) filter.rules) {
      // Rules on fields 6 and 7 are not searched in the index; they only cause a
      // reloadFolder(folder, false) after the loop. Rules on fields other than 2, 6 and 7 have no
      // effect here.
      if (rule.field != 6 && rule.field != 7) {
        if (rule.field == 2) {
          // Builds a pattern using % as a wildcard: by default "%value%"; conditions 2 and 3 use
          // the value alone, 4 gives "value%" and 5 gives "%value". For example, value abc with
          // condition 4 becomes "abc%".
          String pattern = "%" + rule.getValue() + "%";
          if (rule.condition != 2 && rule.condition != 3) {
            if (rule.condition == 4) {
              pattern = rule.getValue() + "%";
            } else if (rule.condition == 5) {
              pattern = "%" + rule.getValue();
            }
          } else {
            pattern = rule.getValue();
          }

          // Looks the pattern up in the search index for the folder owner's user code across the
          // given folders, returning the set of matches.
          HashSet matches = messageStore.searchMessages(folder.getData().getUserCode(), 0, null, folders, null, true, false, false, false, pattern);
          // Conditions other than 1 and 3 include matches. In match-all mode, once a set exists,
          // later rules intersect it: two inclusive rules A then B leave A∩B. Otherwise matches
          // are added and hasIncluded becomes true.
          if (rule.condition != 1 && rule.condition != 3) {
            if (hasIncluded && !filter.isMatchAny()) {
              included.retainAll(matches);
            } else {
              included.addAll(matches);
              hasIncluded = true;
            }
          } else if (hadIncluded && filter.isMatchAny()) {
            excluded.retainAll(matches);
          } else {
            excluded.addAll(matches);
          }
        }
      } else {
        allowOfflineSearch = true;
      }
    }

    if (filter.isMatchAny()) {
      // In match-any mode, inclusion wins: anything included by some rule is taken out of the
      // excluded set.
      excluded.removeAll(included);
    }

    if (allowOfflineSearch) {
      messageModel.fetchAllRecipients(folder, false);
    }
  }

  void showPreferences(Window window) {
    // Shows a preference dialog holding only the categories panel, owned by the given window.
    PluggablePanelInterface[] value = new PluggablePanelInterface[]{new CategoriesPreferencePanel(this, this.commandDispatcher, this.appContext)};
    this.appContext.showPreferenceDialog(window, value, null);
  }

  // Prints the currently selected message
  private void printMessage(ActionEvent event) {
    // Prints only when a message is selected and its content no longer needs loading; the event
    // itself is not read.
    if (this.selectedMessage != null && !this.requiresFullView(this.selectedMessage)) {
      this.appContext.showPrintDialog(DialogUtils.getFrameForComponent(this), this.getPrintingPreferencePanels(), false, null);
    }

  }

  // Opens the history window for the sender or recipient of the selected message
  private void openComposeWindow(ActionEvent event) {
    // Needs a selection and a session that is not working offline.
    if (this.selectedMessage != null && !this.session.isWorkingOffline()) {
      // The target starts as the sender. If the sender has no user code (-1), the first From
      // address is used. For a message that was not received, the target switches to the
      // destination code, using the first recipient's address when that code is -1.
      int userCode = this.selectedMessage.getSrcUserIDCode();
      String recipientDetail = null;
      if (userCode == -1 && this.selectedMessage.isFromUserInfoSet()) {
        recipientDetail = this.selectedMessage.getFrom()[0].getEmailAddress();
      }

      if (!this.selectedMessage.isReceived()) {
        userCode = this.selectedMessage.getDestUserIDCode();
        MessageRecipientData[] destinations = this.selectedMessage.getRecipients();
        if (userCode == -1 && destinations.length > 0) {
          recipientDetail = destinations[0].getEmailAddress();
        }
      }

      // The last argument is true when the folder's current user is not the session user.
      this.openMessageWindow(userCode, recipientDetail, this.getCurrentUser().getUserCode() != this.session.getUserIDCode());
    }
  }

  // Opens the history window for a user or an email address
  public void openMessageWindow(int userCode, String emailAddress, boolean otherUser) {
    // Wraps the single address in a one-element array, or passes null when there is none.
    String[] addressWrapper = emailAddress != null ? new String[]{emailAddress} : null;
    HistoryDialog historyDialog = new HistoryDialog(userCode, addressWrapper, otherUser, this, this.appContext);
    this.appContext.showWindowDetailPanel(DialogUtils.getFrameForComponent(this), historyDialog, this.clientContext.getMessageHistoryFramePos());
  }

  private void searchReceived(boolean value) {
    // Sets or clears flag bit 128 on all selected messages through changeFlags; searchSent below
    // does the same with bit 8192 and true as the second argument.
    this.changeFlags(this.getSelectedMessages(), false, value, 128, true, false);
  }

  private void searchSent(boolean value) {
    this.changeFlags(this.getSelectedMessages(), true, value, 8192, true, false);
  }

  // Opens the folder picker for the given messages; unless forced, messages that cannot be moved are left out
  void openMessageDialog(MessageData[] messages, FolderNode folder, Frame frame, JRootPane rootPane, boolean force) {
    // An empty array or a null folder does nothing.
    if (messages.length != 0 && folder != null) {
      // Unless forced, each message that canMoveMessage rejects is replaced with null in the
      // caller's own array.
      if (!force) {
        for(int i = 0; i < messages.length; ++i) {
          if (!this.canMoveMessage(messages[i])) {
            messages[i] = null;
          }
        }
      }

      // The dialog is skipped only for a one-element array whose message was removed; longer
      // arrays are passed on with their null slots.
      if (messages.length != 1 || messages[0] != null) {
        FolderPickerDialog folderPickerDialog = new FolderPickerDialog(frame, false, this, folder, messages, force, this.appContext);
        folderPickerDialog.showDialog(rootPane, null, false);
      }
    }
  }

  // Updates the recipient headers of the selected message
  void refreshDetailPanel() {
    // Requires selectedMessage to be non-null. Recipients are passed only when the message is
    // fully loaded, otherwise null. The CC and BCC rows then show only when their header fields
    // end up with recipients.
    this.contentController.showRecipients(this.selectedMessage, this.selectedMessage.needsRecipientLoad() ? null : this.selectedMessage.getRecipients(), false, true);
    boolean showCC = this.ccHeader.getRecipientCount() > 0;
    boolean hasBCC = this.bccHeader.getRecipientCount() > 0;
    this.ccLabel.setVisible(showCC);
    this.ccScroll.setVisible(showCC);
    this.bccLabel.setVisible(hasBCC);
    this.attachmentScroll.setVisible(hasBCC);
  }

  // Refreshes the headers when the sender or a recipient of the selected message changes
  public void onRecipientStatusChanged(ContactNode contact) {
    // Refreshes when the contact is the sender, or when it matches any UVC recipient by user code;
    // the break keeps it to one refresh.
    if (this.selectedMessage != null) {
      if (this.selectedMessage.getSrcUserIDCode() == contact.getUserId()) {
        this.refreshDetailPanel();
      } else {
        MessageRecipientData[] recipients = this.selectedMessage.getRecipients();
        MessageRecipientData[] recipientArray = recipients;
        int count = recipients.length;

        for(int i = 0; i < count; ++i) {
          MessageRecipientData recipient = recipientArray[i];
          if (recipient.isUVCRecipient() && recipient.getUserCode() == contact.getUserId()) {
            this.refreshDetailPanel();
            break;
          }
        }
      }

    }
  }

  // Loads the message's attached contacts in the background
  void loadAddresses(MessageData message, AddressBookPanel table, JPanel panel, boolean hasContacts) {
    // Runs ContactLookupTask through the session's background executor, so the lookup stays off
    // the caller's thread.
    this.session.invokeInBackground(new ContactLookupTask(this, message, panel, table, hasContacts));
  }

  // Selects a message row and displays its content; also triggers auto mark-read
  void selectMessage(boolean updateHeaders, boolean force) {
    // With no selected row, the view is reset and both pending tasks are cancelled.
    int row = this.messageTable.getSelectedRow();
    if (row < 0) {
      this.selectedItem = null;
      this.resetView();
      this.cancelPendingTasks(true, true);
    } else {
      // Reselecting the same item is ignored unless forced, so repeated selection events do not
      // reload the view.
      if (!force && this.selectedItem == this.messageModel.rowAt(row)) {
        return;
      }

      // Cancels the mark-read and load tasks that were pending for the previous message before
      // switching.
      this.cancelPendingTasks(true, true);
      this.selectedItem = this.messageModel.rowAt(row);
      // If the model returns no item, the method stops here, after the cancel, leaving
      // selectedMessage unchanged.
      if (this.selectedItem == null) {
        return;
      }

      this.selectedMessage = this.selectedItem.message;
      this.embeddedImagesShown = false;
      this.attachmentMessage = null;
      if (this.extraPanels != null) {
        PluggablePanelInterface[] panels = this.extraPanels;
        PluggablePanelInterface[] panelArray = panels;
        int count = panels.length;

        for(int i = 0; i < count; ++i) {
          PluggablePanelInterface pluggablePanel = panelArray[i];
          // Each plug-in panel receives item data built from the owner code (twice), folder code,
          // DB code and 0, together with the message.
          pluggablePanel.setItemData(new ModuleItemData(this.selectedMessage.getFolderUserCode(), this.selectedMessage.getFolderUserCode(), this.selectedMessage.getFolderCode(), this.selectedMessage.getDBCode(), 0), this.selectedMessage);
        }
      }

      if (updateHeaders) {
        this.refreshDetailPanel();
        this.searchField.setText(this.selectedMessage.getSubject());
        this.searchField.setToolTipText(this.selectedMessage.getSubject());
        this.searchField.setCaretPosition(0);

        // Clears the previous body text; any exception from remove is ignored.
        try {
          this.bodyPane.getDocument().remove(0, this.bodyPane.getDocument().getLength());
        } catch (Exception ignored) {
        }

        this.buttonPanel2.setVisible(false);
        this.attachmentPanel.setVisible(this.selectedMessage.getPriority() == 2);
        // The flag row shows when any of bits 16, 32 or 64 (mask 112) is set. The icon is picked
        // with 16 first, then 64, then 32.
        this.flagPanel.setVisible((this.selectedMessage.statusFlags & 112) > 0);
        if ((this.selectedMessage.statusFlags & 16) > 0) {
          this.flagButton.setIcon(IconLoader.getIcon("Note16", true));
        } else if ((this.selectedMessage.statusFlags & 64) > 0) {
          this.flagButton.setIcon(IconLoader.getIcon("ToDo16", true));
        } else if ((this.selectedMessage.statusFlags & 32) > 0) {
          this.flagButton.setIcon(IconLoader.getIcon("Calendar16", true));
        }

        // Bit 2 shows the read-receipt row. In folder type 0, the approve and decline buttons show
        // only while neither bit 512 nor bit 1024 (mask 1536) is set, and the label reflects which
        // bit is set. Other folder types hide the buttons.
        if ((this.selectedMessage.statusFlags & 2) > 0) {
          this.infoPanel.setVisible(true);
          if (this.selectedMessage.getMessageType() == 0) {
            this.approveButton.setVisible((this.selectedMessage.statusFlags & 1536) == 0);
            this.declineButton.setVisible((this.selectedMessage.statusFlags & 1536) == 0);
            if ((this.selectedMessage.statusFlags & 512) > 0) {
              this.receiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptApproved"));
            } else if ((this.selectedMessage.statusFlags & 1024) > 0) {
              this.receiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptDeclined"));
            } else {
              this.receiptLabel.setText("<html>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptMessage") + "</html>");
            }
          } else {
            this.approveButton.setVisible(false);
            this.declineButton.setVisible(false);
            this.receiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RequestReadReceipt"));
          }
        } else {
          this.infoPanel.setVisible(false);
        }

        // The category row shows only for a non-empty category string; its icon is built from the
        // configured categories that the string names.
        this.categoryPanel.setVisible(this.selectedMessage.categoryName != null && this.selectedMessage.categoryName.length() > 0);
        this.categoryButton.setText(this.selectedMessage.categoryName);
        this.categoryButton.setIcon(CategoryData.getIcon(CategoryData.getCategoriesFromString(this.categories, this.selectedMessage.categoryName, false), 60));
      }

      // Runs whether or not updateHeaders is set. The label joins the warnings HTML with a
      // send-later paragraph and wraps both in html tags.
      this.priorityPanel.setVisible(this.selectedMessage.getFollowUpFlags() > 0 || this.selectedMessage.scheduledDate != null);
      if (this.priorityPanel.isVisible()) {
        String labelText = "";
        if (this.selectedMessage.getFollowUpFlags() > 0) {
          labelText = this.selectedMessage.getFollowUpHtml();
        }

        if (this.selectedMessage.scheduledDate != null) {
          labelText = labelText + "<p>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendLaterAt") + " <b>" + LocaleUtils.getDateTimeFormat().format(this.selectedMessage.scheduledDate) + "</b></p>";
        }

        this.sendLaterLabel.setText("<html>" + labelText + "</html>");
      }

      // Content not ready: installs contactSelection, sets the wait cursor (predefined cursor 3),
      // shows the loading state, and replaces any pending load with an ItemLoadTask that runs
      // after 150 ms. Errors from showLoading are ignored.
      if (this.requiresFullView(this.selectedMessage)) {
        this.bodyPane.setEditorKit(this.contactSelection);
        this.bodyPane.setCursor(Cursor.getPredefinedCursor(3));

        try {
          this.contentController.setOverlayVisible(true);
        } catch (Throwable ignored) {
        }

        if (this.refreshTask2 != null) {
          this.refreshTask2.cancel(false);
        }

        this.refreshTask2 = this.appContext.getThreadPool().schedule(new ItemLoadTask(this), 150L);
        this.attachmentsContainer.setVisible(false);
        this.approvalPanel.setVisible(false);
        this.updateStatusLabels();
      } else {
        // Content ready: the contact table is filled, and the background lookup is told there are
        // contacts only when the attached-contacts string is non-empty.
        this.folderPane.setVisible(false);
        this.contactLinksPanel().setContacts(this.selectedMessage.getHeader(), this.appContext.getAddressBookModule());
        this.loadAddresses(this.selectedMessage, this.contactLinksPanel(), this.approvalPanel, this.selectedMessage.getHeader() != null && this.selectedMessage.getHeader().length() > 0);
        // The kit is reset and given the attachments before showMessage renders, so the
        // embedded-image data exists when updateAttachments reads it.
        this.contactSelection.reset();
        this.contactSelection.attachments = this.selectedMessage.getFileAttachments();
        MessageContent account = this.findAccountForMessage(this.selectedMessage, true);
        // View mode 0 means plain text and 1 otherwise, the same mapping that requiresFullView
        // uses.
        int viewMode = this.plainTextButton.isSelected() ? 0 : 1;
        this.contentController.showMessage(account, this.selectedMessage, viewMode, this.headersButton.isSelected(), false, false);
        ((PrintableEditor)this.bodyPane).getScrollControl().scrollTo(0);
        this.bodyPane.setCaretPosition(0);
        // The attachment bar is filled only for stored messages (DB code not 0) that have bit 4096
        // set.
        if (this.selectedMessage.getDBCode() != 0 && (this.selectedMessage.getMessageFlags() & 4096) > 0) {
          this.updateAttachments(account);
        }

        this.updateAttachmentVisibility();
        this.updateStatusLabels();
        // Auto mark-read is scheduled only for unread, stored messages while preview is enabled
        // and the panel is showing.
        if (this.selectedMessage.isUnread() && this.selectedMessage.getDBCode() != 0 && this.getTree().isDetailPaneVisible() && this.isShowing()) {
          this.scheduleAutoMarkRead(this.selectedMessage);
        }

        // Masking statusFlags with 1538 and getting 2 means bit 2 is set while bits 512 and 1024
        // are clear. A policy whose low two bits equal 1 sends no response. Policy 2 responds with
        // true; policies 0 and 3 respond with false.
        if (this.selectedMessage.getMessageType() == 0 && account != null && (account.receiptMode & 3) != 1 && (this.selectedMessage.statusFlags & 1538) == 2) {
          Calendar twoDaysAgo = Calendar.getInstance();
          // Calendar field 5 is DAY_OF_MONTH, so only messages dated within the last two days get
          // a response.
          twoDaysAgo.add(5, -2);
          if (twoDaysAgo.getTime().before(this.selectedMessage.getDate())) {
            this.respondToReceiptRequest(this.selectedMessage, (account.receiptMode & 3) == 2);
          }
        }

      }
    }
  }

  // Shows or hides the attachment bar and the embedded-images button
  final void updateAttachmentVisibility() {
    // Attachments show when preview is enabled and the selected message has bit 4096. They are
    // hidden if the bar is empty while the message still has an attachment array, for example when
    // every attachment was an embedded image left out by updateAttachments.
    boolean showAttachments = this.getTree().isDetailPaneVisible() && this.selectedMessage != null && (this.selectedMessage.getMessageFlags() & 4096) > 0;
    if (showAttachments && this.attachmentBar.getItemCount() == 0 && this.selectedMessage.getFileAttachments() != null) {
      showAttachments = false;
    }

    this.embeddedImagesButton.setVisible(this.contactSelection.hasEmbeddedContent && !this.embeddedImagesShown);
    // The whole container hides only when there are neither attachments to show nor embedded
    // images; otherwise the label and bar follow showAttachments.
    if (!showAttachments && !this.contactSelection.hasEmbeddedContent) {
      this.attachmentsContainer.setVisible(false);
    } else {
      this.attachmentsLabel.setVisible(showAttachments);
      this.attachmentBar.setVisible(showAttachments);
      this.attachmentsContainer.setVisible(true);
    }

  }

  // Fills the attachment bar with the selected message's attachments
  private void updateAttachments(MessageContent account) {
    // The account label becomes the download folder, unless there is no account, the label is
    // null, or the app is sandbox restricted.
    if (account != null && !this.appContext.isSandboxRestricted()) {
      String label = this.getAccountLabel(account);
      if (label != null) {
        this.attachmentBar.setDownloadFolder(label);
      }
    }

    // Refreshes the kit only when it is the one installed on bodyPane.
    if (this.bodyPane.getEditorKit() == this.contactSelection) {
      this.contactSelection.scanEmbeddedReferences();
    }

    MessageAttachment[] fileAttachments = this.selectedMessage.getFileAttachments();
    if (fileAttachments != null) {
      // Until embedded images are shown, attachments whose content id is among the embedded ids
      // are left out. For example, three attachments with one embedded give the bar two.
      if (!this.embeddedImagesShown && this.contactSelection.hasEmbeddedContent && !this.appContext.isSandboxRestricted()) {
        ArrayList remaining = new ArrayList<>();
        MessageAttachment[] attachmentArray = fileAttachments;
        int count = fileAttachments.length;

        for(int i = 0; i < count; ++i) {
          MessageAttachment attachment = attachmentArray[i];
          if (!this.contactSelection.embeddedReferences.contains(attachment.getContentId())) {
            remaining.add(attachment);
          }
        }

        fileAttachments = (MessageAttachment[])remaining.toArray(new MessageAttachment[remaining.size()]);
      }

      this.attachmentBar.setAttachments(this.selectedMessage.getDBCode(), this.selectedMessage.getFolderUserCode(), fileAttachments, true);
    } else {
      this.attachmentBar.setAttachments(this.selectedMessage.getDBCode(), this.selectedMessage.getFolderUserCode(), new MessageAttachment[0], false);
    }

  }

  // Cancels the auto mark-read and/or the deferred message-load task
  final void cancelPendingTasks(boolean cancelMarkRead, boolean cancelLoad) {
    // cancel(false) lets a task that is already running finish. Both fields are set to null even
    // when their flag is false, so such a task is only forgotten and still runs.
    if (cancelMarkRead && this.refreshTask != null) {
      this.refreshTask.cancel(false);
    }

    this.refreshTask = null;
    if (cancelLoad && this.refreshTask2 != null) {
      this.refreshTask2.cancel(false);
    }

    this.refreshTask2 = null;
  }

  // Schedules the auto mark-read of a message after the configured delay
  private void scheduleAutoMarkRead(MessageData message) {
    // Any earlier mark-read is replaced. A negative delay turns auto mark-read off.
    if (this.refreshTask != null) {
      this.refreshTask.cancel(false);
    }

    if (this.userSettings.markAsReadDelay >= 0) {
      this.refreshTask = this.appContext.getThreadPool().schedule(() -> {
         // Runs later on the pool, so it checks again that the same message is still selected,
         // still unread and owned by the session user before setting bit 128.
         if (this.selectedMessage == message && this.selectedMessage.isUnread() && this.selectedMessage.getFolderUserCode() == this.session.getUserIDCode()) {
            this.changeFlags(new MessageData[]{this.selectedMessage}, false, true, 128, false, false);
         }

      }, this.userSettings.markAsReadDelay * 1000);
    }

  }

  // Queues a message for a debounced background update
  public void queueRefresh(MessageData message) {
    // The first message of an empty batch starts the timer, and a repeated message moves to the
    // end. The pending task is pushed back by 200 ms on each call until the batch is older than
    // 1500 ms. After that it is kept, so updates arriving every 100 ms still flush once about 1.5
    // s have passed.
    synchronized(this.listeners) {
      if (this.listeners.isEmpty()) {
        this.lastRefreshAt = System.currentTimeMillis();
      } else {
        this.listeners.remove(message);
      }

      this.listeners.add(message);
      if (this.autoRefreshTask != null) {
        if (System.currentTimeMillis() - this.lastRefreshAt > 1500L) {
          return;
        }

        this.autoRefreshTask.cancel(false);
      }

      this.autoRefreshTask = this.appContext.getThreadPool().schedule(new FolderGroupingTask(this), 200L);
    }
  }

  // Refreshes the status bar labels with message count and date info
  final void updateStatusLabels() {
    // The position shown is selectedRow + 1, so no selection with 12 rows reads 0/12.
    int rowCount = this.messageModel.getRowCount();
    int selectedCount = this.messageTable.getSelectedRowCount();
    int selectedRow = this.messageTable.getSelectedRow();
    this.dateLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_:") + ' ' + Integer.toString(selectedRow + 1) + "/" + Integer.toString(rowCount));
    if (selectedRow == -1) {
      this.bodyLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:"));
    } else if (this.selectedMessage != null && this.selectedMessage.getMessageType() != 3 && this.selectedMessage.getMessageType() != 4) {
      String label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:");
      Date date = this.selectedMessage.getDate();
      if (!this.selectedMessage.isReceived()) {
        label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:");
      }

      this.bodyLabel.setVisible(true);
      this.bodyLabel.setText(label + ' ' + LocaleUtils.getFullDateFormat().format(date));
    } else {
      this.bodyLabel.setVisible(false);
    }

    // A selected message is passed on only when at least one row is selected.
    MessageData selected = null;
    if (selectedCount > 0) {
      selected = this.selectedMessage;
    }

    this.searchPanel.updateToolbarState(selectedRow, selectedCount, rowCount, selected);
  }

  // Returns true when the message content still has to be loaded before it can be shown
  public boolean requiresFullView(MessageData message) {
    // A null message never needs loading. Otherwise loading is needed when the message is partly
    // loaded, needs rendering for the current mode and header choice, or has bit 8 set.
    if (message == null) {
      return false;
    } else {
      int viewMode = this.plainTextButton.isSelected() ? 0 : 1;
      return message.needsRecipientLoad() || message.isContentPending(viewMode, this.headersButton.isSelected()) || (message.statusFlags & 8) > 0;
    }
  }

  // Loads the message content, fetching it from its mail account when needed
  public void updateMessageFlags(MessageData message, int viewMode, boolean showHeaders) {
    if (message != null) {
      // A message with bit 8 is fetched from its account's server folder unless working offline.
      // The first result is copied into the message, which is then marked as content loaded.
      if ((message.statusFlags & 8) > 0 && !this.session.isWorkingOffline()) {
        MessageContent account = this.findAccountForMessage(message, true);
        if (account != null) {
          MessageData[] fetched = this.commandDispatcher.fetchMessages(account, message.getFolder(), new MessageData[]{message});
          if (fetched.length != 0 && fetched[0] != null) {
            message.updateContentFrom(fetched[0]);
            message.statusFlags &= ~8;
          }
        } else {
          UVCLogger.log(UVCLogger.WARNING, "Email Account not found for message: " + message.getDBCode());
        }
      }

      // Pending content is loaded, then the message is rendered for the requested mode and
      // headers, each step only when still needed.
      if (message.isContentPending(viewMode, showHeaders)) {
        message.loadContent(viewMode, showHeaders, false);
      }

      if (message.isContentPending(viewMode, showHeaders)) {
        message.loadContent(viewMode, showHeaders, false);
      }

      // Recipients not read yet are read too: requiresFullView waits for them as for the content.
      if (message.needsRecipientLoad()) {
        message.getRecipients();
      }

    }
  }

  // Navigates the selection to the next message in the list
  private void goToNextMessage(ActionEvent event) {
    // From no selection (-1) this asks for row 0.
    this.scrollToRow(this.messageTable.getSelectedRow() + 1);
  }

  // Navigates the selection to the previous message in the list
  private void goToPreviousMessage(ActionEvent event) {
    this.scrollToRow(this.messageTable.getSelectedRow() - 1);
  }

  private void resetNavigation(ActionEvent event) {
    // Calls open with null arguments and false.
    this.clientContext.openMessageWindow(null, null, null, false);
  }

  // Handles a change between two group folders in the background
  public void onFolderChanged(GroupFolderData source, GroupFolderData target) {
    // Sets the wait cursor, then runs the folder move off this thread; nothing here restores the
    // cursor.
    this.setCursor(Cursor.getPredefinedCursor(3));
    this.appContext.getThreadPool().invokeInBackground(new FolderMoveTask(this, source, target));
  }

  // ==== part B additions ====

  /**
   * The list/preview split was laid out again (ResizableSplitPane: the preview pane shown, hidden
   * or moved): the attachment bar follows whether the preview shows, and a preview that shows
   * again starts the auto mark-read of the selected unread message, as displaying it does.
   */
  void updatePreviewLayout() {
    // The split is laid out once while the panel is still being built.
    if (this.attachmentsContainer == null || this.attachmentBar == null || this.embeddedImagesButton == null) {
      return;
    }
    this.updateAttachmentVisibility();
    if (this.selectedMessage != null && this.selectedMessage.isUnread() && this.selectedMessage.getDBCode() != 0
        && this.getTree().isDetailPaneVisible() && this.isShowing()) {
      this.scheduleAutoMarkRead(this.selectedMessage);
    }
  }

  /** Remembers the folder last chosen in the folder tree (FolderSelectionListener). */
  final FolderSelectionTracker selectionTracker = new FolderSelectionTracker();

  /**
   * Keeps the folder the user chose last: stored per user under the key buildFolderTree reads
   * ("MessageFolderLastSelectedNode-<user>", type_code or type_searchId) and, for the session user,
   * as the node refreshFolderTree selects again when it reuses the tree.
   */
  final class FolderSelectionTracker {
    void track(FolderNode folder) {
      if (folder == null || folder.getData() == null || preferences == null) {
        return;
      }
      int code = folder.folderKeys != null ? folder.folderKeys.id : folder.getData().getFolderCode();
      preferences.setString(null, "MessageFolderLastSelectedNode-" + folder.getData().getUserCode(),
          folder.getData().getType() + "_" + code);
      if (folder.getData().getUserCode() == session.getUserIDCode()) {
        activeMessage = folder;
      }
    }
  }

  /** Held while a compose window stores a message and its attachments, so two sends do not interleave. */
  final Object updateLock = new Object();

  /** Passwords the user typed this session for accounts that do not remember theirs, by account code. */
  private final java.util.Map<Integer, String> typedPasswords = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * The password to log in to the account's incoming server with (ProtocolFactory.openSession): null,
   * for the stored one, when the account keeps its password; else the one typed earlier this session,
   * or the one the user types now (null when cancelled).
   */
  public String getCredentials(MessageContent account) {
    if (account == null || account.rememberPassword || (account.password != null && account.password.length() > 0)) {
      return null;
    }
    String typed = typedPasswords.get(account.accountCode);
    if (typed != null) {
      return typed;
    }
    final String[] answer = new String[1];
    Runnable ask = () -> {
      javax.swing.JPasswordField field = new javax.swing.JPasswordField(20);
      int option = javax.swing.JOptionPane.showConfirmDialog(this, new Object[] { getAccountLabel(account), field },
          LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Password"), javax.swing.JOptionPane.OK_CANCEL_OPTION,
          javax.swing.JOptionPane.QUESTION_MESSAGE);
      if (option == javax.swing.JOptionPane.OK_OPTION) {
        answer[0] = new String(field.getPassword());
      }
    };
    if (javax.swing.SwingUtilities.isEventDispatchThread()) {
      ask.run();
    } else {
      try {
        javax.swing.SwingUtilities.invokeAndWait(ask);
      } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
        return null;
      }
    }
    if (answer[0] != null) {
      typedPasswords.put(account.accountCode, answer[0]);
    }
    return answer[0];
  }

  /**
   * Whether messages read from the server are also kept in the local cache database (the session
   * caches locally); the sync then brings the cache up to date (UserMessageSearch.cacheMessages).
   */
  public boolean isCachingMessages() {
    return session.isLocalCachingEnabled();
  }

  /**
   * The folder the attachments of the account's messages are saved to: the account's own folder when
   * it names one, else a folder of the account (its code) under the preferences' attachment root.
   */
  public String getAttachmentDirectory(MessageContent account) {
    if (account == null) {
      return userSettings.attachmentDir;
    }
    if (account.attachmentFolder != null && account.attachmentFolder.trim().length() > 0) {
      return account.attachmentFolder;
    }
    return new java.io.File(userSettings.attachmentRoot, Integer.toString(account.accountCode)).getPath();
  }

  /**
   * After a batch of synchronised messages (MessageSyncTask): the rows the batch queued in the
   * message store (pendingCount, the inbox rows that match the view) are appended to the list when
   * the inbox is shown, each changed folder is redrawn, and the new messages are announced
   * (notifyNewMessages) for the IMAP inbox among the changed folders, else the inbox.
   */
  public void refreshFolders(ArrayList added, FolderNode[] changed, int pendingCount) {
    ArrayList rows = new ArrayList();
    ArrayList pending = messageStore.getPendingItems();
    synchronized (pending) {
      for (Object row : pending) {
        // a row the list already shows (the inbox was reloaded meanwhile) is not added twice
        if (indexOfMessage(((MessageRow) row).message) == -1) {
          rows.add(row);
        }
      }
      pending.clear();
    }
    if (pendingCount > 0 && !rows.isEmpty() && currentFolder != null && currentFolder == rootFolder) {
      synchronized (currentFolder) {
        int first = messageModel.getRows().size();
        messageModel.getRows().addAll(rows);
        messageModel.fireTableRowsInserted(first, messageModel.getRows().size() - 1);
      }
    }
    // the notice names the folder the mail came into (a folder code 0 would name the local folder on screen)
    FolderNode into = added.isEmpty() ? null : getFolderPanel(((MessageData) added.get(0)).getFolder());
    FolderNode announced = into != null ? into : rootFolder;
    for (FolderNode folder : changed) {
      if (folder == null) {
        continue;
      }
      refreshNode(folder);
      if (folder.getData().isIMAPInboxFolder()) {
        announced = folder;
      }
    }
    notifyNewMessages(added, announced);
    updateStatusLabels();
  }

  /**
   * Sets (setting true) or clears the flag bits flagMask of the messages in a background
   * MessageFlagsEdit: setFlag false with 128 is the read mark, setFlag true the status bits
   * (e.g. 8192, 0x70). addUndo puts the change on the undo list, showBusy shows the wait cursor
   * meanwhile.
   */
  void changeFlags(MessageData[] messages, boolean setFlag, boolean setting, int flagMask, boolean addUndo,
      boolean showBusy) {
    if (messages == null || messages.length == 0) {
      return;
    }
    appContext.getThreadPool().invokeInBackground(
        new MessageFlagsEdit(this, messages, setFlag, setting, flagMask, addUndo, showBusy));
  }

  /** The code of the user's default mail account (the visible account marked default); 0 without one. */
  int defaultAccountCode() {
    MessageContent[] accounts = getVisibleAccounts();
    for (int i = 0; accounts != null && i < accounts.length; i++) {
      if (accounts[i] != null && accounts[i].isInbox()) {
        return accounts[i].accountCode;
      }
    }
    return 0;
  }

  /**
   * The attachments of the message shown whose files its body embeds ("cid:" images) but which
   * have no local file yet, so they can be offered for download.
   */
  List<MessageAttachment> missingEmbeddedAttachments() {
    List<MessageAttachment> missing = new ArrayList<>();
    if (contactSelection.attachments != null) {
      for (MessageAttachment attachment : contactSelection.attachments) {
        if (attachment.getLocalPath() == null && attachment.getContentId() != null
            && contactSelection.embeddedReferences.contains(attachment.getContentId())) {
          missing.add(attachment);
        }
      }
    }
    return missing;
  }

  /** The row of address-book contacts linked to the selected message, at the end of the category row. */
  private AddressBookPanel contactLinks;

  AddressBookPanel contactLinksPanel() {
    if (contactLinks == null) {
      contactLinks = new AddressBookPanel(false);
      approvalPanel.add(contactLinks, BorderLayout.LINE_END);
    }
    return contactLinks;
  }

  /**
   * "Edit_Folder_List" (the folder menu, and the folder picker's edit button): opens the folder
   * dialog for a new folder of the list; the folder list and any open picker reload once it is saved.
   */
  void editGroup(Window owner) {
    showFolderDialog(true);
  }

  /**
   * "Edit_Account": opens the mail account settings (the account list with its signatures) over
   * owner, where the account accountCode is edited.
   */
  void showAddContactDialog(Frame owner, int accountCode) {
    SignaturePanel signatures = new SignaturePanel(appContext, getVisibleAccounts(), clientContext.getMessageDispatcher());
    AccountSetupPanel setup = new AccountSetupPanel(clientContext.getLocalUserName(), new com.uvc.data.AccountManager(),
        signatures, appContext, this);
    signatures.setSignatureProvider(setup);
    appContext.showPreferenceDialog(owner, new PluggablePanelInterface[] { setup, signatures }, null);
  }

  /**
   * Shows a change of one message: pendingDelta is added to the unread count of every folder that
   * holds it (-1 when an unread message was removed or read), its row is redrawn, the detail view is
   * reloaded when reselect is set and it is the selected message, and with refreshFolders the folder
   * tree and the status line show the new counts.
   */
  void updateMessageState(MessageData message, boolean reselect, int pendingDelta, boolean refreshFolders) {
    FolderNode[] holders = getFoldersForMessage(message);
    if (pendingDelta != 0 && holders != null) {
      for (FolderNode folder : holders) {
        if (folder != null) {
          folder.setCounts(-1, Math.max(0, folder.getPendingCount() + pendingDelta), -1, -1, -1);
        }
      }
    }
    int row = indexOfMessage(message);
    if (row != -1) {
      ((MessageRow) messageModel.getRows().get(row)).clearCache();
      messageModel.fireTableRowsUpdated(row, row);
    }
    if (reselect && message == selectedMessage) {
      selectMessage(true, true);
    }
    if (refreshFolders && holders != null) {
      for (FolderNode folder : holders) {
        if (folder != null) {
          refreshNode(folder);
        }
      }
      updateStatusLabels();
    }
  }

  /**
   * The text of a quick-action shortcut stroke, without spaces (a shortcut joins its strokes with
   * spaces): the modifiers, then the key's KeyEvent name, e.g. "ctrl+shift+F5" or "A".
   */
  static String keyStrokeToText(KeyStroke stroke) {
    StringBuilder text = new StringBuilder();
    int modifiers = stroke.getModifiers();
    if ((modifiers & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK)) != 0) {
      text.append("ctrl+");
    }
    if ((modifiers & (KeyEvent.ALT_DOWN_MASK | KeyEvent.ALT_MASK)) != 0) {
      text.append("alt+");
    }
    if ((modifiers & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK)) != 0) {
      text.append("shift+");
    }
    if ((modifiers & (KeyEvent.META_DOWN_MASK | KeyEvent.META_MASK)) != 0) {
      text.append("meta+");
    }
    String name = null;
    for (java.lang.reflect.Field field : KeyEvent.class.getFields()) {
      try {
        if (field.getName().startsWith("VK_") && field.getType() == int.class
            && field.getInt(null) == stroke.getKeyCode()) {
          name = field.getName().substring(3);
          break;
        }
      } catch (IllegalAccessException e) {
        // public constants only
      }
    }
    return text.append(name != null ? name : Integer.toString(stroke.getKeyCode())).toString();
  }

  /** The strokes of a shortcut text written by keyStrokeToText (strokes separated by spaces); null when one is not a stroke. */
  static KeyStroke[] textToKeyStrokes(String text) {
    String[] parts = text.trim().split(" +");
    KeyStroke[] strokes = new KeyStroke[parts.length];
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      int modifiers = 0;
      int plus;
      while ((plus = part.indexOf('+')) > 0 && plus < part.length() - 1) {
        String modifier = part.substring(0, plus);
        if (modifier.equals("ctrl")) {
          modifiers |= KeyEvent.CTRL_DOWN_MASK;
        } else if (modifier.equals("alt")) {
          modifiers |= KeyEvent.ALT_DOWN_MASK;
        } else if (modifier.equals("shift")) {
          modifiers |= KeyEvent.SHIFT_DOWN_MASK;
        } else if (modifier.equals("meta")) {
          modifiers |= KeyEvent.META_DOWN_MASK;
        } else {
          return null;
        }
        part = part.substring(plus + 1);
      }
      int code;
      try {
        code = part.matches("[0-9]{3,}") ? Integer.parseInt(part) : KeyEvent.class.getField("VK_" + part).getInt(null);
      } catch (ReflectiveOperationException | NumberFormatException e) {
        return null;
      }
      strokes[i] = KeyStroke.getKeyStroke(code, modifiers);
    }
    return strokes;
  }

  /** The contacts a message header links ("code:name" entries separated by ';'), for the link dialog. */
  private ContactInfoData[] linkedContacts(String header) {
    ArrayList<ContactInfoData> linked = new ArrayList<>();
    if (header != null) {
      for (String entry : header.split(";")) {
        int colon = entry.indexOf(':');
        int code = colon > 0 ? NumberUtils.toInt(entry.substring(0, colon).trim(), 0) : 0;
        if (code != 0) {
          HashMap<String, String> fields = new HashMap<>();
          fields.put("FullName", entry.substring(colon + 1).trim());
          linked.add(new ContactInfoData(code, session.getUserIDCode(), fields));
        }
      }
    }
    return linked.toArray(new ContactInfoData[linked.size()]);
  }

  /** The names of the contacts as shown to the user, separated by "; ". */
  private static String contactNames(ContactInfoData[] contacts) {
    StringBuilder names = new StringBuilder();
    if (contacts != null) {
      for (ContactInfoData contact : contacts) {
        if (contact == null) {
          continue;
        }
        if (names.length() > 0) {
          names.append("; ");
        }
        names.append(common.AddressBookPanel.displayName(contact));
      }
    }
    return names.toString();
  }
}
