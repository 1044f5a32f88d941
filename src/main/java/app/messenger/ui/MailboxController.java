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
import com.uvc.ui.PrintableEditor;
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

/**
 * A mail message controller.
 */
public final class MailboxController extends AbstractPanelPluggableModule implements shared.attachments.MessageViewHost,
		ModuleItemHandlerInterface,
    											ActionListener, KeyListener, ListSelectionListener {

	private List cachedUserList;

	private final Object folderLock = new Object();
	private final Object cacheLock = new Object();

	/**
	 * Starts as an empty array instead of null, so code that loops over the active users needs no
	 * null check before users are loaded.
	 */
	private UserInfoData[] activeUsers = new UserInfoData[0];

	private GroupFolderData[] folders;
	private GroupFolderData[] folders2;

	private GroupFolderData[] activeFolders;

	ArrayList folderNodes;

	private com.uvc.ui.tree.FolderTreeNode currentMessage;
	private com.uvc.ui.tree.FolderTreeNode currentMessage2;
	private com.uvc.ui.tree.FolderTreeNode activeMessage;

	private com.uvc.ui.tree.FolderTreeNode nextMessage;

	private com.uvc.ui.tree.FolderTreeNode[] messageArray = new com.uvc.ui.tree.FolderTreeNode[0];

	private com.uvc.ui.tree.FolderTreeNode[] savedUserNodes = new com.uvc.ui.tree.FolderTreeNode[0];

	com.uvc.content.MessageContent[] accounts;

	private com.uvc.content.MessageContent[] attachmentsCopy;

	private int selectedIndex;

	/**
	 * Starts empty. cleanup resets it to a new empty array, not null, so it is never null after
	 * construction.
	 */
	private MessageSignature[] folderItems =
											new MessageSignature[0];

	private shared.MessageFilter[] columnDefs =
											new shared.MessageFilter[0];

	shared.MessageFilter[] flaggedSearches = new shared.MessageFilter[0];

	private Date lastMessageDate = null;

	CategoryData[] categories = new CategoryData[0];

	shared.MessageFilter[] messageRowsCopy = new shared.MessageFilter[0];

	/**
	 * The pattern gives an abbreviated weekday, then an abbreviated month and the day of the month
	 * without zero padding. It has no year and no time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");

	private final HashSet expandedIds = new HashSet();

	private boolean initialState = true;

	private final HashSet blockedAddresses = new HashSet();

	MessageBodyRenderer contentController;

	MessageTableModel2 messageModel;

	shared.UserPreferences userSettings;

	client.session.ClientSession session;

	UserInfoData currentUser;

	/**
	 * Starts true, so the first load is treated as needing a refresh.
	 */
	boolean needsRefresh = true;
	boolean forcedUpdate = false;

	private client.theme.EmoticonTheme accountService;

	EmailSyncManager commandDispatcher;

	private ScheduledFuture refreshTask = null;
	private ScheduledFuture refreshTask2 = null;

	private MessageUpdateBatcher filterDialog = null;

	private BackgroundDownloadTask dialogHolder;

	com.uvc.AppContext appContext;

	MessageActionComponents searchPanel;

	UserSelectPanel screenRefresher;

	MessageData selectedMessage;

	private MessageListItem selectedItem;

	app.contacts.AccessService clientContext;

	private MessageData attachmentMessage;

	private boolean messageSendBlocked = false;

	/**
	 * The windows tracked under the "NewMessageFramePos" key are walked by updatePreferences,
	 * setupTheme and cleanup. Each window's detail panel is cast to MessageDetailPanel, so every
	 * window registered here must carry one.
	 */
	com.uvc.ui.support.FramePosition newMessageFramePos =
									new com.uvc.ui.support.FramePosition("NewMessageFramePos", false);

	public boolean expandAll = false;

	public boolean searchInSubfolders = false;

	public boolean mergeFolders = true;

	boolean hasSelection = false;

	FolderNode currentFolder;

	public FolderNode inboxFolder;

	public FolderNode previousFolder;

	public FolderNode rootFolder;

	public FolderNode draftsFolder;

	public FolderNode outboxFolder;

	public FolderNode archiveView;

	private FolderNode starredView;

	private FolderNode junkFolder;

	public FolderNode archiveFolder;

	private final ArrayMap messageCache = new ArrayMap();

	final LinkedList activeSendTasks =
			new LinkedList();

	final HashMap folderMessages = new HashMap();

	private Properties settings;
	private boolean darkTheme;

	private shared.RecipientField filterText1;
	private shared.RecipientField filterText2;
	private shared.RecipientField ccHeader;
	private shared.RecipientField bccHeader;

	MessageListTable messageTable;
	private shared.attachments.AttachmentBar attachmentBar;

	private boolean embeddedImagesShown;
	HistoryTableHeader columnHeader;

	PreferenceProperties preferences;

	private FolderTree folderTree;
	CategoryList folderCacheManager;
	FolderButtonPanel folderListener;

	int defaultFolderCode = 0;

	int loadCount = 0;

	boolean markedRead = false;

	private MessageHtmlEditorKit contactSelection =
					new MessageHtmlEditorKit();

	private com.uvc.ui.AppFrame dialog;

	JComponent bodyOverlay;

	JComponent activeOverlay;

	private JComponent tableOverlay;

	private shared.SearchPane attachmentStore;

	private shared.MessageFilter defaultShortcut;

	private shared.MessageFilter[] searchViewArray;

	private com.uvc.ui.panels.ToolbarPanel mailbox;

	private com.uvc.ui.ToolbarAction ownerStore;

	FolderNode contextFolder = null;

	AbstractButton headersButton;
	AbstractButton plainTextButton;
	AbstractButton showPlainButton;

	/**
	 * The MIME type application/x-java-jvm-local-objectref passes a plain object reference within
	 * the same JVM, with no serialization. The field is static, so every controller shares one
	 * flavor named "DragNode".
	 */
	static final java.awt.datatransfer.DataFlavor dragNodeFlavor = new java.awt.datatransfer.DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
	/**
	 * Starts from the locale default. updatePreferences compares it with
	 * LocaleUtils.getDateFormat() and reloads the current folder only when the two differ.
	 */
	private DateFormat dateFormat2 = LocaleUtils.getDefaultDateFormat();

	private String columnsPrefKey = "NewInboxColumns";

	private com.uvc.ui.SearchPanel dragPanel = null;

	private PluggablePanelInterface[] extraPanels = null;


	private int pendingCount = 0;
	private int failCount = 0;

	private int retryCount = 0;

	private boolean autoRefresh = true;

	private UserInfoData inboxUser = null;

	private shared.FilterRule2[] filterRules;

	private String activeUserCodes = "";

	final com.uvc.BackgroundTask loadingLatch = new com.uvc.BackgroundTask();

	private static final Color highlightColor = new Color(100, 216, 255);

	String searchText = "";

	private boolean loaded = false;

	private boolean busy = false;

	/**
	 * Set to the construction time in milliseconds, so the first comparison against it measures
	 * from when the controller was created.
	 */
	private long lastChangeTime = System.currentTimeMillis();
	private final Object changeLock = new Object();

	UserMessageSearch messageStore;

	private final HashSet matchedIds = new HashSet();

	private final HashSet closedFolders = new HashSet();

	/**
	 * Static, so this count is shared by every controller in the JVM and is never reset per
	 * instance.
	 */
	private static long idCounter = 0;

	private static int instanceCount = 0;

	final ArrayList listeners = new ArrayList();
	private ScheduledFuture autoRefreshTask = null;
	private long lastRefreshAt = 0L;
	/**
	 * Default row limit of 100, held as a package-visible field so other classes in the package
	 * can read or change it.
	 */
	int maxRows = 100;
	private String filterText = "";
	private boolean filterActive = false;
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
	private JPanel mainPanel;
	private JLabel fromLabel;
	private JScrollPane fromScroll;
	private JPanel collapsePanel;
	JPanel messagePanel;
	private JButton linksButton;
	private JPanel headerPanel2;
	private JSplitPane listSplit;
	private JPanel listPanel;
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
	private JPanel rightPanel;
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
	private JScrollPane bodyScroll;
	private JPanel headerPanel;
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
		MessageData.appContext = this.appContext;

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
		treePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		treeScroll.setViewportView(folderListener);
		treeScroll.setBorder(BorderFactory.createEmptyBorder());

		JButton button = SwingPluggableExtensions.createButton((Action) null);
		button.setIcon(new com.uvc.ui.icons.ArrowIcon(Color.darkGray,
				Color.darkGray, Color.darkGray, 9, 3));
		// Clicking this arrow button sends "ExpandAllAction" to this controller's actionPerformed,
		// because the controller is the button's listener.
		button.setActionCommand("ExpandAllAction");
		button.addActionListener(this);
		treePanel.add(button, BorderLayout.SOUTH);

		((com.uvc.ui.panels.CollapsibleSplitLayout) contentSplit).setCollapsible(
					collapsePanel, "expandedPanel", "collapsedPanel", 65);
		// contentSplit must be a CollapsibleSplitLayout, or the cast on the preceding statement
		// throws. The white scroll background matches the white body pane set further down.
		bodyScroll.setBackground(Color.white);

		searchPanel = new MessageActionComponents(this, this.appContext, session);

		commandDispatcher = new EmailSyncManager(this, this.appContext);

		screenRefresher = new UserSelectPanel(frame, session, this, this.appContext);

		folderCacheManager = new CategoryList(this.appContext, this);
		// Single selection means at most one category is selected at a time.
		folderCacheManager.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		categoryScroll.setViewportView(folderCacheManager);

		// setup panels
		tableScroll.setLayout(new com.uvc.ui.layout.OverlayLayout());
		// Both scroll panes get an overlay layout, so the 40x40 loading spinners added later can
		// sit on top of the viewport content.
		bodyScroll.setLayout(new com.uvc.ui.layout.OverlayLayout());

		folderScroll.setBorder(BorderFactory.createEmptyBorder());

		// design compact scrollbar for category list
		com.uvc.borders.BorderStyles.applyScrollStyle(categoryScroll, SystemUtils.isMacPlatform(),
							false, false, false, null, 160);

		attachmentsContainer.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

		bodyPanel.setBorder(new CompoundBorder(com.uvc.borders.BorderStyles.defaultBorder(),
									BorderFactory.createEmptyBorder(0, 0, 1, 0)));
		searchContainer.setBorder(new com.uvc.borders.EdgeBorder(false, false, true, false, null));
		attachmentsHolder.setBorder(new com.uvc.borders.EdgeBorder(false, false, true, false, null));
		mainSplit.setBorder(BorderFactory.createEmptyBorder());

		// Only the bottom edge of the viewport gets a white line. The outer border is then
		// removed, so this is the only visible border on the table scroll pane.
		tableScroll.setViewportBorder(
						new com.uvc.borders.EdgeBorder(false, false, true, false, Color.white));

		tableScroll.setBorder(BorderFactory.createEmptyBorder());

		filterText2 = (shared.RecipientField)
						toScroll;

		// The four header fields are the same scroll panes from initComponents, cast to
		// RecipientField: filterText1 is the From pane, filterText2 the To pane, and ccHeader and
		// bccHeader the Cc and Bcc panes. initComponents must therefore create those panes as
		// RecipientField.
		ccHeader = (shared.RecipientField)
						ccScroll;
		bccHeader = (shared.RecipientField)
						bccScroll;

		filterText1 = (shared.RecipientField)
						fromScroll;
		// create layout for formatting
		bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.LINE_AXIS));

		// Created here but only placed in tableScroll and hooked to listeners near the end of the
		// constructor, after the overlays exist.
		messageTable = new MessageListTable(this, this.appContext);

		((com.uvc.ui.LocalizedLabel) fromLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "From:");
		((com.uvc.ui.LocalizedLabel) toLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "To:");
		((com.uvc.ui.LocalizedLabel) ccLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "Cc:");
		((com.uvc.ui.LocalizedLabel) bccLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "Bcc:");
		((com.uvc.ui.LocalizedLabel) priorityLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "This_message_is_High_Priority");
		((com.uvc.ui.LocalizedLabel) attachmentsLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Attachments:");
		priorityLabel.setIcon(com.uvc.ui.support.IconLoader.loadIcon("Messenger/HighPriority"));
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
		if (!SystemUtils.isMacPlatform()) {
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
		defaultShortcut = new shared.MessageFilter(
				0,
				LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View"),
				shared.FilterKind.DEFAULT, null,
				0, 1, true);

		attachmentStore = new shared.SearchPane(defaultShortcut,
	            			new app.chat.prefs.MessageColumnModel(this, true, this.appContext), null,
	            			qf, this.appContext);
        searchHolder.add(attachmentStore, BorderLayout.NORTH);

		attachmentStore.setMinimumSize(new Dimension(10, 10));
		// Small screens get a preferred height of 200 and other screens 150, both 300 wide. The
		// 10x10 minimum lets the split shrink it almost fully.
		attachmentStore.setPreferredSize(com.uvc.ui.UiUtils.isSmallScreen()
                    ? new Dimension(300, 200) : new Dimension(300, 150));

		((PanelSetLayout) searchContainer).arrange(searchContentPanel, new JPanel[] {searchHolder}, null, null);

		// Keys typed in the search field reach this controller's KeyListener methods, as do keys
		// from the table and body pane registered further down.
		attachmentStore.getSearchField().addKeyListener(this);

		// loading overlay for the message body
		bodyOverlay = com.uvc.ui.OverlayFactory
				.createOverlay(com.uvc.ui.OverlayStyle.SPINNER, false);

		// Each spinner is 40x40 at the origin and stays hidden until a load shows it. It is added
		// at index 0 with the "overlay" constraint, and Swing paints the index-0 child last, so
		// the spinner draws above the viewport.
		bodyOverlay.setBounds(0, 0, 40, 40);
		bodyOverlay.setVisible(false);

		bodyScroll.add(bodyOverlay, "overlay", 0);

		// loading overlay for the message table
		tableOverlay = com.uvc.ui.OverlayFactory
				.createOverlay(com.uvc.ui.OverlayStyle.SPINNER, false);

		tableOverlay.setBounds(0, 0, 40, 40);
		tableOverlay.setVisible(false);

		tableScroll.add(tableOverlay, "overlay", 0);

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
				bodyPane).setAppContext(this.appContext);
		((PrintableEditor)
				bodyPane).getSettings().setEnabled(false);

		// The editor kit uses the app's shared thread pool, and it is told whether the app runs
		// sandbox-restricted.
		contactSelection.attach(attachmentPanel, bodyPanel2, this.appContext.getThreadPool(), true,
				this.appContext.isSandboxRestricted());

		// The kit and the renderer refer to each other. The kit is attached first, the renderer is
		// built with the kit, and setRenderer then closes the cycle, so neither one is left with a
		// null partner.
		contentController = new MessageBodyRenderer(this,(PrintableEditor) bodyPane,
				contactSelection, bodyScroll, bodyOverlay, emptyLabel, showAllButton, filterText1,
				filterText2, ccHeader, bccHeader, true, this.appContext);

		contactSelection.setRenderer(contentController);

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
		folderPanel.setVisible(false);
		categoryPanel.setVisible(false);
		attachmentsPanel.setVisible(false);
		attachmentPanel2.setVisible(false);
		attachmentsContainer.setVisible(false);
		headerPanel2.setVisible(false);

		// The embedded-images button starts hidden. Its action is still set now, so showing it
		// later is enough to make it work.
		embeddedImagesButton.setVisible(false);
		embeddedImagesButton.setAction(com.uvc.ui.ActionFactory
              .createAction("Resources/Messenger/LocaleInfo", "ShowEmbeddedAttachments",
                      "ShowEmbeddedImagesAction",
               this));

		// create bar for attachment panel
		attachmentBar = new shared.attachments.AttachmentBar(100, true, this.appContext);
		attachmentsContainer.add(attachmentBar, BorderLayout.CENTER);
		attachmentBar.setOptions(false, false);
		attachmentBar.setBarBorder(BorderFactory.createEmptyBorder());
		// The attachment bar reports back to this controller as its MessageViewHost.
		attachmentBar.setHandler(this);

		// create table
		tableScroll.setViewportView(messageTable);

		// add content listeners
		messageTable.getSelectionModel().addListSelectionListener(this);
		// The same controller handles keys from the table and the body pane, so its key methods
		// must tell the event sources apart.
		messageTable.addKeyListener(this);
		bodyPane.addKeyListener(this);

		// A 10-pixel horizontal strut goes in at child index 1, which requires innerPanel to
		// already have at least one child.
		innerPanel.add(Box.createHorizontalStrut(10), 1);

		folderTree.addTreeSelectionListener(new FolderSelectionListener(this));

		// Cc and Bcc rows start hidden, so messages without those recipients take no space for
		// them.
		ccLabel.setVisible(false);
		ccScroll.setVisible(false);
		bccLabel.setVisible(false);
		bccScroll.setVisible(false);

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
		return clientContext.getOwnerName();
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
		getInboxUser().setHandle(userSettings.handle);
		getInboxUser().setFullName(userSettings.firstName
						+ ' ' + userSettings.lastName);
		applyFont(userSettings.fontSize);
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

		filterText1.getTextField().setTextFont(f4);
		filterText2.getTextField().setTextFont(f4);
		ccHeader.getTextField().setTextFont(f4);
		bccHeader.getTextField().setTextFont(f4);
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

		Color c = shared.UserPreferences.getColor(
								userSettings.colors, 2);

		if (c == null) {
			Color bgColor = getRowBackground(false);

			if (bgColor != null) {
				c = com.uvc.ui.UiUtils.darkenColor(bgColor, .85f);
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
		Color c = shared.UserPreferences.getColor(userSettings.colors, 1);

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

}
