package app.messenger.ui;

import app.print.ContactPrintPanel;
import app.print.MessagePrintPanel;
import app.chat.prefs.SignaturePanel;
import app.mail.ops.MessageResultSet;

import com.uvc.AppContext;
import com.uvc.CompletionLatch;
import com.uvc.borders.SideBorder;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.mail.MessageContent;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.SpellCheckInstanceInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.services.WindowMenuInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.ActionButton;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.MenuAction;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.ArrayComboBoxModel;
import com.uvc.gui.BusyIndicator;
import com.uvc.ui.IndicatorStyle;
import com.uvc.ui.CheckMenuItem;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.FlatToolBar;
import com.uvc.ui.HtmlMessageDialog;
import com.uvc.ui.HtmlTextPane;
import com.uvc.widgets.ButtonStripWrapper;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.LimitedDocument;
import com.uvc.ui.LocalizedLabel;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.SpellTextField;
import com.uvc.ui.StyledComboBox;
import com.uvc.widgets.ToolbarButton;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.ToolbarMenuButton;
import com.uvc.ui.ToolbarPopupMenu;
import com.uvc.ui.ToolbarSeparator;
import com.uvc.widgets.ToolbarToggleButton;
import com.uvc.ui.TransparentPanel;
import com.uvc.ui.controls.CollapsiblePanel;
import com.uvc.widgets.controls.GradientPanel;
import com.uvc.ui.controls.LinkButton;
import com.uvc.widgets.controls.ButtonStyle;
import com.uvc.ui.controls.TitleTextField;
import com.uvc.ui.graphics.AutoSaveTimer;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.images.ImageSizer;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import core.WindowMenuHost;
import client.session.ClientSession;
import core.crypto.ChatCipher;
import core.format.AutoFormatter;
import engine.view.BackgroundScrollPane;

import followup.FollowUpDialog;
import followup.FollowUpInfo;

import shared.CategoryDialog;
import shared.CategoryMenuButton;
import contactinfo.ContactEntry;
import shared.ContactLinkDialog;
import common.AddressBookPanel;
import filters.MessageFilter;
import common.FilterType;
import shared.RecipientField;
import shared.RecipientParser;
import shared.RecipientPickerDialog;
import common.UserPreferences;
import shared.alerts.Reminder;
import core.attachments.MessageAttachment;

import resources.BundleLoader;
import theme.ColorParser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

public final class MessageDetailPanel
extends AbstractDetailPanel
implements ActionListener, DocumentListener {

	// panel modes
	private static final int MODE_COMPOSE = 0;
	private static final int MODE_PREVIEW = 1;
	private static final int MODE_VIEW = 2;

	private int bodyFormat;
	private Style headerStyle;
	private Style recipientNameStyle;
	Object[] userArray;
	private List initialRecipients = null;
	ArrayList recipients = null;
	private List dialogRecipients;
	ClientSession globalPool = null;
	UserPreferences userSettings;
	MessageData currentMessage = null;
	MessageData referencedMessage = null;
	MessageData pendingMessage;
	/** The message whose attachments the attachment bar last showed. */
	MessageData lastAttachmentOwner;
	boolean warnMixedRecipients = true;
	/** Set by Yes to the close question: the window closes once its draft is stored. */
	boolean closeAfterSave;
	private FollowUpInfo followUpInfo = new FollowUpInfo();
	ContactInfoData[] contacts = new ContactInfoData[0];
	Reminder followUpReminder = new Reminder(true);
	byte priority = 1;
	private byte encodingType = 0;

	// busy overlay
	JComponent busyOverlay;
	MessageBodyRenderer renderer;
	MailboxController messageActions = null;
	private HistoryDialog navigator = null;
	private AutoFormatter autoFormatter;
	private Properties backgroundProperties;

	// message state
	boolean isReply;
	boolean isForward;
	boolean isDraftCopy;
	boolean isCopyEdit;
	boolean isResendEdit;

	// toolbar buttons
	ActionButton sendButton;
	ActionButton saveDraftButton;
	private ActionButton attachButton;
	private ActionButton spellCheckButton;
	private ActionButton nextButton;
	private ActionButton previousButton;
	private ActionButton deleteButton;
	private CategoryMenuButton categoryButton;
	private ToolbarMenuButton followUpMenu;
	private ToolbarPopupMenu followUpPopup;
	private ActionButton contactsButton;
	private ToolbarMenuButton priorityMenu;
	private ActionButton replyButton;
	private ActionButton replyAllButton;
	private ActionButton forwardButton;
	private ActionButton printButton;
	private ActionButton findButton;
	private AbstractButton htmlViewButton;
	private AbstractButton plainViewButton;
	private AbstractButton allHeadersButton;
	private WindowMenuInterface windowMenu;

	AppContext appContext;
	MessageHtmlEditorKit editorKit = new MessageHtmlEditorKit();

	// auto save timer
	private AutoSaveTimer autoSaveTimer;
	private MutableAttributeSet defaultStyle = StyleContext.getDefaultStyleContext()
			.addStyle("MessengerPanelDefaultStyle", null);

	// recipient fields
	private RecipientField senderField;
	private RecipientField toRecipientField;
	private RecipientField ccField;
	private RecipientField bccField;
	private JLabel accountLabel;
	JComboBox accountCombo;
	private JTextField subjectField;
	PasteSafeEditor bodyEditor;
	AttachmentChooser attachmentPanel;
	private boolean embeddedImagesShown;

	// signature state
	String signatureText;
	MessageData lastSignatureMessage;
	MessageAttachment[] signatureAttachments;
	private SpellCheckInstanceInterface spellChecker;
	private SpellCheckInstanceInterface asYouTypeSpellChecker;
	private int panelMode;

	// panel initialization
	private boolean initialized = false;
	private TransparentPanel pluggableHost = null;
	private PluggablePanelInterface[] messageDetailPanels = null;

	// user list cache shared between panels
	static SoftReference cachedUserList;
	static final Object cacheLock = new Object();
	static int cachedUserCode = 0;

	// pending tasks
	CompletionLatch pendingAttachmentTask = null;
	private boolean autoSignatureApplied = false;

	// menus
	private MenuAction toolsMenu;
	private RadioMenuItem richTextRadio;
	private RadioMenuItem plainTextRadio;
	private CheckMenuItem encryptToggle;
	private CheckMenuItem readReceiptToggle;
	private ActionMenuItem horizontalLineItem;
	private MenuAction signatureMenu;
	private MenuAction popupSignatureMenu;
	private ActionMenuItem sendMenuItem;
	private ActionMenuItem sendLaterMenuItem;
	private ActionMenuItem followUpMenuItem;
	private ActionMenuItem categoriesMenuItem;
	private ActionMenuItem spellCheckMenuItem;
	private ActionMenuItem mailMergeMenuItem;

	// miscellaneous
	private long lastComponentShown = 0L;
	private boolean suppressEncodingEvents = false;

	// components
	private JButton showAllButton;
	private JButton approveButton;
	private JLabel attachmentsLabel;
	private JPanel attachmentsBar;
	private JButton bccButton;
	private JLabel bccLabel;
	private JScrollPane bccFieldScroll;
	private JScrollPane bccFieldScrollCard2;
	private JPanel blockedImagesActions;
	private JLabel blockedImagesWarningLabel;
	private JPanel bottomBar;
	private JPanel cardPanel;
	private JButton categoryLabelButton;
	private JPanel categoryPanel;
	private JButton ccButton;
	private JLabel ccLabel;
	private JPanel ccBccPanel;
	private JScrollPane ccFieldScroll;
	private JScrollPane ccFieldScrollCard2;
	private JButton linkedContactsButton;
	private JScrollPane linkedContactsList;
	private JPanel linkedContactsPanel;
	private JButton declineButton;
	private JPanel headerFormPanel;
	private JToggleButton encryptToggleButton;
	private JButton sendLaterButton;
	private JLabel infoLabel;
	private JPanel infoPanel;
	private JComboBox fromCombo;
	private JComboBox accountComboCard2;
	private JLabel fromLabel;
	private JLabel accountLabelCard2;
	private JLabel senderLabel;
	private JScrollPane senderScroll;
	private JButton linksButton;
	private JPanel linksPanel;
	private JPanel bodyPanel;
	private JPanel mainPanel;
	private JPanel ccBccRowPanel;
	private JPanel infoHostPanel;
	private JPanel approveButtons;
	private JLabel avatarLabel;
	private JLabel priorityLabel;
	private JPanel priorityPanel;
	JComboBox quickActionCombo;
	private JLabel quickActionLabel;
	private JLabel readReceiptLabel;
	private JPanel readReceiptPanel;
	private JLabel sentLabel;
	private JLabel sentDateLabel;
	private JButton blockImagesButton;
	private JButton showEmbeddedButton;
	private JButton showCcBccButton;
	private JLabel subjectLabel;
	private JTextField subjectFieldEdit;
	private JTextField subjectFieldView;
	private JScrollPane bodyScroll;
	private FlatToolBar editToolbar;
	JButton toButton;
	private JLabel toLabel;
	private JScrollPane toFieldScroll;
	private JScrollPane toFieldScrollCard2;
	private JPanel northPanel;
	private JPanel viewHeaderPanel;
	private JPanel blockedImagesPanel;

	/**
	 * Constructor for viewing a message.
	 *
	 * @param userSettings  reference to user preferences.
	 * @param messageActions global functions for message module.
	 */
	MessageDetailPanel(UserPreferences userSettings, MailboxController messageActions, 
			AppContext appContext) {
		
		this.appContext = appContext;
		this.globalPool = (ClientSession) this.appContext.getGlobalPool();
		
		this.messageActions=messageActions;
		this.userSettings = userSettings;
		
		panelMode = MessageDetailPanel.MODE_VIEW;
		
		buildComponents();
	}

	/**
	 * Constructor for composing a message.
	 *
	 * @param userSettings  reference to user preferences.
	 * @param messageActions global functions for message module.
	 * @param initialRecipients initial set of recipients.
	 */
	MessageDetailPanel(UserPreferences userSettings, MailboxController messageActions, List initialRecipients,
			AppContext appContext) {
		
		this.appContext = appContext;
		this.messageActions = messageActions;
		this.globalPool = (ClientSession) this.appContext.getGlobalPool();
		this.userSettings = userSettings;
		
		panelMode = MessageDetailPanel.MODE_COMPOSE;
		
		buildComponents();
		if (initialRecipients != null) {
			this.initialRecipients = initialRecipients;
			recipients = new ArrayList( initialRecipients.size());
			recipients.addAll(initialRecipients);
		}
	}

	/**
	 * Constructor for the preview panel of a message list.
	 */
	MessageDetailPanel(HistoryDialog navigator, UserPreferences userSettings, MailboxController messageActions,
			AppContext appContext) {
		
		this.appContext = appContext;
		this.messageActions = messageActions;
		this.navigator = navigator;
		this.globalPool = (ClientSession) this.appContext.getGlobalPool();
		this.userSettings = userSettings;
		
		panelMode = MessageDetailPanel.MODE_PREVIEW;
		buildComponents();

		ccButton.setVisible(false);
		ccFieldScroll.setVisible(false);
		bccButton.setVisible(false);
		bccFieldScroll.setVisible(false);
		encryptToggleButton.setVisible(false);

		buildUi();
	}

	/**
	 * panel has been added to window and we may safely access the parent window.
	 */
	@Override
	public void initialize(Window window, Object data) {
		// handle window operations
		super.initialize(window, data);

		// panel already initialized?
		if (initialized) return;
		initialized = true;

		buildUi();
	}
	
	/**
	 * Change the component's orientation and swap the navigation icons.
	 * 
	 * @param co component orientation.
	 */
	@Override
	public void applyComponentOrientation(ComponentOrientation co) {
		super.applyComponentOrientation(co);
		
		if (previousButton == null)
			return;
		
		if (co.isLeftToRight()) {
			previousButton.setIconName("Previous");
			nextButton.setIconName("Next");
			
		} else {
			previousButton.setIconName("Next");
			nextButton.setIconName("Previous");
		}
	}
	
	private void hideOptionalPanels() {
		blockedImagesPanel.setVisible(false);
		categoryPanel.setVisible(false);
		infoPanel.setVisible(false);
		priorityPanel.setVisible(false);
		readReceiptPanel.setVisible(false);
		linkedContactsPanel.setVisible(false);
		linksPanel.setVisible(false);
	}
	
	private void buildUi() {
		blockedImagesActions.add(Box.createHorizontalStrut(10), 1);

		// rich text editor
		//
		// wrap scroll pane so busy overlay can be created
		//
		bodyScroll.setLayout(new OverlayLayout());
		bodyScroll.setBorder(new SideBorder(true, false, true, false, null));

		// create body view
		bodyEditor = new PasteSafeEditor(this);
		bodyScroll.setViewportView(bodyEditor);

		// create busy overlay
		//
		busyOverlay = BusyIndicator.create(IndicatorStyle.SMALL, false);
		busyOverlay.setBounds(0, 0, 40, 40);
		busyOverlay.setVisible(false);
		bodyScroll.add(busyOverlay, "overlay", 0);

		// panels used by the editor kit for blocked content
		editorKit.setupContentPanels(blockedImagesPanel, mainPanel, appContext.getThreadPool(), true, appContext.isSandboxRestricted());

		// warning panel
		hideOptionalPanels();
		((LocalizedLabel) blockedImagesWarningLabel).setLocalizedText("Resources/Messenger/LocaleInfo",
				"BlockedImagesWarning");
		blockImagesButton.setAction(ActionFactory
				.create("Resources/Messenger/LocaleInfo", "ShowContent",
						"BlockRemoteImagesAction ", this));
		showAllButton.setActionCommand("ShowAllAction");
		showAllButton.addActionListener(this);

		// labels
		((ToolbarToggleButton) encryptToggleButton).setLocalizedToolTip("Resources/Messenger/LocaleInfo",
						"Message_Not_Encrypted");

		// edit mode labels
		((LocalizedLabel) subjectLabel).setLocalizedText("Resources/Messenger/LocaleInfo","Subject:");
		((LocalizedLabel) fromLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "From:");
		((LocalizedLabel) priorityLabel).setLocalizedText("Resources/Messenger/LocaleInfo","This_message_is_High_Priority");
		((LocalizedLabel) quickActionLabel).setLocalizedText("Resources/Messenger/LocaleInfo","ApplyQuickActionOnSentMessage");

		toButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "", "ToSelectAction", this));
		ccButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "", "CcSelectAction", this));
		bccButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "", "BccSelectAction", this));

		priorityLabel.setIcon(IconLoader.getIcon("Messenger/HighPriority", true));
		
		approveButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Approve", 
				"ApproveButtonAction", this));
		declineButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Decline", 
				"DeclineButtonAction", this));
		linksButton.setAction(ActionFactory.createText("Resources/LocaleInfo", "Open_Linked_Item",
				"LinksAction", this));
		sendLaterButton.setAction(ActionFactory.createText("Resources/Messenger/LocaleInfo", 
				"Send_Later", "SendLaterAction", this));

		// read-only mode labels
		((LocalizedLabel) senderLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "From:");
		((LocalizedLabel) toLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "");
		((LocalizedLabel) ccLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "");
		((LocalizedLabel) bccLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "");
		((LocalizedLabel) accountLabelCard2).setLocalizedText("Resources/Messenger/LocaleInfo", "Account:");
		((LocalizedLabel) attachmentsLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Attachments:");

		ccLabel.setVisible(false);
		ccFieldScrollCard2.setVisible(false);
		bccLabel.setVisible(false);
		bccFieldScrollCard2.setVisible(false);

		// sender field
		//
		senderField = (RecipientField) senderScroll;

		subjectFieldEdit.setNextFocusableComponent(bodyEditor);

		// setup recipient fields, account label and field
		//
		if (panelMode == MessageDetailPanel.MODE_COMPOSE) {
			toRecipientField = (RecipientField) toFieldScroll;
			ccField = (RecipientField) ccFieldScroll;
			bccField = (RecipientField) bccFieldScroll;

			accountLabel = fromLabel;
			accountCombo = fromCombo;
			subjectField = subjectFieldEdit;

		} else {
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "card2");

			toRecipientField = (RecipientField) toFieldScrollCard2;
			ccField = (RecipientField) ccFieldScrollCard2;
			bccField = (RecipientField) bccFieldScrollCard2;

			accountLabel = accountLabelCard2;
			accountCombo = accountComboCard2;
			subjectField = subjectFieldView;

			subjectLabel.setVisible(false);
			subjectFieldEdit.setVisible(false);
		}

		linkedContactsButton.setAction(ActionFactory.createText("Resources/MainPackage/LocaleInfo",
				"Linked_Contacts:", "ContactAction", this));
		categoryLabelButton.setActionCommand("CategoryAction");
		categoryLabelButton.addActionListener(this);

		// initialize styles
		//
		StyleConstants.setFontFamily(defaultStyle, "Dialog");
		StyleConstants.setForeground(defaultStyle, Color.gray);
		recipientNameStyle = toRecipientField.getTextPane().addStyle("recipientNameAttrSet",
				null);
		this.headerStyle = bodyEditor.addStyle("titleHandleattrSet", null);
		StyleConstants.setForeground(headerStyle, Color.blue);

		// set editor's zoom factor
		//
		float zoomFactor = userSettings.zoomFactors[userSettings.zoomIndex];
		editorKit.setZoom(zoomFactor);

		// create a bold font
		//
		Font font = UIManager.getFont("Label.font");
		if (font == null)
			font = new Font("Dialog", Font.PLAIN, 10);
		else
			font = font.deriveFont(Font.PLAIN);

		if (LookUtils.isSmallFontLook())
			font = font.deriveFont(Font.PLAIN, font.getSize() * 0.9F);

		Font boldFont = font.deriveFont(Font.BOLD);
		attachmentsLabel.setFont(boldFont);

		// create title font
		//
		Font titleFont = boldFont.deriveFont(Font.BOLD, (float) (boldFont
				.getSize() * 1.3));
		subjectFieldView.setFont(titleFont);

		// create message renderer
		renderer = new MessageBodyRenderer(messageActions, bodyEditor,
				editorKit, bodyScroll, busyOverlay, avatarLabel, showAllButton,
				senderField, toRecipientField, ccField, bccField, false, appContext);
		editorKit.setElementFilter(renderer);

		// auto save timer
		//
		autoSaveTimer = new AutoSaveTimer(300, bodyEditor);

		// get auto formatter
		//
		autoFormatter = (AutoFormatter) appContext.getAutoFormatter();

		// initialize body view
		//
		bodyEditor.setEditorKit(editorKit);
		bodyEditor.setAppContext(appContext);

		// add popup listener
		bodyEditor.setOwner(DialogUtils.getWindowForComponent(this),appContext.getDesktopExtensions().getGlassPaneParent(this));
		bodyEditor.setModified(false);

		// setup attachments panel
		attachmentsBar.setVisible(false);
		attachmentsBar.setBorder(BorderFactory.createEmptyBorder(6, 9, 4, 5));

		attachmentPanel = new AttachmentChooser(this);
		attachmentPanel.setListBorder(BorderFactory.createEmptyBorder());
		attachmentsBar.add(attachmentPanel, BorderLayout.CENTER);

		showEmbeddedButton.setVisible(false);
		showEmbeddedButton.setAction(ActionFactory.create(
				"Resources/Messenger/LocaleInfo", "ShowEmbeddedAttachments",
				"ShowEmbeddedImagesAction", this));

		attachmentPanel.setEditable(panelMode == MessageDetailPanel.MODE_COMPOSE,
				panelMode == MessageDetailPanel.MODE_COMPOSE);
		attachmentPanel.setOwner(this, false);
		attachmentPanel.setDropTarget(bodyEditor, true);

		// allow cc-bcc toggle
		//
		showCcBccButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", ""));
		showCcBccButton.setActionCommand("ShowHideCcBccAction");
		showCcBccButton.addActionListener(this);
		showCcBccButton.setVisible(panelMode == MessageDetailPanel.MODE_COMPOSE);
		((CollapsiblePanel) ccBccPanel).setExpanded(false);

		ArrayList toolbarItems = new ArrayList();

		// setup buttons for compose mode
		//
		if (panelMode == MessageDetailPanel.MODE_COMPOSE) {
			updateTitle();

			// allow auto-correct
			bodyEditor.setSpellCheck(appContext.getSpellCheck());
			asYouTypeSpellChecker = appContext.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
			asYouTypeSpellChecker.setSpellCheckAsYouTypeComponent(subjectFieldEdit);

			// setup buttons and panels
			//
			bottomBar.setLayout(new BorderLayout());
			bottomBar.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
			northPanel.setBorder(BorderFactory.createEmptyBorder(5, 1, 1, 1));

			sendButton = new ToolbarButton();
			sendButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", 
					"Send", "Send", "SendAction", this, true, false,
							false));
			sendButton.setIconName("Messenger/SendMessage");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, sendButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			saveDraftButton = new ToolbarButton();
			saveDraftButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo",
					"Save_as_Draft", "Save_as_Draft", "SaveAction",this, true, false, false));
			saveDraftButton.setIconName("Messenger/Save");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, saveDraftButton));

			printButton = new ToolbarButton();
			printButton.putClientProperty("hideActionText", Boolean.TRUE);
			printButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
					"Print", "Print...", "PrintAction", this, true, false, false));
			printButton.setIconName("Messenger/Print");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, printButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			// add HTML body components
			for (JComponent comp : (List<JComponent>) (List) bodyEditor.getToolbarComponents(true, false)) {
				toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, comp));
			}

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			attachButton = new ToolbarButton();
			attachButton.putClientProperty("hideActionText", Boolean.TRUE);
			attachButton.setAction(ActionFactory.create("Resources/LocaleInfo",
					"Attach", "Attach", "AttachAction", attachmentPanel));
			attachButton.setIconName("Messenger/Attach");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, attachButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			// priority
			//
			ToolbarPopupMenu popupMenu = new ToolbarPopupMenu();
			popupMenu.addPopupMenuListener(new PriorityMenuListener(this, popupMenu));
			ActionFactory action = ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Priority", "Priority", "PriorityAction", this);
			action.setIconName("Messenger/Priority");

			priorityMenu = new ToolbarMenuButton(action);
			priorityMenu.setPopupMenu(popupMenu);
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, priorityMenu));

			// spell checker
			//
			spellCheckButton = new ToolbarButton();
			spellCheckButton.putClientProperty("hideActionText", Boolean.TRUE);
			spellCheckButton.setAction(ActionFactory.create("Resources/LocaleInfo",
					"Spell_Check", "Spell_Check", "SpellCheckAction", this));
			spellCheckButton.setIconName("Messenger/SpellCheck");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, spellCheckButton));

			// categories
			//
			categoryButton = new CategoryMenuButton(ActionFactory.create("Resources/MainPackage/LocaleInfo",
					"Categories...","Categories...","CategoryAction", this), "CategoryTypeAction", this, appContext,
					CategoryData.ViewType.INBOX);
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, categoryButton));

			// follow-up
			//
			createFollowUpMenu();
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, followUpMenu));

			// contacts
			//
			contactsButton = new ToolbarButton();
			contactsButton
					.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Contacts", "Contacts", "ContactAction", this));
			contactsButton.setIconName("Messenger/Recipient");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, contactsButton));

			// setup subject field
			//
			subjectField.setDocument(new LimitedDocument(150, false));
			subjectField.getDocument().addDocumentListener(this);

			populateQuickActions();
		}
		// setup buttons for preview mode
		//
		else if (panelMode == MessageDetailPanel.MODE_PREVIEW) {
			printButton = new ToolbarButton();
			printButton
					.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Print", "Print...", "PrintAction", this));
			printButton.setIconName("Messenger/Print");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, printButton));

			findButton = new ToolbarButton();
			findButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Find", "Find", "FindAction", bodyEditor));
			findButton.setIconName("Messenger/Find");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, findButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			previousButton = new ToolbarButton();
			previousButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo",
					"Previous_Message", "Previous_Message", "PreviousAction",
					this));
			previousButton.setIconName("Previous");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, previousButton));

			nextButton = new ToolbarButton();
			nextButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Next_Message",
					"Next_Message", "NextAction", this));
			nextButton.setIconName("Next");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, nextButton));

		}
		// setup buttons for view mode
		//
		else if (panelMode == MessageDetailPanel.MODE_VIEW) {
			replyButton = new ToolbarButton();
			replyButton.setAction(ActionFactory.create(
							"Resources/Messenger/LocaleInfo", "Reply",
							"Reply...", "ReplyAction", this));
			replyButton.setIconName("Messenger/Reply");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, replyButton));

			replyAllButton = new ToolbarButton();
			replyAllButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo",
							"Reply_All", "Reply_All...", "ReplyAllAction",
							this));
			replyAllButton.setIconName("Messenger/ReplyAll");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, replyAllButton));

			forwardButton = new ToolbarButton();
			forwardButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Forward",
							"Forward...", "ForwardAction", this));
			forwardButton.setIconName("Messenger/Forward");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, forwardButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			printButton = new ToolbarButton();
			printButton.putClientProperty("hideActionText", Boolean.TRUE);
			printButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Print", "Print...", "PrintAction", this));
			printButton.setIconName("Messenger/Print");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, printButton));

			deleteButton = new ToolbarButton();
			deleteButton.putClientProperty("hideActionText", Boolean.TRUE);
			deleteButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Delete", "Delete...", "DeleteAction", this));
			deleteButton.setIconName("Messenger/Delete");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, deleteButton));

			// display Email Sync
			//
			ActionFactory action = ActionFactory.create("Resources/LocaleInfo", 
													"Tools", "Tools","ToolsMenuAction", this);
			action.setIconName("Messenger/EmailSync");

			ToolbarMenuButton syncButton = new ToolbarMenuButton(action, null, false);
			syncButton.setIcon(ImageSizer.scale(new ImageIcon(this.getClass().getResource("/Icons/Preferences32.png")), 24,24, true));
			syncButton.setPopupMenu(new ContextPopupMenu(this));
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, syncButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			// categories
			//
			categoryButton = new CategoryMenuButton(ActionFactory.create("Resources/MainPackage/LocaleInfo",
					"Categories...", "Categories...", "CategoryAction", this), "CategoryTypeAction", this, 
												appContext, CategoryData.ViewType.INBOX);
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, categoryButton));

			// follow-up
			//
			createFollowUpMenu();
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, followUpMenu));

			// contacts
			//
			contactsButton = new ToolbarButton();
			contactsButton
					.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Contacts", "Contacts", "ContactAction", this));
			contactsButton.setIconName("Messenger/Recipient");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, contactsButton));

			// find
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

			findButton = new ToolbarButton();
			findButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo",
							"Find", "Find", "FindAction", bodyEditor));
			findButton.setIconName("Messenger/Find");
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, findButton));

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, (JComponent) Box.createHorizontalStrut(10)));
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, (JComponent) Box.createHorizontalGlue()));

			// HTML and Plain toggle
			//
			ButtonGroup viewCodeButtonGroup = new ButtonGroup();
			htmlViewButton = SwingPluggableExtensions
					.createToggleButton(ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowHTML","ShowAutoAction", this));
			plainViewButton = SwingPluggableExtensions
					.createToggleButton(ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowPlain","ShowPlainAction", this));
			allHeadersButton = SwingPluggableExtensions.createToggleButton(
				ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowAllHeader", "ShowAllHeadersAction",this));

			viewCodeButtonGroup.add(htmlViewButton);
			viewCodeButtonGroup.add(plainViewButton);

			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, htmlViewButton));
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, plainViewButton));
			toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MAIN_TOOLBAR, -1, allHeadersButton));

			// restore the last chosen view type
			if (userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE)
					.getInt(null, "MessageViewTextType", 0) == 0) {
				htmlViewButton.setSelected(true);
			} else {
				plainViewButton.setSelected(true);
			}

			allHeadersButton.setSelected(userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE)
					.getInt(null, "MessageViewTextHeaders", 0) == 1);

			// add pluggable panels
			//
			addPluggablePanels();
		}

		if (parentInterface != null) {
			parentInterface.setToolbarItems((ModuleActionComponentData[]) toolbarItems.toArray(new ModuleActionComponentData[toolbarItems.size()]));
			
		} else {
			FlatToolBar mainToolbar = new FlatToolBar();
			mainToolbar.setRollover(true);
			add(mainToolbar, BorderLayout.NORTH);

			for (ModuleActionComponentData comps : (ArrayList<ModuleActionComponentData>) toolbarItems) {
				mainToolbar.add(comps.getComponent());
			}
		}

		// populate account list and make the encrypt toggle button flat
		//
		updateAccountCombo(true);
		encryptToggleButton.putClientProperty("JButton.buttonType", "toolbar");
		encryptToggleButton.setSelectedIcon(new ImageIcon(this.getClass().getResource("/Icons/Lock.png")));	

		// allow Windows MenuBar editing if possible
		//
		if (!appContext.isSandboxRestricted() && parentInterface instanceof WindowMenuHost)
			windowMenu = ((WindowMenuHost) parentInterface).createWindowMenu(appContext.getMenuBuilder(), false, false);

		// for read-only component, we disable the editable fields
		//
		if (panelMode != MessageDetailPanel.MODE_COMPOSE) {
			subjectFieldEdit.setEditable(false);
			senderField.setEditable(false);
			toRecipientField.setEditable(false);
			ccField.setEditable(false);
			bccField.setEditable(false);
			bodyEditor.setEditable(false);
			toButton.setEnabled(false);
			ccButton.setEnabled(false);
			bccButton.setEnabled(false);
			accountCombo.setEnabled(false);
			editToolbar.setVisible(false);

		} else {
			refreshCachedUsers();
			buildFollowUpMenuItems();

			accountCombo.setActionCommand("EmailAccountAction");
			accountCombo.addActionListener(this);
		}

		// disable encrypt toggle button when not composing or not subscribed
		//
		if (panelMode != MessageDetailPanel.MODE_COMPOSE
				|| !userSettings.isSubscribedUser("GOLD1", false, null,null)) {

			encryptToggleButton.setDisabledIcon(new ImageIcon(this.getClass().getResource("/Icons/OpenLock16.png")));
			encryptToggleButton.setDisabledSelectedIcon(new ImageIcon(this.getClass().getResource("/Icons/Lock.png")));

			encryptToggleButton.setEnabled(false);
			
			if (encryptToggle != null)
				encryptToggle.setEnabled(false);
		}

		if (parentInterface != null)
			parentInterface.setupWindowLocation(true, 0);
	}
	
	private void createFollowUpMenu() {
		followUpPopup = new ToolbarPopupMenu();

		ActionMenuItem item1 = new ActionMenuItem(ActionFactory
				.create("Resources/Messenger/LocaleInfo", "Follow_Up_Tomorrow",
						"Follow_Up_Tomorrow", "FollowUpAction0", this));
		followUpPopup.add(item1);

		ActionMenuItem item2 = new ActionMenuItem(ActionFactory
				.create("Resources/Messenger/LocaleInfo",
						"Follow_Up_in_Two_Days",
						"Follow_Up_in_Two_Days", "FollowUpAction1", this));
		followUpPopup.add(item2);

		ActionMenuItem item3 = new ActionMenuItem(ActionFactory
				.create("Resources/Messenger/LocaleInfo",
						"Follow_Up_Next_Week", "Follow_Up_Next_Week",
						"FollowUpAction2", this));
		followUpPopup.add(item3);

		followUpPopup.add(new MenuSeparator());

		ActionMenuItem item4 = new ActionMenuItem(ActionFactory
				.createText("Resources/Messenger/LocaleInfo",
						"Custom_Follow_Up_Date", "Custom_Follow_Up_Date",
						"FollowUpAction", this));
		followUpPopup.add(item4);

		ActionFactory action = ActionFactory.create("Resources/LocaleInfo",
				"Follow_Up", "Follow_Up...", "FollowUpAction", this, true,
				false, false);
		action.setIconName("Messenger/FollowUp");

		followUpMenu = new ToolbarMenuButton(action);
		followUpMenu.setPopupMenu(followUpPopup);
	}

	/**
	 * Allow external plugin message detail panels.
	 */
	private void addPluggablePanels() {
		messageDetailPanels = this.appContext.getPluggablePanels(ApplicationInterface.PluggablePanelType.MESSAGEDETAIL);
		
		if (messageDetailPanels == null || messageDetailPanels.length == 0)
			return;

		pluggableHost = new TransparentPanel();
		pluggableHost.setLayout(new BoxLayout(pluggableHost, BoxLayout.Y_AXIS));
		bodyPanel.add(pluggableHost, BorderLayout.AFTER_LINE_ENDS);

		// add the panels
		//
		for (PluggablePanelInterface ppi : messageDetailPanels) {
			pluggableHost.add(ppi.getPanel());
		}
	}

	/**
	 * @param userList    the list of known users.
	 * @param refreshUserList true if the list came from the server.
	 */
	void setRecipientFields(ArrayList userList, boolean refreshUserList) {
		Object[] allUsers = userList.toArray();
		if (!refreshUserList) {
			toRecipientField.setCompletionUsers(allUsers, new char[] {});
			ccField.setCompletionUsers(allUsers,new char[] {});
			bccField.setCompletionUsers( allUsers, new char[] {});
		} else {
			userArray = allUsers;
			toRecipientField.setCompletionUsers(allUsers);
			ccField.setCompletionUsers( allUsers);
			bccField.setCompletionUsers( allUsers);
		}
	}

	/**
	 * Use the cached user list if it belongs to the current user, then refresh it.
	 */
	private void refreshCachedUsers() {
		synchronized (cacheLock) {
			if (cachedUserCode == globalPool.getUserIDCode() && cachedUserList != null) {
				final ArrayList cachedList = (ArrayList) cachedUserList.get();
				if (cachedList != null) {
					setRecipientFields(cachedList,false);
				} else {
					cachedUserCode = 0;
				}
			}
		}

		// update from server
		//
		appContext.getThreadPool().invokeInBackground(new ContactLoader(this));
	}

	/**
	 * Update the chat panel with the specified background
	 */
	public void applyChatBackground(Properties backgroundProperties, boolean fullResemble) {
		this.backgroundProperties = backgroundProperties;

		// extract background and position properties
		//
		Color color = ColorParser.parse(backgroundProperties.getProperty("ChatBackgroundColor"));
		int position = NumberUtils.parseInt(backgroundProperties.getProperty("ChatBackgroundPos"), 0);
		((BackgroundScrollPane) bodyScroll).setBackgroundImage(NetworkUtils.resolveResource(fullResemble,
				backgroundProperties.getProperty("ChatBackground"), this.getClass()), position, bodyEditor);
		((BackgroundScrollPane) bodyScroll).setBackgroundColor(color);
	}

	public void resetState() {
	}

	public int getBodyFormat() {
		return bodyFormat;
	}

	/**
	 * Returns true if message is shown in this panel.
	 *
	 * @param message the message object.
	 * @param isDraft true if message is being saved as draft.
	 * @return true if message is shown in this panel.
	 */
	boolean isShowingMessage(MessageData message, boolean isDraft) {
		if (isDraft && (isReply || isForward))
			return false;

		return (currentMessage != null && currentMessage.getDBCode() == message.getDBCode());
	}

	/**
	 * Save the current entries of a local copy or resend edit and close.
	 */
	void saveDraftIfModified() {
		if (currentMessage == null 
				|| currentMessage.getDBCode() >= 0 
					|| currentMessage.getDBCode() <= -1000000
				||	(!isCopyEdit && !isResendEdit))
			return;

		// check for dirty
		//
		if (isModified(0))
			sendMessage(false, isResendEdit, false, null, true, false);
		
		closeWindow(false);
	}

	/**
	 * Rebuild signature menus when account has been updated.
	 */
	void refreshSignatures() {
		if (signatureMenu != null)
			signatureMenu = rebuildSignatureMenu(signatureMenu);

		if (popupSignatureMenu != null)
			popupSignatureMenu = rebuildSignatureMenu(popupSignatureMenu);
	}

	/**
	 * Rebuild the 'signature' menu based on the available signatures.
	 */
	private MenuAction rebuildSignatureMenu(MenuAction menu) {
		if (menu == null) {
			menu = new MenuAction("Resources/Messenger/LocaleInfo", "Signature", null, false);
		} else {
			menu.removeAll();
		}

		MessageSignature[] allSigs = messageActions.getFolderItems();
		for (int i = 0; i < allSigs.length; i++) {
			ActionMenuItem sigItem = new ActionMenuItem(ActionFactory.createText(null,
					allSigs[i].name, "SignatureAction" + i, this));
			menu.add(sigItem);
		}

		menu.add(new MenuSeparator());

		// add the last entry to edit signatures
		//
		ActionMenuItem sigItem = new ActionMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo",
				"Signature", "SignatureAction", this));
		menu.add(sigItem);
		menu.validate();

		return menu;
	}

	/**
	 * Populate the 'quick action' combo box.
	 */
	private void populateQuickActions() {
		MessageFilter[] actions = messageActions.getFolderRenderers();
		if (actions != null && actions.length != 0) {
			quickActionCombo.setModel(new ArrayComboBoxModel( actions, false));
			quickActionCombo.insertItemAt( new MessageFilter(0, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "No_Action"), 
					FilterType.STANDARD, "", 0, 0, false), 0);
			quickActionCombo.setSelectedIndex(0);
			return;
		}

		quickActionLabel.setVisible(false);
		quickActionCombo.setVisible(false);
	}

	/**
	 * Update the account combo box.
	 */
	public void updateAccountCombo(boolean selectDefault) {
		MessageContent selAccount = (MessageContent) accountCombo.getSelectedItem();

		// populate accounts
		//
		MessageContent[] accounts = messageActions.getVisibleAccounts();
		accountCombo.setModel(new ArrayComboBoxModel( accounts, true));

		accountLabel.setVisible(accounts.length > 1);
		accountCombo.setVisible(accounts.length > 1);

		// select default or previously selected account
		//
		for (int i = 0; i < accounts.length; i++) {
			if ((selectDefault && (accounts[i].options & MessageContent.OPTION_DEFAULT) != 0) 
					|| (!selectDefault && selAccount != null && selAccount.accountCode == accounts[i].accountCode)) {
				accountCombo.setSelectedIndex(i);
				break;
			}
		}

		// re-enable send once an account exists
		if (accounts.length > 0 && sendButton != null && !sendButton.isEnabled()) {
			sendButton.setEnabled(true);
			sendMenuItem.setEnabled(true);
			sendLaterMenuItem.setEnabled(true);
		}
	}

	/**
	 * Load an HTML document into the message editor.
	 *
	 * @param document the document content to load.
	 */
	void loadBodyHtml(String document) {
		bodyEditor.loadHtml(document, null, editorKit);
		bodyEditor.setModified(true);
	}

	/**
	 * Show the specified chat history to the user.
	 */
	public void showHistoricalMessage(String messageTrail, String recipientList, Date date, UserInfoData[] userList) {
		// window title
		setWindowTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo",	"Chatline_History") + ": " + LocaleUtils.getDateTimeFormat(0).format(date));

		// header details
		//
		if (attachmentPanel.getAttachments() != null && attachmentPanel.getAttachments().length > 0)
			attachmentPanel.loadAttachments( 0, 0, 0, false);

		ccLabel.setVisible(false);
		bccLabel.setVisible(false);
		ccField.setVisible(false);
		bccField.setVisible(false);
		accountLabel.setVisible(false);
		accountCombo.setVisible(false);
		quickActionLabel.setVisible(false);
		quickActionCombo.setVisible(false);
		senderLabel.setVisible(false);
		senderField.setVisible(false);
		sentLabel.setVisible(false);
		sentDateLabel.setVisible(false);

		hideOptionalPanels();

		subjectField.setVisible(false);
		subjectField.setText("");
		toLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "Recipients") + ":");
		toRecipientField.setText(recipientList);

		// body detail
		//
		if (messageTrail == null) {
			bodyEditor.setText("");
			return;
		}

		// track if all chat lines were encrypted
		boolean allEncrypted = true;

		// display message text
		//
		String[] chatLines = StringUtils.split( messageTrail, '\f');
		try {
			bodyEditor.setChangeTracking(false);
			bodyEditor.setContentType("");
			StyledDocument doc = bodyEditor.getStyledDocument();
			doc.remove(0, doc.getLength());

			for (String msg : chatLines) {
				String[] parts = StringUtils.split( msg, '\u000B');
				if (parts.length < 4) continue;

				// get the flags
				int msgFlags = Integer.parseInt(parts[2], 16);

				// sender given by user code?
				int userCode = 0;
				if ((msgFlags & 4) > 0) {
					userCode = Integer.parseInt(parts[0], 16);
					if (userCode != globalPool.getUserIDCode()) {
						for (UserInfoData userInfo : userList) {
							if (userInfo.getUserCode() == userCode) {
								doc.insertString(doc.getLength(), userInfo.getPreferredDisplayName() + " ", null);
								break;
							}
						}

					} else {
						// print the user name
						doc.insertString(doc.getLength(), userSettings.displayName + " ", null);
					}
					
				} else {
					// prefix text with plain name
					doc.insertString(doc.getLength(), parts[0] + " ", null);
				}

				// then the date stamp
				doc.insertString(doc.getLength(), parts[1] + "GMT: ", null);

				// test if decryption is needed
				if ((msgFlags & 0x200) > 0)
					parts[3] = ChatCipher.decrypt(parts[3], userCode, 0, 128);
				else
					allEncrypted = false;

				// insert the chat text body
				doc.insertString(doc.getLength(), parts[3] + "\n", headerStyle);
			}

		} catch (Throwable t) {
			UVCLogger.log(t, null, true);
		}

		// apply rich text formatting
		//
		if ((this.userSettings.themeFlags & 1) == 0)
			autoFormatter.format(bodyEditor, bodyEditor.getBodyStart(), 0,
					bodyEditor.isEditable(), false, 0, autoSaveTimer);

		// move to start of document
		bodyEditor.setCaretPosition(0);

		// show encryption indicator
		//
		encryptToggleButton.setSelected(allEncrypted);
		toggleEncryption(new ActionEvent(encryptToggleButton, 1001, encryptToggleButton.getActionCommand()));
	}

	/**
	 * Start loading a multi-part message asynchronously so as to show a busy cursor.
	 */
	public void startLoading(int userCode, int folderCode, int msgCode) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		busyOverlay.setVisible(true);

		appContext.getThreadPool().invokeInBackground(new ItemLoadTask2(this, userCode, msgCode));
	}

	/**
	 * Show main message details.
	 */
	public void showMessage(MessageData message) {
		recipients = null;

		// show fields
		senderLabel.setVisible(true);
		subjectField.setVisible(true);
		sentLabel.setVisible(true);
		sentDateLabel.setVisible(true);
		((LocalizedLabel) toLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "");

		buildMessage(message, false, false, null, null, false);

		// set window title
		//
		String title = message.getSubject();
		if (title.length() == 0)
			title = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Untitled");

		if (message.getFolder() != null
				&& message.getFolder().toString().length() > 0)
			title = title + " - " + message.getFolder().toString();

		setWindowTitle(title + " - "
				+ LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message"));

		// setup dates and CC fields
		//
		sentLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:"));
		sentDateLabel.setText(LocaleUtils.getDateTimeFormat(0).format(message.getSentDate()));

		// allow CC field when needed
		//
		ccLabel.setVisible(ccField.getRecipientCount() > 0);
		ccField.setVisible(ccField.getRecipientCount() > 0);

		// show 'Bcc' field for owner only
		//
		bccLabel.setVisible(bccField.getRecipientCount() > 0 && message.getSrcUserIDCode() == globalPool
						.getUserIDCode());
		bccField.setVisible(bccField.getRecipientCount() > 0 && message.getSrcUserIDCode() == globalPool
						.getUserIDCode());

		// allow email account selection
		//
		senderLabel.setVisible(true);
		senderField.setVisible(true);
		accountLabel.setVisible(message.isEmailMessage() && accountCombo.getItemCount() > 1);
		accountCombo.setVisible(message.isEmailMessage() && accountCombo.getItemCount() > 1);

		// update buttons
		//
		if (replyButton != null) {
			// reply menu item
			boolean canReply = messageActions.canReplyToMessage(message);
			replyButton.setEnabled(canReply);
			replyAllButton.setEnabled(canReply);

			// forward menu item
			forwardButton.setEnabled(messageActions.canForwardMessage(message));

			// delete menu item
			deleteButton.setEnabled(messageActions.canDeleteMessage(message));

			// follow-up and category items
			followUpMenu.setEnabled(messageActions.canEditMessage(message));
			categoryButton.setEnabled(messageActions.canEditMessage(message));

			// broadcast the selected item to external panels
			//
			if (messageDetailPanels != null) {
				for (PluggablePanelInterface ppi : messageDetailPanels) {
					ppi.setItemData(new ModuleItemData(message.getFolderUserCode(),
								message.getFolderUserCode(), message.getFolderCode(),
								message.getDBCode(), 0), message);
				}
			}
		}

		// request focus
		//
		if( parentInterface != null)
			this.bodyEditor.requestFocusInWindow();
	}

	/**
	 * Load details of a message for viewing or editing.
	 *
	 * @param message        the message.
	 * @param resetUserList  true when replying or forwarding.
	 * @param isDraftCopy    true if this is a copy for drafting.
	 * @param replyTo        message whose subject and body are used.
	 * @param buildAccount   build message for specific account.
	 * @param refreshAttachments true to reload the attachment list.
	 */
	public void buildMessage(MessageData message, boolean resetUserList,
			boolean isDraftCopy, MessageData replyTo, String buildAccount,
			boolean refreshAttachments) {
		pendingMessage = null;

		currentMessage = message;
		this.isDraftCopy = isDraftCopy;
		this.referencedMessage = replyTo;
		embeddedImagesShown = false;

		String replyPrefix = "";
		if (recipients == null)
			recipients = new ArrayList();

		if (resetUserList) {
			if (recipients.size() > 0) {
				isReply = true;

				// subject has the appropriate prefix?
				if (!message
						.getSubject()
						.toLowerCase()
						.startsWith(
								LocaleUtils.getString(
										"Resources/Messenger/LocaleInfo", "")
										.toLowerCase()))
					replyPrefix = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
							"")
							+ ' ';
			} else {
				isForward = true;

				// subject has the appropriate prefix?
				if (!message
						.getSubject()
						.toLowerCase()
						.startsWith(
								LocaleUtils.getString(
										"Resources/Messenger/LocaleInfo", "")
										.toLowerCase()))
					replyPrefix = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
							"")
							+ ' ';
			}
		}

		// re-editing existing message
		isCopyEdit = (resetUserList == false
				&& message.getMessageType() == 3);
		isResendEdit = (resetUserList == false
				&& message.getMessageType() == 4);

		// update account selection
		//
		MessageContent account = null;
		if (message.isEmailMessage() || buildAccount != null) {
			MessageContent emailAccount = null;
			if (message.getFolderUserCode() != globalPool.getUserIDCode())
				emailAccount = messageActions.findAccountForMessage(message, true);

			// match email account
			//
			for (int i = 0; i < accountCombo.getItemCount(); i++) {
				MessageContent cmp = (MessageContent) accountCombo.getItemAt(i);
				if (cmp.accountCode == message.referenceCode
						|| (emailAccount != null && cmp.getEmailAddress().equalsIgnoreCase(
								emailAccount.getEmailAddress()))
						|| (buildAccount != null && cmp.getEmailAddress().equalsIgnoreCase(
								buildAccount))) {
					accountCombo.setSelectedIndex(i);
					account = cmp;
					break;
				}
			}
		}

		// select default account
		if (account == null
				&& (message.getDBCode() == 0 || isReply || isForward)
				&& accountCombo.getItemCount() > 0) {
			account = (MessageContent) accountCombo.getSelectedItem();
		}

		// populate the message header
		//
		if (replyTo != null && replyTo.getSubject().length() > 0)
			subjectField.setText(replyTo.getSubject());
		else
			subjectField.setText(replyPrefix + message.getSubject());
		
		if (account != null && ! this.appContext.isSandboxRestricted()) {
			String defaultDirectory = messageActions.getAttachmentDirectory(account);
			if (defaultDirectory != null) {
				attachmentPanel.setDefaultDirectory(defaultDirectory);
			}
		}

		showMessageDetails(account);

		if (isReply == false && isForward == false && recipients.isEmpty()) {
			MessageRecipientData[] recipList = message.getRecipients();
			recipients.addAll(Arrays.asList(recipList));
		}

		renderer.showRecipients(message,
				(MessageRecipientData[]) recipients.toArray(new MessageRecipientData[recipients.size()]),
				toRecipientField.getTextPane().isEditable(),false);

		showAttachments(account, refreshAttachments);

		// apply default signature on new documents
		//
		if (replyTo == null && !isCopyEdit && !isResendEdit && !isDraftCopy
				&& bodyEditor.isEditable() && account != null
				&& applyDefaultSignature(account, true)) {
			bodyEditor.setModified(false);
		}

		// setup linked contacts
		//
		((AddressBookPanel) linkedContactsList).setContacts(
				message.getHeader(), appContext.getAddressBookModule());
		messageActions.loadAddresses(message, (AddressBookPanel) linkedContactsList, linkedContactsPanel, message
				.getHeader() != null && message.getHeader().length() > 0);

		// show CC if user preferences indicate
		if (ccFieldScroll == ccField
				&& (ccField.getTextPane().getText().length() > 0
						|| bccField.getTextPane().getText().length() > 0 || userSettings
						.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE)
						.getInt(null, "MessageShowCC", 0) == 1)) {
			showCcBccButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo",""));
			((CollapsiblePanel) ccBccPanel).setExpanded(true);
		}

		// encoding representation
		//
		if (bodyEditor.isEditable() && hasNonHtmlContent()) {
			suppressEncodingEvents = true;
			plainTextRadio.setSelected(true);
			suppressEncodingEvents = false;
		}

		// setup read receipt toggle
		//
		if (bodyEditor.isEditable()) {
			if (!resetUserList
					&& (message.statusFlags & 2) > 0) {
				readReceiptToggle.setSelected(true);
			} else if (isDraftCopy == false && isCopyEdit == false
					&& isResendEdit == false && userSettings.defaultReadReceipt > 0) {
				readReceiptToggle.setSelected(true);
			}

			// initialize the read receipt display
			//
			if (readReceiptToggle.isSelected())
				updateReadReceiptDisplay(2);
		}

		// encryption toggle
		//
		encryptToggleButton.setVisible(false);
		encryptToggleButton.setSelected((message.getMessageFlags() & 0x200) > 0);
		toggleEncryption(new ActionEvent(encryptToggleButton, 1001,
				encryptToggleButton.getActionCommand()));

		// linked note, task or meeting
		//
		if ((message.statusFlags & 0x70) > 0) {
			linksPanel.setVisible(true);

			// update icon
			if ((message.statusFlags & 0x10) > 0) {
				linksButton.setIcon(IconLoader.getIcon("Note16", true));
			} else if ((message.statusFlags & 0x40) > 0) {
				linksButton.setIcon(IconLoader.getIcon("", true));
			} else if ((message.statusFlags & 0x20) > 0) {
				linksButton.setIcon(IconLoader.getIcon("Calendar16", true));
			}
		}
	}

	void showAttachments(MessageContent account, boolean refresh) {
		if (isReply && bodyEditor.getEditorKit() == editorKit
				&& (currentMessage.getMessageFlags() & 0x1000) > 0) {
			// available embedded references
			editorKit.scanEmbeddedReferences();
			if (editorKit.hasEmbeddedContent) {
				// have file attachment data?
				ArrayList availAttachments = new ArrayList();
				if (currentMessage.getFileAttachments() == null)
					messageActions.ensureAttachmentsLocal(currentMessage, account);

				MessageAttachment[] files = currentMessage
						.getFileAttachments();
				if (files != null) {
					for (MessageAttachment msgFile : files) {
						if (editorKit.embeddedReferences.contains(msgFile.getContentId())) {
							availAttachments.add(msgFile);
						}
					}

					// show embedded attachments
					attachmentPanel.setAttachments( 0, currentMessage
							.getFolderUserCode(), (MessageAttachment[]) availAttachments
							.toArray(new MessageAttachment[availAttachments
									.size()]), true);
				}
			}

		} else if (!isReply) {
			MessageAttachment[] messageFiles = currentMessage.getFileAttachments();

			// remove available embedded references
			if (!bodyEditor.isEditable() && !embeddedImagesShown
					&& bodyEditor.getEditorKit() == editorKit
					&& (currentMessage.getMessageFlags() & 0x1000) > 0) {

				editorKit.scanEmbeddedReferences();
				if (messageFiles != null && editorKit.hasEmbeddedContent) {
					ArrayList nonCidAttachments = new ArrayList();
					for (MessageAttachment file : messageFiles) {
						if (editorKit.embeddedReferences.contains(file
								.getContentId()) == false)
							nonCidAttachments.add(file);
					}

					messageFiles = (MessageAttachment[]) nonCidAttachments
							.toArray(new MessageAttachment[nonCidAttachments
									.size()]);
				}
			}

			if (messageFiles != null
					&& (refresh || currentMessage.getDBCode() == 0 || !bodyEditor
							.isEditable())) {
				attachmentPanel.setAttachments(currentMessage
						.getDBCode(), currentMessage.getFolderUserCode(),
						messageFiles, true);
			} else {
				if (currentMessage.getDBCode() != 0) {
					if ((currentMessage.getMessageFlags() & 0x1000) > 0) {
						if (refresh) {
							// get attachment list
							messageActions.ensureAttachmentsLocal(currentMessage,
									account);

							// show the attachments
							attachmentPanel.setAttachments(currentMessage
											.getDBCode(),
									currentMessage.getFolderUserCode(),
									messageFiles, true);
						} else {
							pendingAttachmentTask = attachmentPanel
									.loadAttachments(currentMessage
											.getDBCode(),
											currentMessage
													.getFolderUserCode(), 0, false);
						}
					} else {
						attachmentPanel.loadAttachments( 0, 0, 0, false);
					}
				}
			}

		} else if (referencedMessage != null
				&& (referencedMessage.getMessageFlags() 
						& 0x1000) > 0) {

			// referenced message has attachments?
			if (referencedMessage.getFileAttachments() != null) {
				attachmentPanel.setAttachments(referencedMessage
						.getDBCode(), currentMessage.getFolderUserCode(),
						referencedMessage
								.getFileAttachments(), true);
			} else {
				attachmentPanel.loadAttachments(referencedMessage
						.getDBCode(), currentMessage.getFolderUserCode(), 0,
						false);
			}
		}
	}

	private boolean hasNonHtmlContent() {
		if (!isCopyEdit && !isResendEdit) {
			if ((userSettings.messageOptions & 3) == 1) {
				return true;
			}
			if ((userSettings.messageOptions & 4) > 0 && isReply && currentMessage.getMimeString() != null
					&& !currentMessage.getMimeString().startsWith("text/html")) {
				return true;
			}
		} else if (currentMessage.getMimeString() != null
				&& !currentMessage.getMimeString().startsWith("text/html")) {
			return true;
		}
		return false;
	}

	void showMessageDetails(final MessageContent account) {
		// hide the blocked images panel
		blockedImagesPanel.setVisible(false);

		// initialize panels
		//
		priorityPanel.setVisible(currentMessage.getPriority() == 2);
		if (!isReply && !isForward)
			updateReadReceiptDisplay(currentMessage.statusFlags);

		// categories...
		//
		categoryPanel.setVisible(currentMessage.categoryName != null
				&& currentMessage.categoryName.length() > 0);
		categoryLabelButton.setText(currentMessage.categoryName);
		categoryLabelButton.setIcon(CategoryData.getIcon(CategoryData
				.getCategoriesFromString(appContext.getUserPreferenceData()
						.getCategoryData(CategoryData.ViewType.INBOX),
						currentMessage.categoryName, false), 60));

		// follow-up display
		//
		if (!isDraftCopy
				&& (currentMessage.getFollowUpFlags() > 0 || currentMessage.scheduledDate != null))
			updateFollowUpDisplay(currentMessage);

		// show contents with appropriate representation
		//
		editorKit.reset();
		editorKit.attachments = referencedMessage != null ? referencedMessage
				.getFileAttachments() : currentMessage.getFileAttachments();

		priority = (byte) currentMessage.getPriority();

		int showType = 0;
		boolean showAllHeaders = false;
		if (bodyEditor.isEditable()) {
			if (hasNonHtmlContent())
				showType = 1;

		} else if (htmlViewButton != null) {
			showType = htmlViewButton.isSelected() ? 0 : 1;
		}

		if (allHeadersButton != null)
			showAllHeaders = allHeadersButton.isSelected();

		// refresh from server
		//
		if ((currentMessage.statusFlags & 8) > 0) {
			UVCLogger.log(UVCLogger.WARNING,
					"BITFLAGS2_EMAILBODYNOTFETCHED set on EDT for: "
							+ currentMessage.getDBCode());

		} else if (currentMessage.getDBCode() != 0) {
			messageActions.updateMessageFlags(currentMessage, showType,	showAllHeaders);
		}

		if (bodyEditor.getCaret() instanceof DefaultCaret)
			((DefaultCaret) bodyEditor.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		// initialize text for renderer
		//
		bodyEditor.setChangeTracking(false);
		applyBodyFont(showType);
		renderer.showMessage(account, currentMessage, showType,
				showAllHeaders, isReply, isForward);

		bodyEditor.setMargins(10, 10);

		if (bodyEditor.isEditable() && bodyEditor.getCaret() instanceof DefaultCaret)
			((DefaultCaret) bodyEditor.getCaret()).setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);

		applyBodyFont(showType);

		// set caret position
		//
		int caretPos = bodyEditor.getBodyStart();
		bodyEditor.setCaretPosition(caretPos);

		// have referenced text to insert?
		//
		if (referencedMessage != null) {
			messageActions.updateMessageFlags(referencedMessage, showType,
					showAllHeaders);
			bodyEditor.pasteText(referencedMessage.getMessageString(0));
			bodyEditor.setCaretPosition(caretPos);
		}

		bodyEditor.setModified(false);
	}

	/**
	 * Apply the user's compose font to editable rich text bodies.
	 */
	private void applyBodyFont(int showType) {
		if (bodyEditor.isEditable() && showType != 1) {
			Font defaultFont = UserPreferences.parseFont(userSettings.messageFontSpec);
			if (defaultFont != null)
				bodyEditor.setBodyFont(defaultFont, UserPreferences.parseFont(userSettings.messageFontSpec));
		}
	}

	/**
	 * Apply the account's default signature to a new message.
	 *
	 * @param account    the selected account.
	 * @param forceApply true when called for a freshly loaded message.
	 */
	private boolean applyDefaultSignature(final MessageContent account, boolean forceApply) {
		// already called?
		if (forceApply == false && autoSignatureApplied == false)
			return false;

		autoSignatureApplied = true;

		// determine correct signature
		int sigCode = account.signatureId;
		if (isReply)
			sigCode = account.replySignatureId;
		else if (isForward)
			sigCode = account.forwardSignatureId;
		if (sigCode == 0 && forceApply) {
			if (account.signatureId != 0) {
				for (MessageSignature sig : messageActions.getFolderItems()) {
					if (sig.id == account.signatureId) {
						if ((sig.sequence & 4) == 0)
							sigCode = account.signatureId;
						break;
					}
				}
			}
			
			if (sigCode == 0)
				return false;
		}

		// apply signature
		boolean sigFound = false;
		MessageSignature[] sigs = messageActions.getFolderItems();

		for (MessageSignature sig : sigs) {
			if (sig.id != sigCode)
				continue;

			if ((isReply == false || (sig.sequence & 1) <= 0)
					&& (isForward == false || (sig.sequence & 2) <= 0)) {
				applySignature(sig);
				sigFound = true;
			}
			break;
		}

		// remove the current signature
		if (!sigFound && !forceApply) {
			applySignature((MessageSignature) null);
		}

		return sigFound;
	}

	/**
	 * Invoked when a field in the message details panel is changed.
	 *
	 * @param field the field that changed
	 * @param value the new value of the field.
	 */
	void onFieldChanged(int field, String value) {
		// categories
		//
		if (field == 150) {
			categoryPanel.setVisible(value != null && value.length() > 0);
			categoryLabelButton.setText(value);
			categoryLabelButton.setIcon(CategoryData.getIcon(CategoryData
					.getCategoriesFromString(appContext.getUserPreferenceData()
							.getCategoryData(CategoryData.ViewType.INBOX), value, false), 60));
		}

		// handle priority panel
		//
		if (field == 152)
			priorityPanel.setVisible(value != null && "2".equals(value));
	}

	/**
	 * Update follow-up display for a message, or for the local follow-up data when null.
	 *
	 * @param message the message whose follow-up data to show.
	 */
	void updateFollowUpDisplay(MessageData message) {
		if (message == null) {
			sendLaterButton.setVisible(false);
			infoPanel.setVisible(this.followUpInfo.getFlag() > 0);

			infoLabel.setText("<html>"
					+ MessageData.formatFollowUp(this.followUpInfo
							.getFlag(), this.followUpInfo.getDate(),
							this.followUpInfo.getNote()) + "</html>");

		} else {
			infoPanel.setVisible(message.getFollowUpFlags() > 0
					|| message.scheduledDate != null);
			sendLaterButton.setVisible(message.scheduledDate != null);

			// compose string
			String infoText = "";
			if (message.getFollowUpFlags() > 0)
				infoText = message.getFollowUpText();

			if (message.scheduledDate != null) {
				infoText = infoText + "" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendLaterAt") + ""
						+ LocaleUtils.getDateFormat().format(message.scheduledDate) + "";
			}

			infoLabel.setText("<html>" + infoText + "</html>");
		}
	}

	/**
	 * Update the linked contacts display.
	 */
	void setContacts(MessageData message, ContactInfoData[] links) {
		((AddressBookPanel) linkedContactsList).setContacts(links, appContext.getAddressBookModule());

		if (message != null) {
			currentMessage.header = message.header;
			messageActions.loadAddresses(currentMessage, (AddressBookPanel) linkedContactsList,
					linkedContactsPanel, links != null && links.length > 0);

		} else {
			linkedContactsPanel.setVisible(links != null && links.length > 0);
		}
	}

	/**
	 * Update display to status of read receipt.
	 *
	 * @param mbStatus bit-stored status information about the message
	 */
	void updateReadReceiptDisplay(int mbStatus) {
		if ((mbStatus & 2) > 0) {
			readReceiptPanel.setVisible(true);

			// incoming message asking for approval?
			if (!isComposing() && currentMessage.getMessageType() == 0) {
				approveButton.setVisible((mbStatus & 0x600) == 0);
				declineButton.setVisible((mbStatus & 0x600) == 0);

				if ((mbStatus & 0x200) > 0)
					readReceiptLabel.setText(LocaleUtils.getString(
									"Resources/Messenger/LocaleInfo",	"ReadReceiptApproved"));
				else if ((mbStatus & 0x400) > 0)
					readReceiptLabel.setText(LocaleUtils.getString(
									"Resources/Messenger/LocaleInfo",	"ReadReceiptDeclined"));
				else
					readReceiptLabel.setText("<html>"
									+ LocaleUtils.getString(
											"Resources/Messenger/LocaleInfo",
											"ReadReceiptMessage") + "</html>");

			} else {
				approveButton.setVisible(false);
				declineButton.setVisible(false);
				readReceiptLabel.setText(LocaleUtils.getString(
								"Resources/Messenger/LocaleInfo",
								"RequestReadReceipt"));
			}
		} else {
			readReceiptPanel.setVisible(false);
		}
	}

	/**
	 * Build the menus and edit toolbar of the compose window.
	 */
	private void buildFollowUpMenuItems() {
		// -- setup menus
		//
		MenuAction fileMenu = new MenuAction("Resources/MainPackage/LocaleInfo", "File", "FileMenuAction", true);
		toolsMenu = new MenuAction("Resources/LocaleInfo",	"Tools", "ToolsMenuAction", true);

		// send and save
		//
		sendMenuItem = new ActionMenuItem( ActionFactory.create(
								"Resources/Messenger/LocaleInfo", 
								"Send", "Send", "SendAction", this,	true, false, false));
		fileMenu.add(sendMenuItem);

		sendLaterMenuItem = new ActionMenuItem(
				ActionFactory.create("Resources/Messenger/LocaleInfo",
						"Send_Later", "SendLaterAction", this));
		fileMenu.add(sendLaterMenuItem);

		fileMenu.add(new MenuSeparator());
		fileMenu.add(new ActionMenuItem(ActionFactory.create(
				"Resources/Messenger/LocaleInfo", "Save_as_Draft",
				"Save_as_Draft", "SaveAction", this, true, false, false)));
		fileMenu.add(new ActionMenuItem( ActionFactory.create(
				"Resources/Messenger/LocaleInfo", "Save_as_Template",
				"SaveAsTemplateAction", this)));
		fileMenu.add(new MenuSeparator());

		// Normal, Rich Text
		//
		ItemListener formatListener = this::onFormatChanged;

		ButtonGroup textTypeGroup = new ButtonGroup();
		plainTextRadio = new RadioMenuItem(
				ActionFactory.createText("Resources/Messenger/LocaleInfo",
						"Normal_Text", null, null));

		richTextRadio = new RadioMenuItem(
				ActionFactory.createText("Resources/Messenger/LocaleInfo",
						"Rich_Text", null, null));
		richTextRadio.setSelected(true);

		// add to group
		textTypeGroup.add(plainTextRadio);
		textTypeGroup.add(richTextRadio);

		// add listener
		plainTextRadio.addItemListener(formatListener);
		richTextRadio.addItemListener(formatListener);

		fileMenu.add(plainTextRadio);
		fileMenu.add(richTextRadio);
		fileMenu.add(new MenuSeparator());

		// toggles for read receipt and encryption
		//
		readReceiptToggle = new CheckMenuItem(
				ActionFactory.create("Resources/Messenger/LocaleInfo",
						"RequestReadReceipt", "StatusAction", this));
		fileMenu.add(readReceiptToggle);

		encryptToggle = new CheckMenuItem(ActionFactory.create(
				"Resources/Messenger/LocaleInfo", "Encrypted_Message",
				"EncryptToggleButtonAction", this));
		fileMenu.add(new MenuSeparator());

		// print setup
		//
		fileMenu.add(new ActionMenuItem( ActionFactory.create(
				"Resources/MainPackage/LocaleInfo", "Print_Preview...",
				"PrintPreviewAction", this)));
		fileMenu.add(new ActionMenuItem( ActionFactory.create(
				"Resources/MainPackage/LocaleInfo", "Print...", "Print...",
				"PrintAction", this, true, false, false)));
		fileMenu.add(new MenuSeparator());
		fileMenu.add(new ActionMenuItem( ActionFactory.create(
				"Resources/MainPackage/LocaleInfo", "Close",
				"CloseAction", this)));

		//
		// menus
		//
		ArrayList menuItems = new ArrayList();

		menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR, -1, fileMenu));

		// edit menu
		menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR, -1, bodyEditor.getEditMenu()));

		// view
		//
		JMenu viewMenu = bodyEditor.createViewMenu( true, true, !SystemUtils.isMacOS(), true);
		viewMenu.add(new MenuSeparator());

		MenuAction encodingMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Encoding", null, false);
		viewMenu.add(encodingMenu);

		ButtonGroup encodingGroup = new ButtonGroup();
		RadioMenuItem encodeItem = new RadioMenuItem(ActionFactory
				.create(null,
						BundleLoader.getStringArray(
								"MessageEncodingText")[0],
						"EncodingAction0", this));

		encodingGroup.add(encodeItem);
		encodeItem.setSelected(true);
		encodingMenu.add(encodeItem);

		RadioMenuItem encodeItem2 = new RadioMenuItem(ActionFactory.create(null,
				BundleLoader.getStringArray("MessageEncodingText")[1],
				"EncodingAction1", this));

		encodingGroup.add(encodeItem2);
		encodingMenu.add(encodeItem2);

		// handle signatures menu
		//
		signatureMenu = rebuildSignatureMenu(signatureMenu);
		viewMenu.add(signatureMenu);

		viewMenu.add(new MenuSeparator());

		// view HTML source code
		//
		viewMenu.add(new ActionMenuItem( ActionFactory.create(
				"Resources/Messenger/LocaleInfo",
				"EditHTMLSource", "ViewDetailsAction", this), true));

		menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR,	-1, viewMenu));

		// handle editing tool bar
		//
		if (PopupMenuUtils.isLargeDisplay())
			editToolbar.setBorder(BorderFactory.createEmptyBorder(6,10,6,10));
		else
			editToolbar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		
		editToolbar.setFloatable(false);

		for (JComponent comp : (List<JComponent>) (List) bodyEditor.getExtraToolbarComponents(true, true)) {
			editToolbar.add(comp);
		}

		// popup menus
		//
		JPopupMenu bodyMenu = bodyEditor.getPopupMenu();
		horizontalLineItem = new ActionMenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
														"Horizontal_Line","HorizontalLineAction", bodyEditor));
		bodyMenu.add(horizontalLineItem);
		bodyMenu.add(new MenuSeparator());
		popupSignatureMenu = rebuildSignatureMenu(popupSignatureMenu);
		bodyMenu.add(popupSignatureMenu);

		// attachments menu
		//
		if (attachmentPanel != null)
			menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR, -1, attachmentPanel.getMenu()));

		// tools menu
		//
		menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR, -1, toolsMenu));

		// window menu
		//
		if (windowMenu != null)
			menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR, -1, windowMenu.getWindowMenu()));

		// help menu
		//
		if (parentFrame != null && !appContext.isSandboxRestricted())
			menuItems.add(new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.MENUBAR, -1, appContext.getMenuBuilder().getHelpMenu()));

		// set menus
		//
		parentInterface.setMenuItems( (ModuleActionComponentData[]) menuItems.toArray( new ModuleActionComponentData[menuItems.size()] ));

		encryptToggleButton.setActionCommand("EncryptToggleButtonAction");
		encryptToggleButton.addActionListener(this);

		// Tools menu

		spellCheckMenuItem = new ActionMenuItem(
				ActionFactory.createText("Resources/LocaleInfo",
						"Spell_Check", "Spell_Check", "SpellCheckAction",
						this), true);

		followUpMenuItem = new ActionMenuItem(
				ActionFactory.createText("Resources/LocaleInfo",
						"Follow_Up", "Follow_Up...", "FollowUpAction", this),
				true);

		categoriesMenuItem = new ActionMenuItem(
				ActionFactory.createText(
						"Resources/MainPackage/LocaleInfo", "Categories",
						"Categories...", "CategoryAction", this), true);

		mailMergeMenuItem = new ActionMenuItem(
				ActionFactory.createText("Resources/LocaleInfo",
						"Mail_Merge_Fields", "Mail_Merge_Fields",
						"MailMergeAction", this), true);

		// add to tools menu
		//
		toolsMenu.add(spellCheckMenuItem);
		toolsMenu.add(followUpMenuItem);
		toolsMenu.add(categoriesMenuItem);
		toolsMenu.add(mailMergeMenuItem);
	}

	/**
	 * Component creation code.
	 */
	private void buildComponents() {
		GridBagConstraints gridBagConstraints;

		mainPanel = new JPanel();
		northPanel = new JPanel();
		cardPanel = new TransparentPanel();
		headerFormPanel = new TransparentPanel();
		subjectLabel = new LocalizedLabel();
		subjectFieldEdit = new SpellTextField();
		encryptToggleButton = new ToolbarToggleButton();
		toButton = new WidePreferredSizeComponent(this);
		toFieldScroll = new ChipDropTarget(false,true,appContext);
		fromLabel = new LocalizedLabel();
		fromCombo = new StyledComboBox();
		ccBccPanel = new CollapsiblePanel(true,true);
		ccBccRowPanel = new JPanel();
		ccButton = new WidePreferredSizeComponent(this);
		ccFieldScroll = new ChipDropTarget(false,true,appContext);
		bccButton = new WidePreferredSizeComponent(this);
		bccFieldScroll = new ChipDropTarget(false,true,appContext);
		showCcBccButton = new LinkButton(ButtonStyle.PLAIN, 16);
		quickActionLabel = new LocalizedLabel();
		quickActionCombo = new StyledComboBox();
		viewHeaderPanel = new TransparentPanel();
		subjectFieldView = new TitleTextField();
		avatarLabel = new JLabel();
		senderScroll = new ChipDropTarget(true,false,appContext);
		toLabel = new LocalizedLabel(LabelStyle.SECONDARY);
		toFieldScrollCard2 = new ChipDropTarget(true,false,appContext);
		ccLabel = new LocalizedLabel(LabelStyle.SECONDARY);
		ccFieldScrollCard2 = new ChipDropTarget(true,false,appContext);
		bccLabel = new LocalizedLabel(LabelStyle.SECONDARY);
		bccFieldScrollCard2 = new ChipDropTarget(true,false,appContext);
		senderLabel = new LocalizedLabel(LabelStyle.SECONDARY);
		accountLabelCard2 = new LocalizedLabel(LabelStyle.SECONDARY);
		accountComboCard2 = new StyledComboBox();
		sentLabel = new LocalizedLabel(LabelStyle.SECONDARY);
		sentDateLabel = new LocalizedLabel();
		infoHostPanel = new TransparentPanel();
		categoryPanel = new TransparentPanel();
		categoryLabelButton = new LinkButton();
		linkedContactsPanel = new TransparentPanel();
		linkedContactsButton = new LinkButton();
		linkedContactsList = new AddressBookPanel(false);
		infoPanel = new ButtonStripWrapper(true, 0);
		infoLabel = new JLabel();
		sendLaterButton = new LinkButton(ButtonStyle.PLAIN, 32);
		priorityPanel = new ButtonStripWrapper(true, 0);
		priorityLabel = new LocalizedLabel();
		readReceiptPanel = new ButtonStripWrapper(true, 0);
		readReceiptLabel = new LocalizedLabel();
		approveButtons = new TransparentPanel(false);
		approveButton = new ActionButton();
		declineButton = new ActionButton();
		blockedImagesPanel = new ButtonStripWrapper(true, 0);
		blockedImagesWarningLabel = new LocalizedLabel();
		blockedImagesActions = new TransparentPanel();
		blockImagesButton = new LinkButton(ButtonStyle.PLAIN, 32);
		showAllButton = new LinkButton(ButtonStyle.PLAIN, 32);
		linksPanel = new ButtonStripWrapper(true, 0);
		linksButton = new LinkButton(ButtonStyle.PLAIN, 32);
		attachmentsBar = new JPanel();
		attachmentsLabel = new LocalizedLabel(LabelStyle.BOLD);
		showEmbeddedButton = new LinkButton(ButtonStyle.PLAIN, 32);
		bodyPanel = new JPanel();
		editToolbar = new FlatToolBar(2);
		bodyScroll = new BackgroundScrollPane();
		bottomBar = new GradientPanel(Color.white, UIManager.getColor("control"),0, 20, false, true);

		setMinimumSize(new Dimension(50, 50));
		setLayout(new BorderLayout());

		mainPanel.setLayout(new BorderLayout());

		northPanel.setBorder(BorderFactory.createEmptyBorder(5, 1,
				5, 1));
		northPanel.setLayout(new BoxLayout(northPanel,
				BoxLayout.Y_AXIS));

		cardPanel.setLayout(new CardLayout());

		headerFormPanel.setBorder(BorderFactory.createEmptyBorder(
				10, 0, 0, 0));
		headerFormPanel.setLayout(new GridBagLayout());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(8, 8, 0, 0);
		headerFormPanel.add(subjectLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(8, 8, 0, 8);
		headerFormPanel.add(subjectFieldEdit, gridBagConstraints);

		encryptToggleButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/OpenLock16.png")));
		encryptToggleButton.setFocusable(false);
		encryptToggleButton.setMargin(new Insets(1, 1, 1, 1));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(3, 0, 0, 5);
		headerFormPanel.add(encryptToggleButton, gridBagConstraints);

		toButton.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 8, 0, 0);
		headerFormPanel.add(toButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		headerFormPanel.add(toFieldScroll, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		headerFormPanel.add(fromLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		headerFormPanel.add(fromCombo, gridBagConstraints);

		ccBccPanel.setLayout(new BorderLayout());

		ccBccRowPanel.setLayout(new GridBagLayout());

		ccButton.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 0, 0);
		ccBccRowPanel.add(ccButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(8, 8, 0, 8);
		ccBccRowPanel.add(ccFieldScroll, gridBagConstraints);

		bccButton.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 0, 0);
		ccBccRowPanel.add(bccButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(8, 8, 0, 8);
		ccBccRowPanel.add(bccFieldScroll, gridBagConstraints);

		ccBccPanel.add(ccBccRowPanel, BorderLayout.NORTH);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		headerFormPanel.add(ccBccPanel, gridBagConstraints);

		showCcBccButton.setForeground(Color.blue);
		showCcBccButton.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(8, 8, 0, 0);
		headerFormPanel.add(showCcBccButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(8, 8, 0, 0);
		headerFormPanel.add(quickActionLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 0, 8);
		headerFormPanel.add(quickActionCombo, gridBagConstraints);

		cardPanel.add(headerFormPanel, "card1");

		viewHeaderPanel.setLayout(new GridBagLayout());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 6, 0, 6);
		viewHeaderPanel.add(subjectFieldView, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(5, 9, 0, 0);
		viewHeaderPanel.add(avatarLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(7, 5, 0, 5);
		viewHeaderPanel.add(senderScroll, gridBagConstraints);

		toLabel.setForeground(Color.gray);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(2, 9, 0, 0);
		viewHeaderPanel.add(toLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 5, 0, 5);
		viewHeaderPanel.add(toFieldScrollCard2, gridBagConstraints);

		ccLabel.setForeground(Color.gray);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(2, 9, 0, 0);
		viewHeaderPanel.add(ccLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 5, 0, 5);
		viewHeaderPanel.add(ccFieldScrollCard2, gridBagConstraints);

		bccLabel.setForeground(Color.gray);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(2, 9, 0, 0);
		viewHeaderPanel.add(bccLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 5, 0, 5);
		viewHeaderPanel.add(bccFieldScrollCard2, gridBagConstraints);

		senderLabel.setForeground(Color.gray);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(5, 9, 0, 0);
		viewHeaderPanel.add(senderLabel, gridBagConstraints);

		accountLabelCard2.setForeground(Color.gray);
		accountLabelCard2.setLabelFor(accountComboCard2);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(2, 5, 0, 0);
		viewHeaderPanel.add(accountLabelCard2, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(3, 8, 0, 8);
		viewHeaderPanel.add(accountComboCard2, gridBagConstraints);

		sentLabel.setForeground(Color.gray);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		viewHeaderPanel.add(sentLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(5, 8, 0, 8);
		viewHeaderPanel.add(sentDateLabel, gridBagConstraints);

		cardPanel.add(viewHeaderPanel, "card2");

		northPanel.add(cardPanel);

		infoHostPanel.setBorder(BorderFactory
				.createEmptyBorder(8, 8, 0, 8));
		infoHostPanel
				.setLayout(new BoxLayout(
						infoHostPanel,
						BoxLayout.Y_AXIS));

		categoryPanel.setBorder(BorderFactory
				.createEmptyBorder(3, 0, 3, 0));
		categoryPanel.setLayout(new BorderLayout(10, 0));

		categoryLabelButton.setForeground(Color.blue);
		categoryLabelButton
				.setHorizontalAlignment(SwingConstants.LEADING);
		categoryPanel.add(categoryLabelButton, BorderLayout.CENTER);

		infoHostPanel.add(categoryPanel);

		linkedContactsPanel.setBorder(BorderFactory
				.createEmptyBorder(3, 1, 3, 0));
		linkedContactsPanel.setLayout(new BorderLayout(10, 0));

		linkedContactsButton.setForeground(Color.gray);
		linkedContactsPanel.add(linkedContactsButton,
				BorderLayout.BEFORE_LINE_BEGINS);

		linkedContactsList
				.setMaximumSize(new Dimension(10000, 50));
		linkedContactsPanel.add(linkedContactsList,
				BorderLayout.CENTER);

		infoHostPanel.add(linkedContactsPanel);

		infoPanel.setLayout(new FlowLayout(
				FlowLayout.LEADING));

		infoPanel.add(infoLabel);

		sendLaterButton.setForeground(Color.blue);
		infoPanel.add(sendLaterButton);

		infoHostPanel.add(infoPanel);

		priorityPanel.setLayout(new FlowLayout(
				FlowLayout.LEADING));

		priorityPanel.add(priorityLabel);

		infoHostPanel.add(priorityPanel);

		readReceiptPanel.setLayout(new BorderLayout());

		readReceiptLabel.setBorder(BorderFactory
				.createEmptyBorder(5, 5, 5, 0));
		readReceiptPanel.add(readReceiptLabel, BorderLayout.CENTER);

		approveButtons.add(approveButton);
		approveButtons.add(declineButton);
		readReceiptPanel.add(approveButtons, BorderLayout.EAST);

		infoHostPanel.add(readReceiptPanel);

		blockedImagesPanel.setLayout(new BorderLayout(5, 0));

		blockedImagesWarningLabel
				.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Warn16.png")));
		blockedImagesWarningLabel.setBorder(BorderFactory
				.createEmptyBorder(4, 6, 0, 4));
		blockedImagesWarningLabel.setIconTextGap(6);
		blockedImagesPanel.add(blockedImagesWarningLabel, BorderLayout.NORTH);

		blockedImagesActions.setBorder(BorderFactory
				.createEmptyBorder(2, 27, 4, 4));
		blockedImagesActions.setLayout(new BoxLayout(
				blockedImagesActions, BoxLayout.LINE_AXIS));

		blockImagesButton.setForeground(new Color(0, 0, 255));
		blockImagesButton
				.setHorizontalAlignment(SwingConstants.LEADING);
		blockedImagesActions.add(blockImagesButton);

		showAllButton.setForeground(new Color(0, 0, 255));
		blockedImagesActions.add(showAllButton);

		blockedImagesPanel.add(blockedImagesActions, BorderLayout.CENTER);

		infoHostPanel.add(blockedImagesPanel);

		linksPanel.setLayout(new FlowLayout(
				FlowLayout.LEADING));

		linksButton.setForeground(Color.blue);
		linksPanel.add(linksButton);

		infoHostPanel.add(linksPanel);

		northPanel.add(infoHostPanel);

		attachmentsBar.setLayout(new BorderLayout(10, 0));

		attachmentsBar.add(attachmentsLabel, BorderLayout.BEFORE_LINE_BEGINS);

		showEmbeddedButton.setForeground(new Color(0, 0, 255));
		showEmbeddedButton
				.setHorizontalAlignment(SwingConstants.LEADING);
		attachmentsBar.add(showEmbeddedButton, BorderLayout.AFTER_LINE_ENDS);

		northPanel.add(attachmentsBar);

		mainPanel.add(northPanel, BorderLayout.NORTH);

		bodyPanel.setLayout(new BorderLayout());

		editToolbar.setRollover(true);
		editToolbar.setFocusCycleRoot(true);
		bodyPanel.add(editToolbar, BorderLayout.NORTH);

		bodyScroll
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		bodyScroll.setPreferredSize(new Dimension(800,300));
		bodyPanel.add(bodyScroll, BorderLayout.CENTER);

		mainPanel.add(bodyPanel, BorderLayout.CENTER);

		bottomBar.setLayout(new FlowLayout(
				FlowLayout.RIGHT));

		mainPanel.add(bottomBar, BorderLayout.SOUTH);

		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Handle this method when panel/window becomes visible.
	 */
	@Override
	public void componentShown() {
		// skip the first show while the window starts iconified
		if (lastComponentShown == 0 && parentFrame != null && parentFrame.getState() == Frame.ICONIFIED)
			return;

		if (lastComponentShown == 0 || (System.currentTimeMillis() - lastComponentShown) < 1000L) {
			if (toRecipientField.getRecipientCount() > 0) {
				bodyEditor.requestFocusInWindow();
			} else {
				toRecipientField.getTextPane().requestFocusInWindow();
			}
		}

		// first time initialization
		//
		if (lastComponentShown == 0) {
			if (toButton != null) {
				toButton.setMnemonic(LocaleUtils.getMnemonic("ToSelectAction", ".MNEMONIC"));
				ccButton.setMnemonic(LocaleUtils.getMnemonic("CcSelectAction", ".MNEMONIC"));
				bccButton.setMnemonic(LocaleUtils.getMnemonic("BccSelectAction", ".MNEMONIC"));
			}

			// mark message as seen if appropriate
			//
			if (panelMode == MessageDetailPanel.MODE_VIEW
					&& currentMessage != null && currentMessage.isUnread()	&& currentMessage.getDBCode() != 0) {
				messageActions.setMessageFlags(new MessageData[] { currentMessage }, false, true, 128, false, false);
			}

			updateAttachmentBar();
			lastComponentShown = System.currentTimeMillis();
		}
	}

	final void updateAttachmentBar() {
		if (isComposing()) {
			attachmentsBar.setVisible(attachmentPanel.getAttachmentCount() > 0);
			return;
		}

		// embedded attachments
		//
		showEmbeddedButton.setVisible(editorKit.hasEmbeddedContent && !embeddedImagesShown);

		// handle attachment bar visibility
		//
		if (attachmentPanel.getAttachmentCount() == 0 && !editorKit.hasEmbeddedContent) {
			attachmentsBar.setVisible(false);

		} else {
			attachmentsLabel.setVisible(attachmentPanel.getAttachmentCount() > 0);
			attachmentPanel.setVisible(attachmentPanel.getAttachmentCount() > 0);
			attachmentsBar.setVisible(true);
		}
	}

	/**
	 * Print the message body together with the given contacts, then close.
	 */
	public void printMessage(ContactInfoData[] contacts) {
		PluggablePanelInterface[] panel = new PluggablePanelInterface[1];
		panel[0] = new ContactPrintPanel(appContext,
				userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getProperties(), bodyEditor, contacts, true);
		appContext.showPrintDialog(DialogUtils.getFrameForComponent( this),	panel, false, null);

		closeWindow(false);
	}

	/**
	 * Show print dialog.
	 *
	 * @param preview true to show print preview.
	 */
	private void showPrintPreview(boolean preview) {
		MessageData printMessage = currentMessage;

		// for composer, build message
		//
		if (isComposing()) {
			printMessage = buildOutgoingMessage( false, false, false, null);
			
		} else if (currentMessage == null) {
			return;
		}

		PluggablePanelInterface[] panel = new PluggablePanelInterface[1];
		panel[0] = new MessagePrintPanel(appContext, userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getProperties(),
				bodyEditor.createPrintable(new MessageEditorKit(), isComposing() ? getBodyText() : renderer.getOriginalText(), true),
				printMessage, true);
		appContext.showPrintDialog(
						DialogUtils.getFrameForComponent( this), panel,
						preview, null);
	}

	/**
	 * Toggle visibility of the CC and BCC fields.
	 */
	private void toggleCcBcc() {
		if (((CollapsiblePanel) ccBccPanel).isExpanded()) {
			showCcBccButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", ""));
		} else {
			showCcBccButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", ""));
		}

		((CollapsiblePanel) ccBccPanel).setExpanded(!((CollapsiblePanel) ccBccPanel).isExpanded());
	}

	/**
	 * Handle actions from buttons and menus.
	 *
	 * @param event the action event to handle.
	 */
	@Override
	public void actionPerformed(final ActionEvent event) {
		String command = event.getActionCommand();

		// toggle the Cc and Bcc field
		//
		if (command == "ShowHideCcBccAction") {
			toggleCcBcc();

			userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE)
					.setInt(null, "MessageShowCC", ((CollapsiblePanel) ccBccPanel).isExpanded() ? 1 : 0);
			return;
		}

		// check spelling
		//
		if (command == "SpellCheckAction") {
			if (spellChecker == null)
				spellChecker = appContext.getSpellCheck().getSpellCheckInstance(true);
			subjectField.select(0, 0);
			spellChecker.check(new JTextComponent[] { subjectField, bodyEditor });
			return;
		}

		// perform panel specific operations
		//
		if (command == "DeleteAction") {
			deleteMessage(event);
			return;
		}
		if (command == "ReplyAction") {
			reply(command);
			return;
		}
		if (command == "ReplyAllAction") {
			reply(command);
			return;
		}
		if (command == "ReplyTemplateAction") {
			reply(command);
			return;
		}
		if (command == "ForwardAction") {
			forward(command);
			return;
		}
		if (command == "ForwardAsAttachmentAction") {
			forward(command);
			return;
		}
		if (command == "ResendAction") {
			resend();
			return;
		}
		if (command == "ReplyAndDeleteAction") {
			replyAndDelete(event);
			return;
		}

		// copy or move message
		//
		if (command == "MoveAction"	|| command == "CopyAction") {
			messageActions.openMessageDialog(new MessageData[]{ currentMessage }, 
					messageActions.findFolderForMessage(currentMessage),
					DialogUtils.getFrameForComponent( this),
					appContext.getDesktopExtensions().getGlassPaneParent(this), command == "CopyAction");
			return;
		}

		// view source code
		//
		if (command == "ViewDetailsAction") {
			String msgDetails = "";
			if (isComposing()) {
				msgDetails = getBodyText();
			} else if (!messageActions.requiresFullView(currentMessage)) {
				msgDetails = currentMessage.getMessageString(0);
			}
			messageActions.showInputDialog(
							DialogUtils.getFrameForComponent( this),
							currentMessage.getSubject(), msgDetails, isComposing(), this);
			return;
		}

		// close editor
		//
		if (command == "CloseAction") {
			closeWindow(true);
			return;
		}

		// handle approve and reject
		//
		if (command == "ApproveButtonAction"	|| command == "DeclineButtonAction") {
			messageActions.respondToReceiptRequest( currentMessage, command == "ApproveButtonAction");
			return;
		}

		if (command == "EncryptToggleButtonAction") {
			toggleEncryption(event);

		} else if (command == "StatusAction") {
			updateReadReceiptDisplay(readReceiptToggle.isSelected()? 2 : 0);

		} else if (command == "SendAction") {
			sendMessage(true, false,
					globalPool.isWorkingOffline(), null, false, false);

		} else if (command == "SendLaterAction") {
			// return if message is already locally queued
			if ((currentMessage.linkedCode & 0x20) > 0)
				return;

			// open send later dialog
			final SendLaterDialog dlg = new SendLaterDialog( DialogUtils.getFrameForComponent( this),	false,	isDraftCopy ? null
							: currentMessage.scheduledDate, !globalPool.isWorkingOffline());

			dlg.showDialog(appContext.getDesktopExtensions().getGlassPaneParent(this), () -> {
						if (dlg.isConfirmed()) {
							if (isComposing()) {
								// send the message
								//
								sendMessage(true, false, true,
												dlg.sendDate, false, false);
							} else {
								// update message
								//
								currentMessage.scheduledDate = dlg.sendDate;
								MessageResultSet.updateDelayedSendDate(globalPool, currentMessage);
								messageActions.refreshMessage(currentMessage);
								updateFollowUpDisplay(currentMessage);
							}
						}
					}, false);

		} else if (command == "SaveAction") {
			sendMessage(false, false, true, null, false, false);
		} else if (command == "SaveAsTemplateAction") {
			sendMessage(false, true, true, null, false, false);

		} else if (command == "SaveAsAction") {
			messageActions.saveMessages(new MessageData[] { currentMessage }, this);

		} else if (command == "PreviousAction") {
			navigatePrevious(event);

		} else if (command == "NextAction") {
			navigateNext(event);

		} else if (command == "RecipientAction"
				|| command == "ToSelectAction"
				|| command == "CcSelectAction"
				|| command == "BccSelectAction") {
			openRecipientPicker(event);

		} else if (command == "PrintAction") {
			showPrintPreview(false);

		} else if (command == "PrintPreviewAction") {
			showPrintPreview(true);

			// handle categories...
			//
		} else if (command == "CategoryAction") {
			openCategoryChooser();

		} else if (command == "MailMergeAction") {
			openMailMerge();

		} else if (command.startsWith("CategoryTypeAction")) {
			applyCategoryType(command.substring("CategoryTypeAction".length()));

			// open contacts
			//
		} else if (command == "ContactAction") {
			openContacts(event);

			// handle follow up date
			//
		} else if (command == "FollowUpAction") {
			openFollowUpDialog();

			// notes, tasks or meeting opens
			//
		} else if (command == "LinksAction") {
			messageActions.openContactLink(currentMessage, "NewContactLinkTaskAction", true, true);

		} else if (command == "EmailAccountAction") {
			MessageContent account = (MessageContent) accountCombo.getSelectedItem();

			// apply signature
			//
			if (isCopyEdit == false && isResendEdit == false
					&& isDraftCopy == false
					&& bodyEditor.isEditable() && account != null) {
				applyDefaultSignature(account, false);
			}

		} else if (command == "BlockRemoteImagesAction ") {
			MessageContent account = (MessageContent) accountCombo.getSelectedItem();

			renderer.rememberMessage( currentMessage);
			if (isComposing() && bodyEditor.isBodyModified()) {
				renderer.updateEditorFlags( account,currentMessage);
				bodyEditor.loadHtml( getBodyText(), null, editorKit);
				bodyEditor.setModified(true);

			} else {
				showMessageDetails(account);
			}

		} else if (command == "ShowAllAction") {
			// add to safe list and show all images
			//
			messageActions.scheduleRecipientSync(currentMessage.getFrom()[0].getEmailAddress());
			renderer.rememberMessage(currentMessage);
			showMessageDetails((MessageContent) accountCombo.getSelectedItem());

		} else if (command == "ShowAutoAction"	|| command == "ShowPlainAction" || command == "ShowAllHeadersAction") {

			userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).setInt(
							null, "MessageViewTextType",	plainViewButton.isSelected() ? 1 : 0);
			if (allHeadersButton != null)
				userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).setInt(null, "MessageViewTextHeaders", allHeadersButton.isSelected() ? 1 : 0);

			// re-print message body
			showMessageDetails((MessageContent) accountCombo.getSelectedItem());

			// show embedded attachments
			//
		} else if (command == "ShowEmbeddedImagesAction") {
			embeddedImagesShown = true;
			showAttachments( (MessageContent) accountCombo.getSelectedItem(), false);
			
		} else if (command.startsWith("PriorityAction")) {
			// compute new priority
			//
			if (command == "PriorityAction") {
				priority = priority == 2 ? (byte) 1 : (byte) (priority + 1);
			} else if (command.endsWith("2")) {
				priority = 2;
			} else if (command.endsWith("1")) {
				priority = 1;
			} else {
				priority = 0;
			}

			// notify about priority change
			onFieldChanged(152, Integer.toString(priority));

			// encoding
			//
		} else if (command.startsWith("EncodingAction")) {
			if (command.endsWith("1")) {
				encodingType = 1;
			} else {
				encodingType = 0;
			}

			// signatures ...
			//
		} else if (command.startsWith("SignatureAction")) {
			if (command == "SignatureAction") {
				SignaturePanel sigPanel = new SignaturePanel( appContext, messageActions.getVisibleAccounts(), messageActions );
				
				PluggablePanelInterface[] panel = new PluggablePanelInterface[1];
				panel[0] = sigPanel;
				appContext.showPreferenceDialog( DialogUtils.getFrameForComponent( this), panel, null);
				return;
			}

			// apply a specific signature
			int sigIndex = Integer.parseInt(command.substring("SignatureAction".length()));
			applySignature( messageActions.getFolderItems()[sigIndex]);

			// handle follow-up date
		} else if (command.startsWith("FollowUpAction")) {
			setFollowUpDate(command);
		}
	}

	private void openMailMerge() {
		new MailMergeDialog(this.parentFrame, bodyEditor, this.appContext);
	}

	/**
	 * Open the category chooser.
	 */
	private void openCategoryChooser() {
		// is this a reply or an unsaved message?
		if (isReply || isForward || isDraftCopy
				|| (currentMessage == null || currentMessage.getDBCode() == 0)) {

			String allCategories = "";
			if (categoryPanel.isVisible())
				allCategories = categoryLabelButton.getText();

			final CategoryDialog dlg = new CategoryDialog(
							DialogUtils.getFrameForComponent( this),
									false, CategoryData.ViewType.INBOX, new String[] { allCategories },this.appContext);

			Runnable closeCmd = () -> {
							// dialog cancel was touched?
							if (!dlg.isConfirmed())
								return;

							// grab selected category
							String returnValue = dlg.getCategories();

							// notify update
							if (returnValue != null)
								onFieldChanged(150, returnValue);
			};

			dlg.showDialog( appContext.getDesktopExtensions().getGlassPaneParent( this), closeCmd, false);

		} else {
			messageActions.showCategoryPicker( new MessageData[] { currentMessage },
													DialogUtils.getFrameForComponent(	this),
													appContext.getDesktopExtensions().getGlassPaneParent(this));
		}
	}

	/**
	 * Toggle a category on the message.
	 *
	 * @param categoryCode the category to toggle
	 */
	private void applyCategoryType(String categoryCode) {
		String categoryString = currentMessage.getCategoryLinks();
		if (categoryPanel.isVisible())
			categoryString = categoryLabelButton.getText();

		// generate string of values
		categoryString = CategoryDialog.toggleCategory(categoryString,
				categoryCode);

		// is this a reply or an unsaved message?
		if (isReply || isForward || isDraftCopy
				|| (currentMessage == null || currentMessage.getDBCode() == 0)) {

			onFieldChanged(150, categoryString);

		} else {
			messageActions.addLinkToContacts( new MessageData[] { currentMessage },
				categoryString, 150);
		}
	}

	/**
	 * Open contacts dialog
	 *
	 * @param event the action event
	 */
	private void openContacts(ActionEvent event) {
		if (isReply || isForward || isDraftCopy
				|| (currentMessage == null || currentMessage.getDBCode() == 0)) {
			final ContactLinkDialog dlg = new ContactLinkDialog( DialogUtils.getFrameForComponent( this), false,
															globalPool, globalPool.getUserIDCode(),this.appContext);
			dlg.setContacts( 100, 0, contacts);

			Runnable closeCmd = () -> {
							if (dlg.isConfirmed()) {
								contacts = dlg.getContacts();
								setContacts(null, contacts);
							}
			};

			dlg.showDialog( appContext.getDesktopExtensions().getGlassPaneParent( this), closeCmd, false);
		} else {
			messageActions.showContactPicker( new MessageData[] { currentMessage },
							DialogUtils.getFrameForComponent(	this),
							appContext.getDesktopExtensions().getGlassPaneParent(this));
		}
	}

	/**
	 * Open the follow-up dialog, or invoke command to do the same.
	 */
	private void openFollowUpDialog() {
		if (isReply || isForward || isDraftCopy
				|| (currentMessage == null || currentMessage.getDBCode() == 0)) {

			final FollowUpDialog dlg = new FollowUpDialog(
							DialogUtils.getFrameForComponent( this),	false,
							0, 100, 0, 0, subjectField.getText(),this.appContext);
			dlg.init(followUpInfo.getFlag(), followUpInfo.getDate(),
					followUpInfo.getNote(), followUpReminder);

			Runnable closeCmd = () -> {
							if (dlg.isConfirmed()) {
								followUpInfo = dlg.getFollowUpInfo();
								followUpReminder = dlg.getReminder();
								updateFollowUpDisplay((MessageData) null);
							}
			};

			dlg.showDialog( appContext.getDesktopExtensions().getGlassPaneParent( this), closeCmd, false);
		} else {
			messageActions.showPropertiesDialog(
							currentMessage,
							DialogUtils.getFrameForComponent(	this),
							appContext.getDesktopExtensions().getGlassPaneParent(this));
		}
	}

	private void setFollowUpDate(String command) {
		Calendar cal = Calendar.getInstance();
		Calendar followUpDate = new GregorianCalendar(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

		// tomorrow
		if (command.equals("FollowUpAction0")) {
			followUpDate.add(Calendar.DATE, 1);

			// day after tomorrow
		} else if (command.equals("FollowUpAction1")) {
			followUpDate.add(Calendar.DATE, 2);

			// next week
		} else if (command.equals("FollowUpAction2")) {
			followUpDate.add(Calendar.DATE, 7);
		}

		if (isReply || isForward || isDraftCopy
				|| (currentMessage == null || currentMessage.getDBCode() == 0)) {
			followUpInfo.setFlag(1);
			followUpInfo.setDate(followUpDate.getTime());
			updateFollowUpDisplay((MessageData) null);
		} else {
			messageActions.updateContactDate(currentMessage, 1,
					followUpDate.getTime());
		}
	}

	/**
	 * Apply the specified signature, removing the previous one.
	 *
	 * @param signature the signature to apply, or null to only remove.
	 */
	private void applySignature(final MessageSignature signature) {
		HtmlTextPane htmlRenderer = new HtmlTextPane();
		boolean removedAttachment = false;
		try {
			if (signatureText != null) {
				htmlRenderer.setHtml(signatureText);
				String oldSignature = htmlRenderer.getDocument().getText(0,
						htmlRenderer.getDocument().getLength());

				// remove previous signature
				int sigPos = bodyEditor.getDocument().getText(0,
						bodyEditor.getDocument().getLength()).indexOf(oldSignature);
				if (sigPos != -1) {
					int docPosition = bodyEditor.getBodyStart();
					int length = oldSignature.length();
					if (sigPos < docPosition) {
						length -= (docPosition - sigPos);
						sigPos = docPosition;
					}

					bodyEditor.setCaretPosition(sigPos);
					bodyEditor.getDocument().remove(sigPos, length);
				}

				// remove previous signature attachments
				if (signatureAttachments != null) {
					for (MessageAttachment file : signatureAttachments) {
						if (file != null && attachmentPanel.removeAttachment(file))
							removedAttachment = true;
					}
				}
			}
		} catch (Throwable t) {
			UVCLogger.log(t, null, true);
		}

		signatureText = null;
		lastSignatureMessage = null;
		signatureAttachments = null;
		if (removedAttachment) {
			editorKit.attachments = attachmentPanel.getAttachments();
		}

		// nothing to apply
		if (signature == null
				|| (signature.timestamp == 0 && StringUtils.isEmpty( signature.body, true))) {
			return;
		}

		// apply the new signature
		//
		globalPool.invokeInBackground(new MessageLoadTask2(this, signature));
	}

	/**
	 * Resolve the recipient fields into the recipient list.
	 *
	 * @return true if all recipients are valid.
	 */
	private boolean resolveRecipients() {
		recipients.clear();

		String toText = toRecipientField.getTextPane().getText();
		String ccText = ccField.getTextPane().getText();
		String bccText = bccField.getTextPane().getText();

		// wait once for the user list to arrive
		Object[] allUsers = userArray;
		if (allUsers == null) {
			SystemUtils.sleep(1500L);
			UVCLogger.log(UVCLogger.INFO, "Timed out waiting for userArray in MessageDetailPanel.");
			allUsers = userArray;
		}

		if (allUsers == null)
			allUsers = appContext.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);

		// collects invalid entries
		StringBuilder sb = new StringBuilder();

		recipients.addAll(Arrays.asList(RecipientParser.parse(StringUtils.split(toText, ';'),
				0, sb, dialogRecipients, initialRecipients, allUsers, globalPool.getUserIDCode())));

		recipients.addAll(Arrays.asList(RecipientParser.parse(StringUtils.split(ccText, ';'),
				1, sb, dialogRecipients, initialRecipients, allUsers, globalPool.getUserIDCode())));

		recipients.addAll(Arrays.asList(RecipientParser.parse(StringUtils.split(bccText, ';'),
				2, sb, dialogRecipients, initialRecipients, allUsers, globalPool.getUserIDCode())));

		if (sb.length() > 0) {
			DialogUtils.showMessage(this,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo",	"The_following_recipients_are_invalid:")
							+ "\n" + sb.toString(),
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo",	"Warning"), 0, true);
		}

		return (sb.length() == 0);
	}

	/**
	 * Open the recipient picker dialog.
	 *
	 * @param event the action event that caused showing the dialog.
	 */
	private void openRecipientPicker(ActionEvent event) {
		int recipientsType = 0;
		
		if (event.getActionCommand() == "CcSelectAction") {
			recipientsType = 1;
			
		} else if (event.getActionCommand() == "BccSelectAction") {
			recipientsType = 2;
		}

		final RecipientPickerDialog dlg = new RecipientPickerDialog(DialogUtils.getFrameForComponent( this), false,
														recipientsType, globalPool, userSettings,this.appContext);
		dlg.init( userArray, recipients, toRecipientField
				.getTextPane().getText(), ccField.getTextPane().getText(), bccField
				.getTextPane().getText());

		Runnable closeCmd = () -> {
						if (dlg.isConfirmed()) {
							toRecipientField.setText(dlg.getRecipientText(0));
							ccField.setText(dlg.getRecipientText(1));
							bccField.setText(dlg.getRecipientText(2));

							// show Cc and Bcc fields?
							if (((CollapsiblePanel) ccBccPanel).isExpanded() == false
									&& (ccField.getRecipientCount() > 0 || bccField
											.getRecipientCount() > 0)) {
								toggleCcBcc();
							}

							dialogRecipients = dlg.getSelectedRecipients();

							if (resolveRecipients()) {
								renderer.showRecipients(
												currentMessage,	(MessageRecipientData[]) recipients
														.toArray(new MessageRecipientData[recipients
																.size()]),
												toRecipientField
														.getTextPane().isEditable(), false);
							}
						}
		};

		dlg.showDialog( appContext.getDesktopExtensions().getGlassPaneParent( this), closeCmd, false);
	}

	/**
	 * Keep encryption button and menu item in sync and update the tooltip.
	 *
	 * @param event the action event to handle.
	 */
	private void toggleEncryption(ActionEvent event) {
		if (encryptToggle != null) {
			if (event.getSource() == encryptToggleButton) {
				encryptToggle.setSelected(encryptToggleButton
						.isSelected());
			} else {
				encryptToggleButton.setSelected(encryptToggle
						.isSelected());
			}
		}

		if (encryptToggleButton.isSelected()) {
			((ToolbarToggleButton) encryptToggleButton).setLocalizedToolTip(
							"Resources/Messenger/LocaleInfo",
							"EncryptedToolTip");
		} else {
			((ToolbarToggleButton) encryptToggleButton).setLocalizedToolTip(
							"Resources/Messenger/LocaleInfo",
							"NotEncryptedToolTip");
		}
	}

	/**
	 * Handle next button.
	 *
	 * @param event the action event to handle.
	 */
	private void navigateNext(ActionEvent event) {
		navigator.selectNextRow();
	}

	/**
	 * Handle previous button.
	 *
	 * @param event the action event to handle.
	 */
	private void navigatePrevious(ActionEvent event) {
		navigator.selectPreviousRow();
	}

	/**
	 * Handle reply and delete button.
	 *
	 * @param event the action event to handle.
	 */
	private void replyAndDelete(ActionEvent event) {
		if (messageActions == null)
			return;

		// show reply
		messageActions.showReplyWindow(currentMessage, false, null, true);

		// delete message
		messageActions.openMessageInFolder(currentMessage);
		closeWindow(false);
	}

	/**
	 * Handle reply, reply to all and reply with template.
	 *
	 * @param command the action command that caused the request.
	 */
	private void reply(String command) {
		if (messageActions == null)
			return;
		
		if (command == "ReplyTemplateAction") {
			messageActions.promptForRecipients( currentMessage);
			
		} else {
			messageActions.showReplyWindow(currentMessage, command	== "ReplyAllAction", null,	true);
		}
		closeWindow(false);
	}

	/**
	 * Handle forward and forward as attachment button.
	 *
	 * @param command the action command that caused the request.
	 */
	private void forward(String command) {
		if (messageActions == null)
			return;
	
		if (command == "ForwardAsAttachmentAction") {
			messageActions.sendAsEmailAttachments( new MessageData[] { currentMessage });
		} else {
			messageActions.showMessageWindow( currentMessage, (MessageRecipientData[]) null, true);
		}
		
		closeWindow(false);
	}

	/**
	 * Handle resend message action.
	 */
	private void resend() {
		if (messageActions == null)
			return;
		
		messageActions.editMessage(currentMessage);
		closeWindow(false);
	}

	/**
	 * Handle message delete operation.
	 *
	 * @param event the action event to handle.
	 */
	private void deleteMessage(ActionEvent event) {
		if (messageActions == null)
			return;
		
		messageActions.openMessageInFolder(currentMessage);
		closeWindow(false);
	}

	/**
	 * Switch between plain and rich text.
	 */
	private void onFormatChanged(final ItemEvent event) {
		if (event.getStateChange() != ItemEvent.SELECTED)
			return;

		boolean isRichText = ((JRadioButtonMenuItem) event.getItem()) == richTextRadio;

		if (false == suppressEncodingEvents)
			convertEditorFormat(isRichText);

		bodyEditor.setFormattingEnabled(isRichText);
	}

	private void convertEditorFormat(final boolean isRichText) {
		boolean wasModified = bodyEditor.isBodyModified();

		// get the current document body text
		String bodyText = null;
		try {
			bodyText = bodyEditor.getDocument().getText(0,
					bodyEditor.getDocument().getLength());
			bodyEditor.getDocument().remove(0,
					bodyEditor.getDocument().getLength());
		} catch (BadLocationException ex) {
			// ignore
		}

		// update kit
		//
		bodyEditor.setEditorKit(editorKit);
		blockedImagesPanel.setVisible(false);

		// restore the body content
		if (bodyText != null) {
			bodyEditor.setBodyText(bodyText);

			if (isRichText)
				bodyEditor.convertLineBreaks(bodyText);

			bodyEditor.setCaretPosition(bodyEditor.getBodyStart());
			bodyEditor.setChangeTracking(false);

			// keep unmodified state
			if (wasModified == false)
				bodyEditor.setModified(false);
		}
	}

	/**
	 * Normalize the HTML body before sending.
	 *
	 * @param messageText the body text to update
	 * @param hasEmailRecipient true if there are email recipients
	 * @return the updated body text.
	 */
	private String cleanHtml(String messageText, boolean hasEmailRecipient) {
		String updatedText = messageText;
		updatedText = updatedText.replaceAll("<p style=\"margin-[^:]*: 0.0; margin-[^:]*: 0.0; margin-[^:]*: 0.0; margin-[^:]*: 0.0", 
				"<p style=\"margin: 0");
		updatedText = updatedText.replaceAll("<p style=\"margin-[^:]*: 0; margin-[^:]*: 0; margin-[^:]*: 0; margin-[^:]*: 0", 
				"<p style=\"margin: 0");
		updatedText = updatedText.replaceAll("<p style=\"margin-top: 0", "<p style=\"margin: 0");
		updatedText = updatedText.replaceAll("<font [^>]*>[ \\n\\r]*</font>", "");
		updatedText = updatedText.replaceAll("", "");
		updatedText = updatedText.replaceAll("", "");
		updatedText = updatedText.replaceAll("", "");
		updatedText = updatedText.replaceAll("<font [^>]*>[ \\n\\r]*</font>", "");
		updatedText = updatedText.replaceAll("<p style=\"margin: 0\">\\s*</p>", 
				"<p style=\"margin: 0\">&nbsp;</p>");
		updatedText = updatedText.replaceAll("  ", "");

		return attachmentPanel.processBody( updatedText);
	}

	/**
	 * Replace UVC recipient entries with their contact names.
	 */
	final void replaceRecipientNames() {
		String toText = toRecipientField.getTextPane().getText();
		String ccText = ccField.getTextPane().getText();
		String bccText = bccField.getTextPane().getText();

		for (MessageRecipientData recip : (ArrayList<MessageRecipientData>) recipients) {
			if (recip.isUVCRecipient() == false)
				continue;

			UserInfoData user = messageActions.getAccessService()
					.getUserInfoDataFromCode(recip.getUserCode(), null);
			if (user == null)
				continue;

			// get the contact's email entry
			ContactEntry email = (ContactEntry) appContext.getAddressBookModule().getContactItemDetail(user, ContactInfoNodeData.ContactInfoNodeType.EMAIL, 0);
			if (email == null)
				continue;

			// modify recipient names
			toText = StringUtils.replace(toText, recip
					.toString(true), email.getName());
			ccText = StringUtils.replace(ccText, recip
					.toString(true), email.getName());
			bccText = StringUtils.replace(bccText, recip
					.toString(true), email.getName());
		}

		// update control
		toRecipientField.setText(toText);
		ccField.setText(ccText);
		bccField.setText(bccText);

		// show Cc and Bcc fields?
		if (((CollapsiblePanel) ccBccPanel).isExpanded() == false
				&& (ccField.getRecipientCount() > 0 || bccField.getRecipientCount() > 0)) {
			toggleCcBcc();
		}

		if (resolveRecipients()) {
			this.renderer.showRecipients(currentMessage, 
					(MessageRecipientData[]) recipients.toArray(new MessageRecipientData[recipients.size()]),
					toRecipientField.getTextPane().isEditable(),false);
		}
	}

	/**
	 * Returns the current text in the body.
	 *
	 * @return the current text in the body.
	 */
	private String getBodyText() {
		String bodyText = "";

		if (richTextRadio.isSelected()) {
			bodyFormat = 1;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (bodyEditor.getEditorKit() instanceof HTMLEditorKit)
				bodyEditor.getHtmlHelper().flush();

			try {
				bodyEditor.getEditorKit().write(stream, bodyEditor.getStyledDocument(), 0,
						bodyEditor.getStyledDocument().getLength());
			} catch (Throwable t) {
				UVCLogger.log(t, null, true);
			}
			bodyText = stream.toString();

		} else {
			bodyFormat = 0;
			try {
				int bodyStart = bodyEditor.getBodyStart();
				bodyText = bodyEditor.getText(bodyStart, bodyEditor.getDocument().getLength() - bodyStart);
			} catch (Throwable t) {
				UVCLogger.log(t, null, true);
			}
		}

		return bodyText;
	}

	/**
	 * Build the outgoing message from the panel's contents.
	 *
	 * @param isSend   true if this is an actual send operation.
	 * @param isSave   true if this is a template save operation.
	 * @param isMove   true if message should be moved to Outbox.
	 * @param sendDate the date to send the message.
	 */
	private MessageData buildOutgoingMessage(boolean isSend,
			boolean isSave, boolean isMove, Date sendDate) {

		byte[] outgoingAttachments = null;
		String msgMimeString = "";

		MessageRecipientData[] recipList = (MessageRecipientData[]) recipients.toArray(new MessageRecipientData[recipients.size()]);
		boolean hasEmailRecipient = MessageRecipientData.hasRecipientType(
				recipList, true);
		boolean hasUVCRecipient = MessageRecipientData.hasRecipientType(recipList, false);

		// get body text
		String msgBodyString = getBodyText();

		if (richTextRadio.isSelected()) {
			msgMimeString = bodyEditor.getContentType();
			if (bodyEditor.getEditorKit() instanceof HTMLEditorKit)
				msgBodyString = cleanHtml(msgBodyString, hasEmailRecipient);
		}

		// -- determine if any attachments are needed
		boolean hasAttachments = (attachmentPanel.getAttachmentCount() > 0);

		int saveType = 2;
		if (isSave) {
			saveType = 4;
		} else if (!isSend) {
			saveType = 3;
		}
		
		// override save type to 'send'
		else if (hasEmailRecipient || hasAttachments || isMove) {
			saveType = 1;
		}

		// build the message
		//
		String subject = subjectField.getText().trim();
		int messageFlags = 8192;

		if (encryptToggle.isSelected())
			messageFlags |= 0x200;

		if (StringUtils.isEmpty(msgMimeString, false) == false)
			messageFlags |= 0x400;

		if (hasUVCRecipient
				&& (recipList.length > 1 || recipList[0]
						.getRecipientType() != 0)) {
			messageFlags |= 0x10000;
		}

		if (hasAttachments)
			messageFlags |= 0x1000;

		// build message header data
		GroupFolderData folder = new GroupFolderData(0, globalPool.getUserIDCode(),
				saveType, "", 0, GroupFolderData.RecordType.DEFAULT);
		MessageData newMessage = new MessageData(subject, sendDate, 0, messageFlags,
				priority, folder, msgBodyString, outgoingAttachments, recipList, 0);

		newMessage.attachmentsSize = (int) attachmentPanel.getTotalSize();

		// set email account for message
		if (hasEmailRecipient && accountCombo.getItemCount() > 0
				&& ((MessageContent) accountCombo.getSelectedItem()).outgoingServer.length() > 0) {

			MessageContent account = (MessageContent) accountCombo.getSelectedItem();
			newMessage.referenceCode = account.accountCode;
			newMessage.setSenderName(account.getDisplayName());
		}

		newMessage.messageSize = msgBodyString.length();

		// post processing
		//
		newMessage.statusFlags = (encodingType == 1 ? 4 : 0);

		if (readReceiptToggle.isSelected())
			newMessage.statusFlags |= 2;

		newMessage.setMimeString( msgMimeString);

		if (categoryPanel.isVisible())
			newMessage.categoryName = categoryLabelButton.getText();

		if (isReply && !isSave) {
			newMessage.inReplyTo = currentMessage.messageIdHeader;
			newMessage.extraCode = currentMessage.getDBCode();
		} else if (isForward && !isSave) {
			newMessage.extraCode = currentMessage.getDBCode();
			newMessage.statusFlags |= 0x8000;
		}

		// copy edit
		//
		if (isCopyEdit) {
			newMessage.setDBCode(currentMessage.getDBCode());
			newMessage.followUpFlags = currentMessage.followUpFlags;
			newMessage.setFollowUpDate(currentMessage.getFollowUpDate());
			newMessage.followUpNote = currentMessage.followUpNote;
			newMessage.inReplyTo = currentMessage.inReplyTo;
			newMessage.extraCode = currentMessage.extraCode;

		} else if (isSave) {
			if (isResendEdit) {
				newMessage.setDBCode(currentMessage.getDBCode());
			}

		} else {
			// follow-up information
			//
			newMessage.followUpFlags = followUpInfo.getFlag();
			newMessage.setFollowUpDate( followUpInfo.getDate());
			newMessage.followUpNote = followUpInfo.getNote();

			newMessage.header = ContactLinkDialog.toLinkString(contacts);
		}

		// scheduled date
		newMessage.scheduledDate = sendDate;
		return newMessage;
	}

	/**
	 * Execute send message operation.
	 *
	 * @param isSend   true if we actually want to send this message.
	 * @param isSave   true if template should be created.
	 * @param isMove   true if message should be moved to Outbox.
	 * @param sendDate message send date.
	 * @param isQueue  true to mark the message as locally queued.
	 * @param isSynchronous true to wait for the send to finish.
	 */
	boolean sendMessage(final boolean isSend, final boolean isSave,	final boolean isMove, Date sendDate, 
			boolean isQueue, final boolean isSynchronous) {

		// build recipient list
		//
		if (resolveRecipients() == false)
			return false;

		// check if we actually have a recipient
		//
		if (isSend && (recipients == null || recipients.isEmpty())) {
			DialogUtils.showMessage(
							this,
							LocaleUtils.getString("Resources/Messenger/LocaleInfo",
															"Please_select_a_recipient_first..."),
							LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
									0, true);

			return false;
		}

		MessageData newMessage = buildOutgoingMessage(isSend, isSave, isMove, sendDate);
		
		if (isQueue) {
			newMessage.linkedCode |= 0x20;
		}

		// test character length
		int allowedLimit = userSettings.isSubscribedUser("GOLD1",
						false, null, null) ? 500000 : 200000;

		MessageContent account = (MessageContent) accountCombo.getSelectedItem();
		if (account != null && allowedLimit != 200000) {
			allowedLimit = account.maxMessageSize - 25000;
		}

		if (newMessage.messageSize > allowedLimit) {
			DialogUtils.showMessage(
					this,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo",	"Message_exceeds_maximum_character_length._Please_shorten_your_message..."),
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
									0, true);

			return false;
		}

		// enforce subject on templates
		//
		if (isSave && newMessage.getSubject().length() == 0) {
			DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
					"TemplateNoSubject"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
					0, true);
			return false;
		}

		if (newMessage.getSubject().length() == 0
				&& newMessage.getMessageString(0).length() == 0
				&& (newMessage.getMessageFlags() & 0x1000) == 0) {

			DialogUtils.showMessage( this, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
											"Message_is_empty."),	LocaleUtils.getString("Resources/MainPackage/LocaleInfo","Error"),
													0, true);

			return false;
		}

		// ask for email setup if required
		//
		if (newMessage.getMessageType() == 1
				&& newMessage.referenceCode == 0
				&& MessageRecipientData.hasRecipientType(
						newMessage.getRecipients(), true)) {

			sendButton.setEnabled(false);
			sendMenuItem.setEnabled(false);
			sendLaterMenuItem.setEnabled(false);

			DialogUtils.showOptionMessage(
					this,
					LocaleUtils.getString("Resources/Messenger/LocaleInfo",	"EmailSetupNeededInfo"),
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
											0, 3, 3,
					new RecipientActionHandler( this, newMessage, isSend, isSave,
																	isMove, sendDate), true);

			return false;
		}

		// ask for mixed recipient options
		//
		if (warnMixedRecipients
				&& MessageRecipientData.hasRecipientType(
									newMessage.getRecipients(), false)
				&& MessageRecipientData.hasRecipientType(
											newMessage.getRecipients(), true)) {
			DialogUtils.showOptionMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
											"MixedUVCAndEmailRecipientsWarning"),	LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
							0, 3, 5,
							new RecipientActionHandler( this, newMessage, isSend, isSave,
											isMove, sendDate), true);

			return false;
		}

		// check maximum file size
		//
		if (!this.checkFileSizeLimit(this.attachmentPanel.getTotalSize(), true))
			return false;

		sendButton.setEnabled(false);
		saveDraftButton.setEnabled(false);

		// show busy overlay
		//
		final boolean sendStatus[] = new boolean[1];
		final CompletionLatch sendSignal = new CompletionLatch();
		
		JComponent sendOverlay = BusyIndicator.create(userSettings.busyStyle, false);
		parentInterface.setGlassPane(sendOverlay);
		sendOverlay.setVisible(true);

		// do send on background thread
		appContext.getThreadPool().invokeInBackground(
				new MessageSendTask(this, sendSignal, newMessage, isSend, sendStatus, sendOverlay, isMove));

		if (isSynchronous) {
			sendSignal.waitFor(30000);
			return sendStatus[0];
		}

		return true;
	}

	/**
	 * Returns true if this panel contains a composing message.
	 *
	 * @return true if this panel contains a composing message.
	 */
	public boolean isComposing() {
		return (sendButton != null);
	}

	/**
	 * Returns true if the panel may close, asking the user about unsaved changes.
	 */
	public boolean canClose() {
		if (isModified(0) == false)
			return true;

		// ask for confirmation of data abandonment
		parentInterface.activate();
		int userOption = DialogUtils.showConfirmDialog(
				this,	LocaleUtils.getString("Resources/Messenger/LocaleInfo",	"MessageDialogCloseWindowWarning"),
				LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),	1);

		if (userOption == 2)
			return false;

		// save and close
		if (userOption == 0)
			return sendMessage(false, false, false, null, true, true);
		
		return true;
	}

	/**
	 * Close window; without a parent interface, {@link #componentClosing} decides
	 * whether the window is disposed.
	 *
	 * @param isCancel true if this is a cancel operation.
	 */
	void closeWindow(boolean isCancel) {
		if (parentInterface != null) {
			parentInterface.doClose(isCancel);
			
		} else if (componentClosing(isCancel)) {
			DialogUtils.getWindowForComponent(this).dispose();
		}
	}

	/**
	 * Preprocessing function on window closing; returning false stops the window
	 * disposal process.
	 *
	 * @param isCancel true if this is a cancel operation.
	 * @return true to allow window disposal.
	 */
	public boolean componentClosing(boolean isCancel) {
		if (autoSaveTimer != null && autoSaveTimer.isRunning())
			autoSaveTimer.stop();

		// remove listeners, spell checker and clear reference fields
		if (globalPool.isFullExitInProgress() == false) {
			if (isCancel && isModified(0)) {
				DialogUtils.showOptionMessage(
						this,
						LocaleUtils.getString("Resources/Messenger/LocaleInfo","MessageDialogCloseWindowWarning"),
						LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),	1,
						3,	1,
						new RecipientActionHandler( this),	true );
				return false;
			}

			if (spellChecker != null)
				spellChecker.dispose(null);

			if (asYouTypeSpellChecker != null)
				asYouTypeSpellChecker.dispose( subjectFieldEdit);

			spellChecker = null;
			asYouTypeSpellChecker = null;

			bodyEditor.cleanup();
			editorKit = null;
			renderer = null;
			bodyEditor = null;
			currentMessage = null;
			messageActions = null;

		} else if (globalPool.isShutdownHookActivated() && isModified(0)) {
			sendMessage(false, false, false, null, true, false);
			UVCLogger.log("Saving message on shutdownhook");
		}

		// close attachment panel tasks
		attachmentPanel.cancelTasks();

		return true;
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		if (e.getDocument() == subjectField.getDocument())
			updateTitle();
		else
			handleDocumentChange(e, true);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		if (e.getDocument() == subjectField.getDocument())
			updateTitle();
		else
			handleDocumentChange(e, false);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		if (e.getDocument() == subjectField.getDocument())
			updateTitle();
		else
			handleDocumentChange(e, false);
	}

	/**
	 * Apply automatic formatting after a body change.
	 *
	 * @param e      document event.
	 * @param isDelete true if a deletion event.
	 */
	private void handleDocumentChange(DocumentEvent e, boolean isDelete) {
		if (autoFormatter.isBusy())
			return;

		if ((this.userSettings.themeFlags & 2) > 0)
			return;

		// handle body updates
		//
		if (e.getDocument() == bodyEditor.getDocument()) {
			if (bodyEditor.isEditable()) {
				autoFormatter.format(bodyEditor, bodyEditor.getBodyStart(),
						e.getOffset(), true, isDelete, 0, autoSaveTimer);
			} else {
				autoFormatter.format(bodyEditor, bodyEditor.getBodyStart(),
						0, false, isDelete, 0, autoSaveTimer);
			}
		}
	}

	boolean checkFileSizeLimit(long length, boolean informUser) {
		if (length > userSettings.getFileSizeLimit(100)) {
			if (!informUser)
				return false;

			StringBuilder sb = new StringBuilder("<html>");

			if (LocaleUtils.getLocaleOrientation().isLeftToRight())
				sb.append("");
			else
				sb.append("<p align=\"right\">");

			sb.append(LocaleUtils.getString("Resources/LocaleInfo","FileStoreFileSizeLimitExceeded"));
			sb.append("").append(LocaleUtils.getString("Resources/LocaleInfo","File_size:"));
			sb.append("").append(
							StringUtils.formatFileSize(length, false)).append(
					"")
					.append(LocaleUtils.getString("Resources/LocaleInfo","File_size_limit:"));
			sb.append("").append(StringUtils.formatFileSize(
									userSettings.getFileSizeLimit(100), false))
					.append("</b></p></html>");

			new HtmlMessageDialog(this, sb.toString(), "File size limit exceeded...", LocaleUtils.getString(
											"Resources/MainPackage/LocaleInfo", "Error"),
							0);
			return false;
		}
		return true;
	}

	/**
	 * Returns window title.
	 */
	public String getTitle() {
		String title = subjectField.getText();
		if (title.length() == 0) {
			title = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Untitled");
		}
		return title + " - "
				+ LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message");
	}

	/**
	 * Set the title of the parent window, if any.
	 *
	 * @param title the new title.
	 */
	private void setWindowTitle(String title) {
		if (parentInterface != null) {
			parentInterface.setTitle(title);
		}
	}

	/**
	 * Notify about title change.
	 */
	private void updateTitle() {
		setWindowTitle(getTitle());
	}

	/**
	 * Returns icon for panel.
	 */
	public ImageIcon getIcon(PluggablePanelInterface.IconType iconSize) {
		if (iconSize == PluggablePanelInterface.IconType.SMALL) {
			return new ImageIcon(this.getClass().getResource(	"/Icons/SendMessage16.png"));
		}
		return new ImageIcon(	this.getClass().getResource("/Icons/SendMessage24.png"));
	}

	/**
	 * Save the message when OK is invoked.
	 */
	public boolean doOk(boolean apply) {
		sendMessage(false, false, true, null, false, false);
		return true;
	}

	/**
	 * Reveal dirty status of panel.
	 */
	public boolean isModified( int action) {
		// not editing?
		if (isComposing() == false)
			return false;

		// body changed?
		if (bodyEditor.isBodyModified())
			return true;

		// have valid state ?
		if (currentMessage == null || recipients == null)
			return false;

		// subject changed?
		if (subjectField.getText().equals(currentMessage.getSubject()) == false)
			return true;
		
		if (this.userArray != null) {
			this.resolveRecipients();
			if (recipients.size() != currentMessage.getRecipients().length) {
				return true;
			}
		}

		return false;
	}
}
