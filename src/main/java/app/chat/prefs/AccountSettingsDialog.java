/*
 * Edits one mail account's settings in a stepped dialog with five cards: user and account names,
 * servers, ports and connection options, privacy and attachments, and folders. The constructor
 * builds the widgets, wires the listeners and loads a default MessageContent into them with
 * populateFields; saveFieldsTo copies widget state back into any MessageContent. advance and
 * goBack move between cards, check fields, and can start server detection or folder loading as
 * background tasks. validateInput runs the final checks, writes the fields into account, and
 * confirms and closes the dialog.
 */
package app.chat.prefs;

import common.UserPreferences;

import app.messenger.ui.MailboxController;

import com.uvc.mail.MessageContent;
import com.uvc.mail.ServerProber;
import com.uvc.AppContext;
import com.uvc.validation.EmailValidator;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.BusyRunner;
import com.uvc.ui.ComponentFactory;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.FormTextField;
import com.uvc.ui.IntSpinner;
import com.uvc.ui.LimitedDocument;
import com.uvc.ui.OverlayStyle;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SectionHeader;
import com.uvc.ui.TimeoutSlider;
import com.uvc.ui.ToolbarAction;
import com.uvc.ui.WarningLabel;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.fields.PathField;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.ui.wizard.ButtonBar;
import com.uvc.ui.wizard.ButtonBarListener;
import com.uvc.ui.layout.DialogLayout;
import com.uvc.ui.icons.IconLoader;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.mail.AuthenticationFailedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog class for editing email account settings.
 */
public class AccountSettingsDialog extends BaseDialog implements ButtonBarListener, ActionListener, DocumentListener {

    /**
     * Supplies the text for almost every label, title and error message. ResourceBundle.getString
     * throws MissingResourceException when a key is absent, so each key used here must exist in
     * the loaded bundle.
     */
    final ResourceBundle messengerBundle = BundleLoader.load(
            "Resources/Messenger/LocaleInfo");

    /**
     * Read only once, for the attachment section title in initComponents.
     */
    private final ResourceBundle mainBundle = BundleLoader.load(
            "Resources/MainPackage/LocaleInfo");

    // The MessageContent for the account being edited.
    MessageContent account;

    /**
     * Supplies the global pool, the thread pool, the sandbox flag and the user preferences.
     * detectServers, autoConfigureFromDomain and runBackgroundCheck start their tasks on its
     * thread pool; testAccount uses BusyRunner instead.
     */
    final AppContext application;

    /**
     * Taken from application in the constructor. It gives a new account its owner code, and
     * lookupDns casts it to ClientSession to read the DNS setting.
     */
    final GlobalPoolInterface globalPool;

    private final AppContext appContext;

    // used for connection tests and server detection
    final ServerProber serverProber;

    final MailboxController mailboxController;

    /**
     * 0 selects POP behaviour: ports 110 and 995, the POP host prefixes and four steps. 1 and 2
     * select IMAP behaviour: ports 143 and 993, hidden POP delivery options and a fifth folder
     * step. 2 also starts with fixed host, port and sent-folder defaults.
     */
    final int protocol;

    // UI elements
    private final ButtonBar buttonBar;

    // IMAP folders
    final FolderTreePanel sentFolders;
    /**
     * Both trees are built in the constructor, 0 for sent items and 1 for deleted items, and fill
     * the last card. validateInput requires a selection in each, and saveFieldsTo asks each to
     * store its choice only when updateFolders is true.
     */
    final FolderTreePanel deletedFolders;

    // busy overlay shown during tests and server detection
    final JComponent busyOverlay;

    // original email address for autofill comparison
    private String originalAddress = null;

    // account index
    int accountIndex;

    /**
     * A raw list that validateInput casts to List<MessageContent>, so every element must be a
     * MessageContent. It is only read, for the duplicate-address check.
     */
    private List existingAccounts;

    /**
     * Read by runBackgroundCheck; while it is true, no folder load starts.
     */
    boolean cancelled = false;

    // set once folder loading has been started
    boolean detectionRunning = false;
    /**
     * Each radio group keeps at most one selection. outgoingAuthGroup holds sameAsIncoming and
     * logOnUsing, receiptGroup the three receipt radios, smtpGroup the two SMTP choices, and
     * popConnectGroup the two POP connect choices.
     */
    private ButtonGroup outgoingAuthGroup;
    private ButtonGroup receiptGroup;
    private ButtonGroup smtpGroup;
    private ButtonGroup popConnectGroup;
    private JTextField accountNameField;
    private JCheckBox blockRemoteImages;
    /**
     * Holds the five cards under a CardLayout, named Panel1 to Panel5. showStep maps a zero-based
     * step to these names.
     */
    private JPanel cardPanel;
    private JPanel userInfoPanel;
    private JPanel serverPanel;
    private JPanel portPanel;
    private JPanel privacyPanel;
    private JPanel folderPanel;
    private JCheckBox moveDeletedItems;
    private JPanel deletedFolderPanel;
    private JCheckBox leaveCopyOnServer;
    private JCheckBox removeAfterCheck;
    private JCheckBox removeWhenDeleted;
    private SectionHeader mailDeliveryHeader;
    private JTextField emailNameField;
    private JTextField emailAddressField;
    private JTextField attachmentPathField;
    private JTextField attachmentFolderField;
    private JCheckBox junkFilterCheck;
    private JLabel outgoingPasswordLabel;
    private JLabel incomingPortLabel;
    private JLabel timeoutLabel;
    private JLabel outgoingPortLabel;
    private JLabel attachmentPathInfo;
    private JLabel userNameLabel;
    private JLabel attachmentFolderLabel;
    private JLabel passwordLabel;
    private JLabel yourNameLabel;
    private JLabel addressLabel;
    private JLabel organizationLabel;
    private JLabel outgoingUserLabel;
    private JLabel accountNameLabel;
    private JLabel replyLabel;
    private JLabel minutesLabel;
    private JTextField organizationField;
    JCheckBox incomingSsl;
    JTextField incomingPortField;
    JTextField incomingServerField;
    private JRadioButton popFromUvc;
    private JRadioButton popFromLocal;
    private JPanel connectOptionsPanel;
    private JPanel emptyPanel;
    private JPanel outgoingFiller;
    private JPanel portFiller;
    private JPanel folderFiller;
    private JPanel privacyFiller;
    private JPanel smtpChoicePanel;
    private JLabel receiptLabel;
    private JCheckBox rememberPassword;
    private JLabel daysLabel;
    private JSpinner removeAfterDays;
    private JTextField replyAddressField;
    private JButton useDefaultsButton;
    private JRadioButton receiptNever;
    private JRadioButton receiptAsk;
    private JRadioButton receiptAlways;
    private JRadioButton sameAsIncoming;
    private JRadioButton logOnUsing;
    private JCheckBox outgoingAuthCheck;
    private JPasswordField outgoingPasswordField;
    JCheckBox outgoingSsl;
    private JCheckBox useTls;
    JTextField outgoingPortField;
    private JCheckBox rememberOutgoingPassword;
    JTextField outgoingServerField;
    JRadioButton useCustomSmtp;
    JRadioButton useUvcSmtp;
    private JTextField outgoingUserField;
    private JCheckBox secureAuthCheck;
    private JCheckBox copySentItems;
    private JPanel sentFolderPanel;
    private JLabel incomingServerLabel;
    private JLabel outgoingServerLabel;
    private JCheckBox checkNewMessages;
    private JSpinner checkIntervalSpinner;
    private JButton testButton;
    private JLabel timeoutValueLabel;
    private JSlider timeoutSlider;
    private JTextField userNameField;
    private JPasswordField passwordField;
    private JLabel testDisclaimerLabel;
    private SectionHeader privacyHeader;
    private SectionHeader connectionHeader;
    private SectionHeader copiesHeader;
    private SectionHeader attachmentHeader;
    private SectionHeader userInfoHeader;
    private SectionHeader logonHeader;
    private SectionHeader serverInfoHeader;
    private SectionHeader mailAccountHeader;
    private SectionHeader otherInfoHeader;
    private SectionHeader outgoingHeader;
    private SectionHeader portHeader;

    /**
     * Creates a dialog for editing the settings of a specific account.
     *
     * @param parent            the parent dialog.
     * @param modal             true if this dialog is to be modal in the application.
     * @param mailboxController the mailbox controller.
     * @param serverProber      the object used to test server connections; null hides the test button.
     * @param protocol          the protocol type: 0=POP, 1=IMAP, 2=Gmail IMAP
     * @param existingAccounts  the existing accounts, checked for duplicate addresses.
     * @param appContext        the application context.
     * @param application       the application object for accessing client-wide resources.
     */
    public AccountSettingsDialog(Dialog parent, boolean modal, MailboxController mailboxController,
                                 ServerProber serverProber, int protocol, List existingAccounts,
                                 AppContext appContext, AppContext application) {
        super(parent, modal);

        // Must run first: every widget field used below, including those read by registerListeners
        // and populateFields, is created there.
        initComponents();
        // Wraps the content pane's current layout, which already holds cardPanel at CENTER, in
        // DialogLayout; the later adds with "North", "South" and "overlay" go through the wrapper.
        // The cast throws ClassCastException unless the current layout implements LayoutManager2.
        getContentPane().setLayout(new DialogLayout((LayoutManager2) getContentPane().getLayout()));

        this.mailboxController = mailboxController;
        this.protocol = protocol;
        this.existingAccounts = existingAccounts;

        // The progress overlay starts hidden; testAccount and autoConfigureFromDomain make it
        // visible while their work runs. Added at index 0, it is first in the content pane's child
        // order, which Swing paints last, so it lies over the cards.
        busyOverlay = ComponentFactory.create(OverlayStyle.PROGRESS, false);
        busyOverlay.setBounds(0, 0, 100, 100);
        busyOverlay.setVisible(false);
        getContentPane().add(busyOverlay, "overlay", 0);

        // These three controls are hidden for every protocol. populateFields still loads their
        // values and saveFieldsTo still saves them, so their stored state passes through
        // unchanged.
        rememberPassword.setVisible(false);
        rememberOutgoingPassword.setVisible(false);
        removeWhenDeleted.setVisible(false);

        this.application = application;
        this.appContext = appContext;
        this.serverProber = serverProber;
        // Must follow the assignment of application above. account.ownerCode further down reads
        // from this pool, so this line must also come before that.
        this.globalPool = this.application.getGlobalPool();

        // Set up timeout slider
        timeoutSlider.addChangeListener(e -> updateTimeoutLabel());
        // Replaces the literal text that initComponents put into this label with the word from the
        // shared locale bundle.
        minutesLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "minutes"));
        ((TimeoutSlider) timeoutSlider).setDefaultValue(120);

        // Days before removal from the server: 1 to 100 in steps of 1, starting at 5.
        // populateFields always stores the account's value into it right after, writing 7 when the
        // account holds 0, so the 5 is overwritten at once.
        final SpinnerNumberModel spinModel = new SpinnerNumberModel(5, 1, 100, 1);
        removeAfterDays.setModel(spinModel);

        // Minutes between checks for new messages, 1 to 120, starting at 10. populateFields copies
        // account.checkInterval into it only when that is above 0, and saveFieldsTo reads it only
        // when checkNewMessages is ticked.
        final SpinnerNumberModel timeoutModel = new SpinnerNumberModel(10, 1, 120, 1);
        checkIntervalSpinner.setModel(timeoutModel);

        // Header and button bar
        final BannerPanel banner = new BannerPanel(messengerBundle.getString(
                "Internet_E-mail_Settings"), messengerBundle.getString(
                "EmailSettingsBanner"), IconLoader.load("EmailSettings"));
        getContentPane().add(banner, "North");
        banner.setBusy(true);

        buttonBar = new ButtonBar(this, this, false, null);
        getContentPane().add(buttonBar, "South");

        // registerListeners reads serverProber to decide whether the test button is shown, so it
        // must run after that field is assigned above.
        registerListeners();

        // Both IMAP kinds relabel the incoming server and hide the POP-only authentication and
        // mail delivery controls. For protocol 0 these stay as initComponents left them.
        if (protocol == 1 || protocol == 2) {
            incomingServerLabel.setText(
                    messengerBundle.getString("Incoming_mail_server(IMAP):"));
            secureAuthCheck.setVisible(false);
            leaveCopyOnServer.setVisible(false);
            removeAfterCheck.setVisible(false);
            removeWhenDeleted.setVisible(false);
            mailDeliveryHeader.setVisible(false);
            removeAfterDays.setVisible(false);
            daysLabel.setVisible(false);
        }

        // Initial default configuration
        account = new MessageContent();
        // A fresh account is built first so the dialog can serve a new entry; detectServers later
        // swaps in an existing one. The owner code comes from the pool's user ID.
        account.ownerCode = this.globalPool.getUserIDCode();
        // Protocol 1 changes only the incoming port and the junk setting. Protocol 2 also presets
        // SSL on both sides, 993 incoming and 465 outgoing, fixed server names and a sent-folder
        // path. populateFields then shows these values, and the path makes copySentItems start
        // ticked.
        if (protocol == 1) {
            account.incomingPort = 143;
            account.junkFilter = false;
        } else if (protocol == 2) {
            // Defaults for Gmail
            account.incomingSsl = true;
            account.incomingPort = 993;
            account.incomingHost = "imap.gmail.com";
            account.junkFilter = false;
            account.outgoingSsl = true;
            account.outgoingPort = 465;
            account.outgoingServer = "smtp.gmail.com";
            account.sentItemsPath = "[Gmail]/Sent Mail";
        }

        // The trees must exist before populateFields, which calls setTreeEnabled on both of them.
        sentFolders = new FolderTreePanel(0);
        deletedFolders = new FolderTreePanel(1);

        sentFolderPanel.add(sentFolders);
        deletedFolderPanel.add(deletedFolders);

        // Fills the widgets from account. The attachment-folder document listener is attached only
        // afterwards, so the text set here does not trigger updateAttachmentPath. The explicit
        // call below computes the path once instead.
        populateFields();
        updateAttachmentPath();

        PopupMenuUtils.install(this, true, true);

        // Setup listeners
        attachmentFolderField.getDocument().addDocumentListener(this);
    }

    /**
     * Gives each control an action command and routes all of them to actionPerformed. Several
     * controls share a command, so one handler serves a group; FolderAction is shared by two
     * checkboxes, and actionPerformed tells them apart by event source. With no serverProber, the
     * test button and its disclaimer are hidden, so the user cannot start a connection test.
     */
    private void registerListeners() {
        // Set up test action
        testButton.setActionCommand("Test1Action"); // NOI18N
        testButton.addActionListener(this);
        if (serverProber == null) {
            testDisclaimerLabel.setVisible(false);
            testButton.setVisible(false);
        }

        // Either POP connect radio changes whether the junk filter checkbox may be used.
        popFromUvc.setActionCommand("ProxyAction"); // NOI18N
        popFromUvc.addActionListener(this);
        popFromLocal.setActionCommand("ProxyAction"); // NOI18N
        popFromLocal.addActionListener(this);

        // All outgoing server and authentication controls refresh the same set of enabled states.
        useUvcSmtp.setActionCommand("SendEmailAction"); // NOI18N
        useUvcSmtp.addActionListener(this);
        useCustomSmtp.setActionCommand("SendEmailAction"); // NOI18N
        useCustomSmtp.addActionListener(this);
        outgoingAuthCheck.setActionCommand("SendEmailAction"); // NOI18N
        outgoingAuthCheck.addActionListener(this);
        sameAsIncoming.setActionCommand("SendEmailAction"); // NOI18N
        sameAsIncoming.addActionListener(this);
        logOnUsing.setActionCommand("SendEmailAction"); // NOI18N
        logOnUsing.addActionListener(this);

        // A change to either box refreshes which server deletion options can be changed.
        leaveCopyOnServer.setActionCommand("DeleteAction"); // NOI18N
        leaveCopyOnServer.addActionListener(this);
        removeAfterCheck.setActionCommand("DeleteAction"); // NOI18N
        removeAfterCheck.addActionListener(this);

        // Only the incoming SSL box rewrites a port. outgoingSsl has no listener, so toggling it
        // leaves outgoingPortField as typed.
        incomingSsl.setActionCommand("PortAction"); // NOI18N
        incomingSsl.addActionListener(this);
        checkNewMessages.setActionCommand("SyncAccountAction");
        checkNewMessages.addActionListener(this);
        useDefaultsButton.setActionCommand("ResetAction");
        useDefaultsButton.addActionListener(this);
        copySentItems.setActionCommand("FolderAction");
        copySentItems.addActionListener(this);
        moveDeletedItems.setActionCommand("FolderAction");
        moveDeletedItems.addActionListener(this);
    }

    /**
     * Process the action command.
     *
     * @param e the action event record.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd == "Test1Action") {
            testAccount(e);
        } else if (cmd == "ProxyAction") {
            updateJunkFilterState();
        } else if (cmd == "SendEmailAction") {
            updateOutgoingAuthState();
        } else if (cmd == "DeleteAction") {
            updateRemoveAfterState();
        } else if (cmd == "PortAction") {
            updatePortFromSsl(e);
        } else if (cmd == "SyncAccountAction") {
            checkIntervalSpinner.setEnabled(checkNewMessages.isSelected());
        } else if (cmd == "ResetAction") {
            resetPorts(e);
        } else if (cmd == "FolderAction") {
            // Only copySentItems and moveDeletedItems carry FolderAction, so any other source here
            // is moveDeletedItems. Each box enables its own tree to match its selection.
            if (e.getSource() == copySentItems) {
                sentFolders.setTreeEnabled(copySentItems.isSelected());
            } else {
                deletedFolders.setTreeEnabled(moveDeletedItems.isSelected());
            }
        }
    }

    /**
     * Loads an existing account into the dialog in the background.
     *
     * @param decryptionIndex the index of the account.
     * @param pca             the account to edit.
     */
    public void detectServers(int decryptionIndex, MessageContent pca) {
        // The index and account are stored first, so the AccountLoadTask given this dialog works
        // on the account passed in. This method sets the wait cursor and does not reset it.
        accountIndex = decryptionIndex;
        account = pca;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        application.getThreadPool().invokeInBackground(new AccountLoadTask(this));
    }

    /**
     * Fills in all the fields for an account.
     */
    final void populateFields() {
        // Keeps the loaded address as the baseline for autoFillFromEmail. Fields that still equal
        // it follow later changes to the address.
        originalAddress = account.emailAddress;

        accountNameField.setText(account.accountName);
        organizationField.setText(account.organization);
        emailNameField.setText(account.displayName);
        emailAddressField.setText(account.emailAddress);
        replyAddressField.setText(account.replyAddress);
        incomingServerField.setText(account.incomingHost);
        userNameField.setText(account.userName);
        passwordField.setText(account.password);
        rememberPassword.setSelected(account.rememberPassword);
        secureAuthCheck.setSelected(account.secureAuth);
        // outgoingAuthMode is 0 for no authentication, 1 to reuse the incoming credentials and 2
        // for separate credentials; saveFieldsTo writes the same three values back. With 0,
        // neither radio is selected here, and if the user then ticks the box without choosing a
        // radio, the account saves as mode 2.
        outgoingAuthCheck.setSelected(account.outgoingAuthMode > 0);
        sameAsIncoming.setSelected(account.outgoingAuthMode == 1);
        logOnUsing.setSelected(account.outgoingAuthMode == 2);
        outgoingUserField.setText(account.outgoingUserName);
        outgoingPasswordField.setText(account.outgoingPassword);
        rememberOutgoingPassword.setSelected(account.rememberOutgoingPassword);

        incomingPortField.setText(Integer.toString(account.incomingPort));
        outgoingPortField.setText(Integer.toString(account.outgoingPort));
        incomingSsl.setSelected(account.incomingSsl);
        outgoingSsl.setSelected(account.outgoingSsl);
        useTls.setSelected(account.useTls);
        leaveCopyOnServer.setSelected(account.leaveOnServer);
        // Zero counts as unset and becomes 7 days. The change is written into account itself, not
        // just into the spinner.
        if (account.removeAfterDays == 0) {
            account.removeAfterDays = 7;
        }
        removeAfterDays.setValue(account.removeAfterDays);

        // In deleteFlags, bit value 1 means remove after the day count and 2 means remove when
        // deleted. Example: 3 ticks both boxes, and 2 ticks only the second. Other bits are
        // ignored here and kept by saveFieldsTo.
        removeAfterCheck.setSelected((account.deleteFlags & 1) > 0);
        removeWhenDeleted.setSelected((account.deleteFlags & 2) > 0);

        // isUvcSmtp picks the SMTP radio. The stored server name goes into the text field unless
        // it is the placeholder literal that saveFieldsTo writes for an empty field; in that case
        // the field keeps its current text.
        if (account.isUvcSmtp()) {
            useUvcSmtp.setSelected(true);
        } else {
            useCustomSmtp.setSelected(true);
        }
        if (!"UVC".equals(account.outgoingServer)) {
            outgoingServerField.setText(account.outgoingServer);
        }
        // junkFilter is shown only when the proxy option is on. Otherwise the checkbox keeps its
        // earlier state, and updateJunkFilterState disables it.
        if (account.isProxyEnabled()) {
            popFromUvc.setSelected(true);
            junkFilterCheck.setSelected(account.junkFilter);
        } else {
            popFromLocal.setSelected(true);
        }

        // The timeout is in seconds. The slider's range is 10 to 600, and its model clamps a
        // stored value outside that range to the nearest end.
        timeoutSlider.setValue(account.timeout);
        // An interval of 0 or less means no automatic checking. In that case the box and spinner
        // are not touched, so a fresh dialog leaves them clear and at 10.
        if (account.checkInterval > 0) {
            checkNewMessages.setSelected(true);
            checkIntervalSpinner.setValue(account.checkInterval);
        }

        // A null or empty folder becomes the default name, written into account itself. Under a
        // sandbox restriction the field is shown but cannot be edited.
        if (account.attachmentFolder == null || account.attachmentFolder.length() == 0) {
            account.attachmentFolder = "MyEmailAttachments";
        }
        attachmentFolderField.setText(account.attachmentFolder);
        attachmentFolderField.setEnabled(!application.isSandboxRestricted());
        // Only bit value 1 of blockRemoteImages drives the checkbox; saveFieldsTo keeps bit values
        // 2 to 128.
        blockRemoteImages.setSelected((account.blockRemoteImages & 1) > 0);

        // The low two bits of receiptMode choose the radio: 0 never, 1 ask, 2 always. A value of 3
        // matches no branch, so the previous selection stays; on a fresh dialog that is
        // receiptAsk, selected in initComponents.
        if ((account.receiptMode & 3) == 0) {
            receiptNever.setSelected(true);
        } else if ((account.receiptMode & 3) == 1) {
            receiptAsk.setSelected(true);
        } else if ((account.receiptMode & 3) == 2) {
            receiptAlways.setSelected(true);
        }

        // Copying sent items counts as on when either a folder code or a non-empty path is stored;
        // deleted items are judged by path alone. The trees are then enabled to match, as the
        // FolderAction handler does later.
        copySentItems.setSelected(account.sentItemsFolderCode != 0 ||
                                  (account.sentItemsPath != null && account.sentItemsPath.length() > 0));
        moveDeletedItems.setSelected(account.deletedFolderPath != null &&
                                     account.deletedFolderPath.length() > 0);
        sentFolders.setTreeEnabled(copySentItems.isSelected());
        deletedFolders.setTreeEnabled(moveDeletedItems.isSelected());

        // These enable-state and label updates depend on the selections just made. They must run
        // after them, or they would reflect the defaults from initComponents.
        updateOutgoingAuthState();
        updateJunkFilterState();
        updateRemoveAfterState();
        updateTimeoutLabel();
    }

    /**
     * Creates every widget, then lays out the five cards with GridBagLayout and adds them to
     * cardPanel as Panel1 to Panel5 in step order: user information, servers, ports and
     * connection, privacy and attachments, folders. Row numbers leave gaps, which GridBagLayout
     * skips, so the numbers only fix the order. The first four cards end with a filler at a high
     * row that takes the spare height; on the folder card the two trees share it instead.
     */
    private void initComponents() {
        outgoingAuthGroup = new ButtonGroup();
        receiptGroup = new ButtonGroup();
        smtpGroup = new ButtonGroup();
        popConnectGroup = new ButtonGroup();
        cardPanel = new JPanel();
        userInfoPanel = new JPanel();
        userNameLabel = new JLabel();
        // FormTextField, PathField and the slider and spinner subclasses are stored in plain Swing
        // field types. Code that needs a subclass method casts, as the constructor does for
        // TimeoutSlider.
        userNameField = new FormTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        userInfoHeader = new SectionHeader();
        logonHeader = new SectionHeader();
        yourNameLabel = new JLabel();
        emailNameField = new FormTextField();
        addressLabel = new JLabel();
        emailAddressField = new FormTextField();
        rememberPassword = new JCheckBox();
        secureAuthCheck = new JCheckBox();
        mailAccountHeader = new SectionHeader();
        accountNameLabel = new JLabel();
        accountNameField = new FormTextField();
        otherInfoHeader = new SectionHeader();
        organizationLabel = new JLabel();
        organizationField = new FormTextField();
        replyLabel = new JLabel();
        replyAddressField = new FormTextField();
        emptyPanel = new JPanel();
        serverPanel = new JPanel();
        outgoingHeader = new SectionHeader();
        outgoingAuthCheck = new JCheckBox();
        sameAsIncoming = new JRadioButton();
        logOnUsing = new JRadioButton();
        outgoingUserLabel = new JLabel();
        outgoingUserField = new FormTextField();
        outgoingPasswordLabel = new JLabel();
        outgoingPasswordField = new JPasswordField();
        rememberOutgoingPassword = new JCheckBox();
        smtpChoicePanel = new JPanel();
        useCustomSmtp = new JRadioButton();
        useUvcSmtp = new JRadioButton();
        outgoingServerLabel = new JLabel();
        outgoingServerField = new FormTextField();
        outgoingFiller = new JPanel();
        serverInfoHeader = new SectionHeader();
        incomingServerLabel = new JLabel();
        incomingServerField = new FormTextField();
        testDisclaimerLabel = new WarningLabel(LabelStyle.WARNING);
        testButton = new ToolbarAction();
        connectOptionsPanel = new JPanel();
        popFromUvc = new JRadioButton();
        popFromLocal = new JRadioButton();
        junkFilterCheck = new JCheckBox();
        portPanel = new JPanel();
        portHeader = new SectionHeader();
        incomingPortLabel = new JLabel();
        incomingPortField = new FormTextField();
        connectionHeader = new SectionHeader();
        outgoingSsl = new JCheckBox();
        leaveCopyOnServer = new JCheckBox();
        removeAfterCheck = new JCheckBox();
        outgoingPortLabel = new JLabel();
        outgoingPortField = new FormTextField();
        incomingSsl = new JCheckBox();
        useDefaultsButton = new ToolbarAction();
        removeWhenDeleted = new JCheckBox();
        removeAfterDays = new IntSpinner(4);
        daysLabel = new JLabel();
        mailDeliveryHeader = new SectionHeader();
        timeoutLabel = new JLabel();
        timeoutSlider = new TimeoutSlider();
        timeoutValueLabel = new JLabel();
        portFiller = new JPanel();
        checkIntervalSpinner = new IntSpinner(4);
        minutesLabel = new JLabel();
        useTls = new JCheckBox();
        checkNewMessages = new JCheckBox();
        privacyPanel = new JPanel();
        privacyHeader = new SectionHeader();
        blockRemoteImages = new JCheckBox();
        attachmentHeader = new SectionHeader();
        attachmentFolderLabel = new JLabel();
        attachmentPathField = new PathField();
        attachmentFolderField = new FormTextField();
        receiptLabel = new JLabel();
        receiptNever = new JRadioButton();
        receiptAsk = new JRadioButton();
        receiptAlways = new JRadioButton();
        attachmentPathInfo = new WarningLabel(LabelStyle.WARNING);
        privacyFiller = new JPanel();
        folderPanel = new JPanel();
        copiesHeader = new SectionHeader();
        copySentItems = new JCheckBox();
        moveDeletedItems = new JCheckBox();
        sentFolderPanel = new JPanel();
        deletedFolderPanel = new JPanel();
        folderFiller = new JPanel();

        setTitle(messengerBundle.getString("Internet_E-mail_Settings"));

        cardPanel.setLayout(new CardLayout());

        userInfoPanel.setLayout(new GridBagLayout());

        userNameLabel.setLabelFor(userNameField);
        userNameLabel.setText(messengerBundle.getString("User_Name"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(userNameLabel, gridBagConstraints1);

        userNameField.setColumns(20);
        // setDocument replaces the field's document, so any listener added to the old one would be
        // lost. attachmentFolderField is the one text field that keeps its own document, and the
        // constructor attaches its listener after this method.
        userNameField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 6;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(userNameField, gridBagConstraints2);

        passwordLabel.setLabelFor(passwordField);
        passwordLabel.setText(messengerBundle.getString("Password"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 7;
        gridBagConstraints3.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints3.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(passwordLabel, gridBagConstraints3);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 7;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(passwordField, gridBagConstraints4);

        userInfoHeader.setTitle(messengerBundle.getString("User_Information"));
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.insets = new Insets(15, 10, 0, 10);
        userInfoPanel.add(userInfoHeader, gridBagConstraints5);

        logonHeader.setTitle(messengerBundle.getString("Logon_Information"));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 5;
        gridBagConstraints6.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new Insets(15, 10, 0, 10);
        userInfoPanel.add(logonHeader, gridBagConstraints6);

        yourNameLabel.setLabelFor(emailNameField);
        yourNameLabel.setText(messengerBundle.getString("Your_Email_Name:"));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints7.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(yourNameLabel, gridBagConstraints7);

        emailNameField.setColumns(20);
        emailNameField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(emailNameField, gridBagConstraints8);

        addressLabel.setLabelFor(emailAddressField);
        addressLabel.setText(messengerBundle.getString("E-mail_Address:"));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints9.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(addressLabel, gridBagConstraints9);

        emailAddressField.setColumns(20);
        emailAddressField.setDocument(new LimitedDocument(255, false));
        // The focus handler is given this dialog and is attached before any account is loaded. The
        // programmatic setText calls in populateFields do not fire focus events.
        emailAddressField.addFocusListener(new FocusLostHandler(this));
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 2;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(emailAddressField, gridBagConstraints10);

        // Selected by default but hidden by the constructor; populateFields overwrites it from
        // account.rememberPassword.
        rememberPassword.setSelected(true);
        rememberPassword.setText(messengerBundle.getString("Remember_password"));
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 8;
        gridBagConstraints11.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints11.insets = new Insets(5, 20, 0, 0);
        userInfoPanel.add(rememberPassword, gridBagConstraints11);

        secureAuthCheck.setText(messengerBundle.getString(
                "Log_on_using_Secure_Password_Authentication"));
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 9;
        gridBagConstraints12.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints12.insets = new Insets(5, 20, 0, 10);
        userInfoPanel.add(secureAuthCheck, gridBagConstraints12);

        mailAccountHeader.setTitle(messengerBundle.getString("Mail_Account"));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 19;
        gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new Insets(15, 10, 0, 10);
        userInfoPanel.add(mailAccountHeader, gridBagConstraints13);

        accountNameLabel.setLabelFor(emailNameField);
        accountNameLabel.setText(messengerBundle.getString("Account_Name:"));
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 20;
        gridBagConstraints14.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints14.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(accountNameLabel, gridBagConstraints14);

        accountNameField.setColumns(20);
        accountNameField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 1;
        gridBagConstraints15.gridy = 20;
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(accountNameField, gridBagConstraints15);

        otherInfoHeader.setTitle(messengerBundle.getString("Other_User_Information"));
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 15;
        gridBagConstraints16.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints16.insets = new Insets(15, 10, 0, 10);
        userInfoPanel.add(otherInfoHeader, gridBagConstraints16);

        organizationLabel.setLabelFor(userNameField);
        organizationLabel.setText(messengerBundle.getString("Organization:"));
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 16;
        gridBagConstraints17.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints17.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(organizationLabel, gridBagConstraints17);

        organizationField.setColumns(20);
        organizationField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 1;
        gridBagConstraints18.gridy = 16;
        gridBagConstraints18.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints18.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(organizationField, gridBagConstraints18);

        replyLabel.setLabelFor(emailAddressField);
        replyLabel.setText(messengerBundle.getString("Reply_E-mail:"));
        GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 0;
        gridBagConstraints19.gridy = 17;
        gridBagConstraints19.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints19.insets = new Insets(10, 20, 0, 0);
        userInfoPanel.add(replyLabel, gridBagConstraints19);

        replyAddressField.setColumns(20);
        replyAddressField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.gridx = 1;
        gridBagConstraints20.gridy = 17;
        gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints20.weightx = 1.0;
        gridBagConstraints20.insets = new Insets(10, 20, 0, 10);
        userInfoPanel.add(replyAddressField, gridBagConstraints20);

        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 0;
        gridBagConstraints21.gridy = 40;
        gridBagConstraints21.gridwidth = GridBagConstraints.REMAINDER;
        // Spare vertical space goes to this empty row 40, which keeps the filled rows at the top
        // of the card.
        gridBagConstraints21.weighty = 1.0;
        userInfoPanel.add(emptyPanel, gridBagConstraints21);

        // The card name must match showStep, which builds "Panel" plus the step index plus one.
        cardPanel.add(userInfoPanel, "Panel1");

        serverPanel.setLayout(new GridBagLayout());

        // Server card rows: 5 to 7 hold the incoming server and POP connect options, 16 to 24 the
        // outgoing server and its authentication, and 28 and 29 the test disclaimer and button.
        outgoingHeader.setTitle(messengerBundle.getString("Outgoing_Server"));
        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 16;
        gridBagConstraints22.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints22.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints22.insets = new Insets(15, 10, 0, 10);
        serverPanel.add(outgoingHeader, gridBagConstraints22);

        // Ticked by default; populateFields overwrites it from outgoingAuthMode.
        outgoingAuthCheck.setSelected(true);
        outgoingAuthCheck.setText(messengerBundle.getString(
                "Outgoing_server_requires_authentication"));
        GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
        gridBagConstraints24.gridx = 0;
        gridBagConstraints24.gridy = 19;
        gridBagConstraints24.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints24.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints24.insets = new Insets(10, 20, 0, 0);
        serverPanel.add(outgoingAuthCheck, gridBagConstraints24);

        // sameAsIncoming and logOnUsing share outgoingAuthGroup, so at most one is selected.
        // saveFieldsTo reads only sameAsIncoming and treats anything else as mode 2.
        outgoingAuthGroup.add(sameAsIncoming);
        sameAsIncoming.setText(messengerBundle.getString(
                "Use_same_settings_as_my_incoming_mail_server"));
        GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
        gridBagConstraints25.gridx = 0;
        gridBagConstraints25.gridy = 20;
        gridBagConstraints25.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints25.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints25.insets = new Insets(5, 30, 0, 0);
        serverPanel.add(sameAsIncoming, gridBagConstraints25);

        outgoingAuthGroup.add(logOnUsing);
        logOnUsing.setText(messengerBundle.getString("Log_on_using"));
        GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 21;
        gridBagConstraints26.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints26.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints26.insets = new Insets(0, 30, 0, 0);
        serverPanel.add(logOnUsing, gridBagConstraints26);

        outgoingUserLabel.setLabelFor(userNameField);
        outgoingUserLabel.setText(messengerBundle.getString("User_Name"));
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.gridx = 0;
        gridBagConstraints27.gridy = 22;
        gridBagConstraints27.anchor = GridBagConstraints.WEST;
        gridBagConstraints27.insets = new Insets(5, 80, 0, 0);
        serverPanel.add(outgoingUserLabel, gridBagConstraints27);

        outgoingUserField.setColumns(20);
        outgoingUserField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
        gridBagConstraints28.gridx = 1;
        gridBagConstraints28.gridy = 22;
        gridBagConstraints28.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints28.insets = new Insets(5, 20, 0, 10);
        serverPanel.add(outgoingUserField, gridBagConstraints28);

        outgoingPasswordLabel.setLabelFor(passwordField);
        outgoingPasswordLabel.setText(messengerBundle.getString("Password"));
        GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
        gridBagConstraints29.gridx = 0;
        gridBagConstraints29.gridy = 23;
        gridBagConstraints29.anchor = GridBagConstraints.WEST;
        gridBagConstraints29.insets = new Insets(10, 80, 0, 0);
        serverPanel.add(outgoingPasswordLabel, gridBagConstraints29);

        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.gridx = 1;
        gridBagConstraints30.gridy = 23;
        gridBagConstraints30.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints30.insets = new Insets(10, 20, 0, 10);
        serverPanel.add(outgoingPasswordField, gridBagConstraints30);

        rememberOutgoingPassword.setSelected(true);
        rememberOutgoingPassword.setText(messengerBundle.getString("Remember_password"));
        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 1;
        gridBagConstraints31.gridy = 24;
        gridBagConstraints31.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints31.insets = new Insets(5, 20, 0, 0);
        serverPanel.add(rememberOutgoingPassword, gridBagConstraints31);

        // A leading flow layout with a 10 pixel gap keeps the two SMTP radios on one line.
        smtpChoicePanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 0));

        smtpGroup.add(useCustomSmtp);
        // The custom SMTP radio is the default until populateFields chooses one from isUvcSmtp.
        useCustomSmtp.setSelected(true);
        useCustomSmtp.setText(messengerBundle.getString("UseCustomSMTPServer"));
        smtpChoicePanel.add(useCustomSmtp);

        smtpGroup.add(useUvcSmtp);
        useUvcSmtp.setText(messengerBundle.getString("UseUVCBuiltInSMTPServer"));
        smtpChoicePanel.add(useUvcSmtp);

        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        gridBagConstraints34.gridx = 0;
        gridBagConstraints34.gridy = 17;
        gridBagConstraints34.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints34.fill = GridBagConstraints.BOTH;
        gridBagConstraints34.insets = new Insets(10, 10, 0, 5);
        serverPanel.add(smtpChoicePanel, gridBagConstraints34);

        outgoingServerLabel.setLabelFor(outgoingServerField);
        outgoingServerLabel.setText(messengerBundle.getString("Outgoing_mail_server:"));
        GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        gridBagConstraints35.gridy = 18;
        gridBagConstraints35.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints35.insets = new Insets(10, 20, 0, 0);
        serverPanel.add(outgoingServerLabel, gridBagConstraints35);

        outgoingServerField.setColumns(20);
        outgoingServerField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
        gridBagConstraints36.gridx = 1;
        gridBagConstraints36.gridy = 18;
        gridBagConstraints36.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints36.insets = new Insets(10, 20, 0, 10);
        serverPanel.add(outgoingServerField, gridBagConstraints36);

        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.gridx = 0;
        gridBagConstraints37.gridy = 40;
        gridBagConstraints37.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints37.weighty = 1.0;
        serverPanel.add(outgoingFiller, gridBagConstraints37);

        serverInfoHeader.setTitle(messengerBundle.getString("Server_Information"));
        GridBagConstraints gridBagConstraints40 = new GridBagConstraints();
        gridBagConstraints40.gridx = 0;
        gridBagConstraints40.gridy = 5;
        gridBagConstraints40.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints40.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints40.insets = new Insets(15, 10, 0, 10);
        serverPanel.add(serverInfoHeader, gridBagConstraints40);

        incomingServerLabel.setLabelFor(incomingServerField);
        incomingServerLabel.setText(messengerBundle.getString("Incoming_mail_server:"));
        GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
        gridBagConstraints41.gridx = 0;
        gridBagConstraints41.gridy = 6;
        gridBagConstraints41.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints41.insets = new Insets(10, 20, 0, 0);
        serverPanel.add(incomingServerLabel, gridBagConstraints41);

        incomingServerField.setColumns(20);
        incomingServerField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
        gridBagConstraints42.gridx = 1;
        gridBagConstraints42.gridy = 6;
        gridBagConstraints42.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints42.weightx = 1.0;
        gridBagConstraints42.insets = new Insets(10, 20, 0, 10);
        serverPanel.add(incomingServerField, gridBagConstraints42);

        testDisclaimerLabel.setText(messengerBundle.getString("TestDisclaimerLabel"));
        GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
        gridBagConstraints44.gridx = 0;
        gridBagConstraints44.gridy = 28;
        gridBagConstraints44.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints44.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints44.insets = new Insets(10, 10, 0, 10);
        serverPanel.add(testDisclaimerLabel, gridBagConstraints44);

        testButton.setText(messengerBundle.getString("Test_Account_Settings"));
        GridBagConstraints gridBagConstraints45 = new GridBagConstraints();
        gridBagConstraints45.gridx = 0;
        gridBagConstraints45.gridy = 29;
        gridBagConstraints45.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints45.insets = new Insets(5, 10, 10, 0);
        serverPanel.add(testButton, gridBagConstraints45);

        // One column with any number of rows, 2 pixels apart, holding the two POP connect radios
        // and the junk filter box.
        connectOptionsPanel.setLayout(new GridLayout(0, 1, 0, 2));

        popConnectGroup.add(popFromUvc);
        // The proxy option starts selected; populateFields selects one of the pair from
        // isProxyEnabled.
        popFromUvc.setSelected(true);
        popFromUvc.setText(messengerBundle.getString("ConnectToPOPFromUVCServer"));
        connectOptionsPanel.add(popFromUvc);

        popConnectGroup.add(popFromLocal);
        popFromLocal.setText(messengerBundle.getString("ConnectToPOPFromLocalComputer"));
        connectOptionsPanel.add(popFromLocal);

        junkFilterCheck.setText(messengerBundle.getString("Enable_Junk_Filter"));
        connectOptionsPanel.add(junkFilterCheck);

        GridBagConstraints gridBagConstraints46 = new GridBagConstraints();
        gridBagConstraints46.gridx = 0;
        gridBagConstraints46.gridy = 7;
        gridBagConstraints46.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints46.fill = GridBagConstraints.BOTH;
        gridBagConstraints46.insets = new Insets(10, 20, 0, 5);
        serverPanel.add(connectOptionsPanel, gridBagConstraints46);

        cardPanel.add(serverPanel, "Panel2");

        // Port card rows: 0 to 5 hold the ports, encryption and TLS, with the defaults button
        // beside the incoming port; 9 to 11 the timeout and check interval; 13 to 16 the POP
        // delivery options; 18 the filler.
        portPanel.setLayout(new GridBagLayout());

        portHeader.setTitle(messengerBundle.getString("Server_Port_Numbers"));
        GridBagConstraints gridBagConstraints47 = new GridBagConstraints();
        gridBagConstraints47.gridx = 0;
        gridBagConstraints47.gridy = 0;
        gridBagConstraints47.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints47.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints47.weightx = 1.0;
        gridBagConstraints47.insets = new Insets(15, 10, 0, 10);
        portPanel.add(portHeader, gridBagConstraints47);

        incomingPortLabel.setLabelFor(incomingPortField);
        incomingPortLabel.setText(messengerBundle.getString("Incoming_server_port:"));
        GridBagConstraints gridBagConstraints49 = new GridBagConstraints();
        gridBagConstraints49.gridx = 0;
        gridBagConstraints49.gridy = 1;
        gridBagConstraints49.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints49.insets = new Insets(10, 20, 0, 0);
        portPanel.add(incomingPortLabel, gridBagConstraints49);

        // Five columns set only the preferred width. saveFieldsTo turns the text into a number
        // through NumberUtils.parseInt with a protocol default.
        incomingPortField.setColumns(5);
        incomingPortField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints50 = new GridBagConstraints();
        gridBagConstraints50.gridx = 1;
        gridBagConstraints50.gridy = 1;
        gridBagConstraints50.gridwidth = 2;
        gridBagConstraints50.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints50.insets = new Insets(10, 20, 0, 0);
        portPanel.add(incomingPortField, gridBagConstraints50);

        connectionHeader.setTitle(messengerBundle.getString("Connection_Settings"));
        GridBagConstraints gridBagConstraints51 = new GridBagConstraints();
        gridBagConstraints51.gridx = 0;
        gridBagConstraints51.gridy = 9;
        gridBagConstraints51.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints51.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints51.insets = new Insets(15, 10, 0, 10);
        portPanel.add(connectionHeader, gridBagConstraints51);

        outgoingSsl.setText(messengerBundle.getString("This_server_requires_an_encrypted_connection"));
        GridBagConstraints gridBagConstraints52 = new GridBagConstraints();
        gridBagConstraints52.gridx = 0;
        gridBagConstraints52.gridy = 4;
        gridBagConstraints52.gridwidth = 5;
        gridBagConstraints52.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints52.insets = new Insets(5, 30, 0, 0);
        portPanel.add(outgoingSsl, gridBagConstraints52);

        leaveCopyOnServer.setSelected(true);
        leaveCopyOnServer.setText(messengerBundle.getString("Leave_a_copy_of_messages_on_the_server"));
        GridBagConstraints gridBagConstraints53 = new GridBagConstraints();
        gridBagConstraints53.gridx = 0;
        gridBagConstraints53.gridy = 14;
        gridBagConstraints53.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints53.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints53.insets = new Insets(5, 20, 0, 0);
        portPanel.add(leaveCopyOnServer, gridBagConstraints53);

        removeAfterCheck.setText(messengerBundle.getString("Remove_from_server_after"));
        GridBagConstraints gridBagConstraints54 = new GridBagConstraints();
        gridBagConstraints54.gridx = 0;
        gridBagConstraints54.gridy = 15;
        gridBagConstraints54.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints54.insets = new Insets(5, 30, 0, 0);
        portPanel.add(removeAfterCheck, gridBagConstraints54);

        outgoingPortLabel.setLabelFor(outgoingPortField);
        outgoingPortLabel.setText(messengerBundle.getString("Outgoing_server_port:"));
        GridBagConstraints gridBagConstraints55 = new GridBagConstraints();
        gridBagConstraints55.gridx = 0;
        gridBagConstraints55.gridy = 3;
        gridBagConstraints55.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints55.insets = new Insets(10, 20, 0, 0);
        portPanel.add(outgoingPortLabel, gridBagConstraints55);

        outgoingPortField.setColumns(5);
        outgoingPortField.setDocument(new LimitedDocument(255, false));
        GridBagConstraints gridBagConstraints56 = new GridBagConstraints();
        gridBagConstraints56.gridx = 1;
        gridBagConstraints56.gridy = 3;
        gridBagConstraints56.gridwidth = 2;
        gridBagConstraints56.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints56.insets = new Insets(10, 20, 0, 10);
        portPanel.add(outgoingPortField, gridBagConstraints56);

        incomingSsl.setText(messengerBundle.getString("This_server_requires_an_encrypted_connection"));
        GridBagConstraints gridBagConstraints57 = new GridBagConstraints();
        gridBagConstraints57.gridx = 0;
        gridBagConstraints57.gridy = 2;
        gridBagConstraints57.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints57.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints57.insets = new Insets(5, 30, 0, 0);
        portPanel.add(incomingSsl, gridBagConstraints57);

        // Carries ResetAction, which runs resetPorts and rewrites both port fields and both
        // encryption boxes.
        useDefaultsButton.setText(messengerBundle.getString("Use_Defaults"));
        GridBagConstraints gridBagConstraints58 = new GridBagConstraints();
        gridBagConstraints58.gridx = 3;
        gridBagConstraints58.gridy = 1;
        gridBagConstraints58.gridwidth = 2;
        gridBagConstraints58.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints58.insets = new Insets(10, 10, 0, 10);
        portPanel.add(useDefaultsButton, gridBagConstraints58);

        removeWhenDeleted.setText(messengerBundle.getString("Remove_from_server_when_deleted"));
        GridBagConstraints gridBagConstraints59 = new GridBagConstraints();
        gridBagConstraints59.gridx = 0;
        gridBagConstraints59.gridy = 16;
        gridBagConstraints59.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints59.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints59.insets = new Insets(5, 30, 0, 0);
        portPanel.add(removeWhenDeleted, gridBagConstraints59);

        GridBagConstraints gridBagConstraints60 = new GridBagConstraints();
        gridBagConstraints60.gridx = 1;
        gridBagConstraints60.gridy = 15;
        gridBagConstraints60.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints60.insets = new Insets(5, 5, 0, 0);
        portPanel.add(removeAfterDays, gridBagConstraints60);

        daysLabel.setText(messengerBundle.getString("days"));
        GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
        gridBagConstraints61.gridx = 2;
        gridBagConstraints61.gridy = 15;
        gridBagConstraints61.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints61.insets = new Insets(5, 5, 0, 0);
        portPanel.add(daysLabel, gridBagConstraints61);

        mailDeliveryHeader.setTitle(messengerBundle.getString("Mail_Delivery"));
        GridBagConstraints gridBagConstraints62 = new GridBagConstraints();
        gridBagConstraints62.gridx = 0;
        gridBagConstraints62.gridy = 13;
        gridBagConstraints62.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints62.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints62.insets = new Insets(15, 10, 0, 10);
        portPanel.add(mailDeliveryHeader, gridBagConstraints62);

        timeoutLabel.setText(messengerBundle.getString("Connection_timeout:"));
        GridBagConstraints gridBagConstraints63 = new GridBagConstraints();
        gridBagConstraints63.gridx = 0;
        gridBagConstraints63.gridy = 10;
        gridBagConstraints63.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints63.insets = new Insets(5, 20, 0, 0);
        portPanel.add(timeoutLabel, gridBagConstraints63);

        // Slider values are seconds from 10 to 600, with ticks every 10 and snapping on.
        // updateTimeoutLabel shows them as minutes and seconds.
        timeoutSlider.setMajorTickSpacing(10);
        timeoutSlider.setMaximum(600);
        timeoutSlider.setMinimum(10);
        timeoutSlider.setMinorTickSpacing(10);
        timeoutSlider.setSnapToTicks(true);
        GridBagConstraints gridBagConstraints64 = new GridBagConstraints();
        gridBagConstraints64.gridx = 1;
        gridBagConstraints64.gridy = 10;
        gridBagConstraints64.gridwidth = 3;
        gridBagConstraints64.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints64.insets = new Insets(5, 0, 0, 0);
        portPanel.add(timeoutSlider, gridBagConstraints64);

        // Placeholder text; updateTimeoutLabel replaces it when populateFields runs in the
        // constructor.
        timeoutValueLabel.setText("60 seconds");
        GridBagConstraints gridBagConstraints65 = new GridBagConstraints();
        gridBagConstraints65.gridx = 4;
        gridBagConstraints65.gridy = 10;
        gridBagConstraints65.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints65.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints65.insets = new Insets(5, 5, 0, 10);
        portPanel.add(timeoutValueLabel, gridBagConstraints65);

        GridBagConstraints gridBagConstraints66 = new GridBagConstraints();
        gridBagConstraints66.gridx = 0;
        gridBagConstraints66.gridy = 18;
        gridBagConstraints66.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints66.weighty = 1.0;
        portPanel.add(portFiller, gridBagConstraints66);

        GridBagConstraints gridBagConstraints67 = new GridBagConstraints();
        gridBagConstraints67.gridx = 1;
        gridBagConstraints67.gridy = 11;
        gridBagConstraints67.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints67.insets = new Insets(5, 5, 0, 0);
        portPanel.add(checkIntervalSpinner, gridBagConstraints67);

        // The constructor overwrites this with the word from the locale bundle.
        minutesLabel.setText("minutes");
        GridBagConstraints gridBagConstraints68 = new GridBagConstraints();
        gridBagConstraints68.gridx = 2;
        gridBagConstraints68.gridy = 11;
        gridBagConstraints68.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints68.insets = new Insets(5, 5, 0, 0);
        portPanel.add(minutesLabel, gridBagConstraints68);

        useTls.setText(messengerBundle.getString("UseTLSEncryption"));
        GridBagConstraints gridBagConstraints69 = new GridBagConstraints();
        gridBagConstraints69.gridx = 0;
        gridBagConstraints69.gridy = 5;
        gridBagConstraints69.gridwidth = 8;
        gridBagConstraints69.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints69.insets = new Insets(5, 30, 0, 0);
        portPanel.add(useTls, gridBagConstraints69);

        checkNewMessages.setText(messengerBundle.getString("Check_for_new_messages_every:"));
        GridBagConstraints gridBagConstraints70 = new GridBagConstraints();
        gridBagConstraints70.gridx = 0;
        gridBagConstraints70.gridy = 11;
        gridBagConstraints70.insets = new Insets(5, 20, 0, 0);
        portPanel.add(checkNewMessages, gridBagConstraints70);

        cardPanel.add(portPanel, "Panel3");

        // Fixes the privacy card's preferred size at 500 by 200. CardLayout sizes itself to the
        // largest card, so this also bounds the dialog's preferred size.
        privacyPanel.setPreferredSize(new Dimension(500, 200));
        privacyPanel.setLayout(new GridBagLayout());

        privacyHeader.setTitle(messengerBundle.getString("Privacy"));
        GridBagConstraints gridBagConstraints71 = new GridBagConstraints();
        gridBagConstraints71.gridx = 0;
        gridBagConstraints71.gridy = 0;
        gridBagConstraints71.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints71.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints71.weightx = 1.0;
        gridBagConstraints71.insets = new Insets(15, 10, 0, 10);
        privacyPanel.add(privacyHeader, gridBagConstraints71);

        blockRemoteImages.setSelected(true);
        blockRemoteImages.setText(messengerBundle.getString(
                "Block_loading_of_remote_images_in_mail_messages"));
        GridBagConstraints gridBagConstraints72 = new GridBagConstraints();
        gridBagConstraints72.gridx = 0;
        gridBagConstraints72.gridy = 1;
        gridBagConstraints72.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints72.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints72.insets = new Insets(10, 20, 0, 0);
        privacyPanel.add(blockRemoteImages, gridBagConstraints72);

        attachmentHeader.setTitle(mainBundle.getString("File_Attachments"));
        GridBagConstraints gridBagConstraints73 = new GridBagConstraints();
        gridBagConstraints73.gridx = 0;
        gridBagConstraints73.gridy = 7;
        gridBagConstraints73.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints73.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints73.insets = new Insets(15, 10, 0, 10);
        privacyPanel.add(attachmentHeader, gridBagConstraints73);

        attachmentFolderLabel.setText(messengerBundle.getString("Email_attachment_folder:"));
        GridBagConstraints gridBagConstraints74 = new GridBagConstraints();
        gridBagConstraints74.gridx = 0;
        gridBagConstraints74.gridy = 8;
        gridBagConstraints74.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints74.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints74.insets = new Insets(5, 20, 0, 0);
        privacyPanel.add(attachmentFolderLabel, gridBagConstraints74);

        // One column lets the path field shrink to its cell, which fills horizontally.
        // updateAttachmentPath sets the full path text.
        attachmentPathField.setColumns(1);
        GridBagConstraints gridBagConstraints75 = new GridBagConstraints();
        gridBagConstraints75.gridx = 0;
        gridBagConstraints75.gridy = 11;
        gridBagConstraints75.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints75.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints75.insets = new Insets(2, 20, 0, 10);
        privacyPanel.add(attachmentPathField, gridBagConstraints75);

        attachmentFolderField.setColumns(15);
        GridBagConstraints gridBagConstraints76 = new GridBagConstraints();
        gridBagConstraints76.gridx = 0;
        gridBagConstraints76.gridy = 10;
        gridBagConstraints76.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints76.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints76.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints76.weightx = 1.0;
        gridBagConstraints76.insets = new Insets(5, 20, 0, 10);
        privacyPanel.add(attachmentFolderField, gridBagConstraints76);

        receiptLabel.setLabelFor(outgoingPortField);
        receiptLabel.setText(messengerBundle.getString(
                "When_I_receive_a_request_for_a_return_receipt"));
        GridBagConstraints gridBagConstraints78 = new GridBagConstraints();
        gridBagConstraints78.gridx = 0;
        gridBagConstraints78.gridy = 3;
        gridBagConstraints78.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints78.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints78.insets = new Insets(10, 20, 0, 0);
        privacyPanel.add(receiptLabel, gridBagConstraints78);

        receiptGroup.add(receiptNever);
        receiptNever.setText(messengerBundle.getString("Never_send_a_return_receipt"));
        GridBagConstraints gridBagConstraints79 = new GridBagConstraints();
        gridBagConstraints79.gridx = 0;
        gridBagConstraints79.gridy = 4;
        gridBagConstraints79.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints79.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints79.insets = new Insets(5, 30, 0, 0);
        privacyPanel.add(receiptNever, gridBagConstraints79);

        receiptGroup.add(receiptAsk);
        // The ask radio is the default, and it stays selected when populateFields meets a receipt
        // mode whose low bits are 3.
        receiptAsk.setSelected(true);
        receiptAsk.setText(messengerBundle.getString("Ask_me"));
        GridBagConstraints gridBagConstraints80 = new GridBagConstraints();
        gridBagConstraints80.gridx = 0;
        gridBagConstraints80.gridy = 5;
        gridBagConstraints80.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints80.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints80.insets = new Insets(5, 30, 0, 0);
        privacyPanel.add(receiptAsk, gridBagConstraints80);

        receiptGroup.add(receiptAlways);
        receiptAlways.setText(messengerBundle.getString("Always_send"));
        GridBagConstraints gridBagConstraints81 = new GridBagConstraints();
        gridBagConstraints81.gridx = 0;
        gridBagConstraints81.gridy = 6;
        gridBagConstraints81.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints81.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints81.insets = new Insets(5, 30, 0, 0);
        privacyPanel.add(receiptAlways, gridBagConstraints81);

        attachmentPathInfo.setText(messengerBundle.getString("EmailRootPathInfo"));
        GridBagConstraints gridBagConstraints82 = new GridBagConstraints();
        gridBagConstraints82.gridx = 0;
        gridBagConstraints82.gridy = 12;
        gridBagConstraints82.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints82.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints82.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints82.insets = new Insets(5, 20, 0, 10);
        privacyPanel.add(attachmentPathInfo, gridBagConstraints82);

        GridBagConstraints gridBagConstraints83 = new GridBagConstraints();
        gridBagConstraints83.gridx = 0;
        gridBagConstraints83.gridy = 18;
        gridBagConstraints83.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints83.weighty = 1.0;
        privacyPanel.add(privacyFiller, gridBagConstraints83);

        cardPanel.add(privacyPanel, "Panel4");

        folderPanel.setLayout(new GridBagLayout());

        copiesHeader.setTitle(messengerBundle.getString("CopiesAndFolders"));
        GridBagConstraints gridBagConstraints84 = new GridBagConstraints();
        gridBagConstraints84.gridx = 0;
        gridBagConstraints84.gridy = 0;
        gridBagConstraints84.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints84.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints84.weightx = 1.0;
        gridBagConstraints84.insets = new Insets(15, 10, 0, 10);
        folderPanel.add(copiesHeader, gridBagConstraints84);

        copySentItems.setText(messengerBundle.getString("SentItemsCopyMessage"));
        GridBagConstraints gridBagConstraints85 = new GridBagConstraints();
        gridBagConstraints85.gridx = 0;
        gridBagConstraints85.gridy = 2;
        gridBagConstraints85.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints85.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints85.insets = new Insets(15, 30, 0, 0);
        folderPanel.add(copySentItems, gridBagConstraints85);

        moveDeletedItems.setText(messengerBundle.getString("DeletedItemsMoveMessage"));
        GridBagConstraints gridBagConstraints86 = new GridBagConstraints();
        gridBagConstraints86.gridx = 0;
        gridBagConstraints86.gridy = 4;
        gridBagConstraints86.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints86.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints86.insets = new Insets(5, 30, 0, 0);
        folderPanel.add(moveDeletedItems, gridBagConstraints86);

        sentFolderPanel.setLayout(new BorderLayout());
        GridBagConstraints gridBagConstraints87 = new GridBagConstraints();
        gridBagConstraints87.gridx = 0;
        gridBagConstraints87.gridy = 3;
        gridBagConstraints87.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints87.fill = GridBagConstraints.BOTH;
        gridBagConstraints87.weightx = 1.0;
        // Each tree panel gets weighty 0.5, so the two split the card's spare height evenly.
        gridBagConstraints87.weighty = 0.5;
        gridBagConstraints87.insets = new Insets(10, 45, 0, 10);
        folderPanel.add(sentFolderPanel, gridBagConstraints87);

        deletedFolderPanel.setLayout(new BorderLayout());
        GridBagConstraints gridBagConstraints88 = new GridBagConstraints();
        gridBagConstraints88.gridx = 0;
        gridBagConstraints88.gridy = 5;
        gridBagConstraints88.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints88.fill = GridBagConstraints.BOTH;
        gridBagConstraints88.weightx = 1.0;
        gridBagConstraints88.weighty = 0.5;
        gridBagConstraints88.insets = new Insets(10, 45, 0, 10);
        folderPanel.add(deletedFolderPanel, gridBagConstraints88);

        GridBagConstraints gridBagConstraints89 = new GridBagConstraints();
        gridBagConstraints89.gridx = 0;
        gridBagConstraints89.gridy = 18;
        gridBagConstraints89.gridwidth = GridBagConstraints.REMAINDER;
        folderPanel.add(folderFiller, gridBagConstraints89);

        cardPanel.add(folderPanel, "Panel5");

        // Added with BorderLayout.CENTER before the constructor wraps the layout in DialogLayout.
        getContentPane().add(cardPanel, BorderLayout.CENTER);
    }

    /**
     * Replaces whatever incoming port was typed with the standard one for the protocol and the SSL
     * box: 995 with SSL and 110 without for POP, 993 and 143 for both IMAP kinds. The event is not
     * used, and the outgoing port is left alone.
     */
    private void updatePortFromSsl(ActionEvent e) {
        if (protocol == 0) {
            incomingPortField.setText(incomingSsl.isSelected() ? "995" : "110");
        } else {
            incomingPortField.setText(incomingSsl.isSelected() ? "993" : "143");
        }
    }

    /**
     * Updates other fields from email address.
     */
    void autoFillFromEmail(FocusEvent e) {
        // An address that fails validation changes nothing, not even the baseline, so fields keep
        // following the last valid address.
        final String address = emailAddressField.getText();
        if (!EmailValidator.getInstance().isValid(address)) {
            return;
        }

        // A null baseline, as when the loaded account had no address, is set to the current
        // address so the equality tests below have something to compare against.
        if (originalAddress == null) {
            originalAddress = address;
        }
        // Each of the three fields is overwritten only when it is empty or still equals the
        // baseline. Example: with baseline A, the user types B; an account name still at A becomes
        // B, a user name edited to C stays C, and an empty reply field becomes B.
        final String accountName = accountNameField.getText();
        if (accountName.length() == 0 || accountName.equals(originalAddress)) {
            accountNameField.setText(address);
        }
        final String userName = userNameField.getText();
        if (userName.length() == 0 || userName.equals(originalAddress)) {
            userNameField.setText(address);
        }
        final String replyAddress = replyAddressField.getText();
        if (replyAddress.length() == 0 || replyAddress.equals(originalAddress)) {
            replyAddressField.setText(address);
        }
        // B becomes the new baseline, so a later change to D moves exactly the fields that now
        // hold B.
        originalAddress = address;
    }

    /**
     * Updates server fields from email domain if possible.
     */
    private void autoConfigureFromDomain() {
        // Lower-casing makes the suffix tests below case-insensitive.
        final String address = emailAddressField.getText().toLowerCase();
        // A non-empty incoming server field means servers were already set, by the user or an
        // earlier run, so nothing is overwritten.
        if (incomingServerField.getText().length() > 0) {
            return;
        }

        // Hotmail
        // POP only
        if (address.endsWith("hotmail.com")) {
            // The tests are plain suffixes of the whole address, so any domain whose name ends
            // with the listed text also matches. This first branch supports protocol 0 only; for
            // the IMAP kinds it shows a message and returns without filling anything.
            if (protocol != 0) {
                DialogUtils.showMessage(this,
                        "Hotmail doesn't currently support IMAP.",
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo", "Info"), 2, true);
                return;
            }
            // Fills POP over SSL on 995 and outgoing TLS on 587 with the outgoing SSL box cleared,
            // and turns the junk filter off.
            incomingServerField.setText("pop3.live.com");
            outgoingServerField.setText("smtp.live.com");
            incomingSsl.setSelected(true);
            incomingPortField.setText("995");
            outgoingSsl.setSelected(false);
            useTls.setSelected(true);
            outgoingPortField.setText("587");
            junkFilterCheck.setSelected(false);
        }

        // Gmail
        // POP or IMAP
        else if (address.endsWith("gmail.com")) {
            // The next two branches pick the POP or IMAP host by protocol and use SSL on both
            // sides: 995 or 993 incoming and 465 outgoing.
            if (protocol == 0) {
                incomingServerField.setText("pop.gmail.com");
            } else {
                incomingServerField.setText("imap.gmail.com");
            }
            outgoingServerField.setText("smtp.gmail.com");
            incomingSsl.setSelected(true);
            incomingPortField.setText(protocol == 0 ? "995" : "993");
            outgoingSsl.setSelected(true);
            outgoingPortField.setText("465");
            junkFilterCheck.setSelected(false);
        }

        // Yahoo
        // POP or IMAP
        else if (address.endsWith("yahoo.com")) {
            if (protocol == 0) {
                incomingServerField.setText("pop.mail.yahoo.com");
            } else {
                incomingServerField.setText("imap.mail.yahoo.com");
            }
            outgoingServerField.setText("smtp.mail.yahoo.com");
            incomingSsl.setSelected(true);
            incomingPortField.setText(protocol == 0 ? "995" : "993");
            outgoingSsl.setSelected(true);
            outgoingPortField.setText("465");
            junkFilterCheck.setSelected(false);

            // Otherwise detect the server in the background
        } else if (!application.isSandboxRestricted()) {
            // Any other domain is detected in the background unless the sandbox is restricted.
            // Under a restriction the server fields stay empty, and advance rejects step 1 until
            // the user fills them. The overlay is shown before the task starts.
            busyOverlay.setVisible(true);
            // The probe copy is built from the current fields without folder choices. Its 15
            // second timeout applies only to that copy, not to account or the slider.
            final MessageContent pc = new MessageContent();
            saveFieldsTo(pc, false);
            pc.timeout = 15;
            application.getThreadPool().invokeInBackground(new ServerDetectTask(this, address, pc));
        }
    }

    /**
     * Looks up the email host name.  For POP checks pop3.domain, pop.domain, then mail.domain;
     * for IMAP checks imap.domain, then mail.domain.  Returns null if none resolves.
     */
    String findMailHost(String address) {
        // Each candidate costs one A-record lookup, and the first that resolves wins. Example for
        // POP: if only the mail. name resolves, two lookups fail before it. lookupDns returns null
        // both on failure and when no record exists, so either case moves on to the next prefix.
        if (protocol == 0) {
            if (lookupDns("pop3." + address, false) != null) {
                return "pop3." + address;
            } else if (lookupDns("pop." + address, false) != null) {
                return "pop." + address;
            } else if (lookupDns("mail." + address, false) != null) {
                return "mail." + address;
            }
        } else {
            if (lookupDns("imap." + address, false) != null) {
                return "imap." + address;
            } else if (lookupDns("mail." + address, false) != null) {
                return "mail." + address;
            }
        }
        return null;
    }

    /**
     * Tries the connection as SSL with the default port, then with the plain port if that fails.
     * An authentication failure counts as a reachable server.  Returns false if neither attempt
     * reaches the server.
     */
    boolean probeServer(MessageContent pc) {
        // The first attempt uses SSL on 995 for POP or 993 for the IMAP kinds. The probe's result
        // is not read; only whether it throws matters.
        try {
            pc.incomingPort = protocol == 0 ? 995 : 993;
            pc.incomingSsl = true;
            serverProber.probe(protocol == 0 ? "pop3" : "imap", false, pc);
            return true;
        } catch (Throwable thr) {
            // A rejected login still shows that the host and port answer, so it counts as success,
            // with the SSL settings left in pc.
            if (thr instanceof AuthenticationFailedException) {
                return true;
            }
            UVCLogger.logError(thr, "attemptDetectServers: " + thr.toString(), false);
            try {
                // The fallback tries plain 110 or 143. Because pc is changed in place, on success
                // the caller finds the working port and SSL flag in it; on failure pc is left
                // holding the plain settings.
                pc.incomingPort = protocol == 0 ? 110 : 143;
                pc.incomingSsl = false;
                serverProber.probe(protocol == 0 ? "pop3" : "imap", false,
                        pc);
                return true;
            } catch (Throwable thr2) {
                if (thr2 instanceof AuthenticationFailedException) {
                    return true;
                }
                UVCLogger.logError(thr2, "attemptDetectServers: " + thr2.toString(), false);
                return false;
            }
        }
    }

    /**
     * Looks up DNS records for a host.  For an MX query returns the exchanger with the lowest
     * preference value, or the host itself if there are no MX records; otherwise returns the
     * first A record, or null if there is none.
     */
    String lookupDns(String host, boolean query) {
        // Any failure, including a name with no such record, is logged and turned into null, so
        // callers cannot tell an error from an absent record.
        try {
            final Hashtable env = new Hashtable();
            // the DNS server asked for a domain's mail servers is the setting dns.server; a "dns:" name
            // carries its server in the URL (the provider URL does not apply to it)
            final String dnsServer = ((client.session.ClientSession) this.globalPool).getSetting("dns.server", "dns://8.8.8.8");
            env.put("java.naming.provider.url", dnsServer);
            final InitialDirContext dirContext = new InitialDirContext(env);
            final Attributes rec;
            try {
                // Requests only the record type needed: MX when query is true, A otherwise. The
                // context is closed in finally even if the lookup throws, and the returned
                // Attributes are read after it is closed.
                rec = dirContext.getAttributes(
                        dnsServer + "/" + host,
                        query ? new String[]{"MX"} : new String[]{"A"});
            } finally {
                dirContext.close();
            }
            if (query) {
                // With no MX records, the host name itself is returned as the mail exchanger.
                final Attribute mxAttr = rec.get("MX");
                if (mxAttr == null) {
                    return host;
                }
                // Each MX value holds a preference and an exchanger separated by whitespace, and
                // splitting gives a two-element array. Sorting by the parsed preference puts the
                // lowest first; the subtraction cannot overflow because preferences fit in 16
                // bits. Example: "20 b." and "10 a." sort with "10 a." first, its trailing root
                // dot is cut, and "a" is returned.
                final String[][] mx = new String[mxAttr.size()][2];
                for (int i = 0; i < mxAttr.size(); i++) {
                    mx[i] = ("" + mxAttr.get(i)).split("\\s+");
                }
                Arrays.sort(mx, (mx1, mx2) ->
                        Integer.parseInt(mx1[0]) - Integer.parseInt(mx2[0]));
                final String[] mxServers = new String[mx.length];
                for (int i = 0; i < mx.length; i++) {
                    mxServers[i] = (mx[i][1]).endsWith(".") ?
                            ((mx[i][1]).substring(0, (mx[i][1]).length() - 1)) : mx[i][1];
                }
                return mxServers[0];
            }
            // Only the first A record is logged and returned.
            final Attribute arecordAttr = rec.get("A");
            if (arecordAttr == null) {
                return null;
            }
            UVCLogger.log("DNS returned " + arecordAttr.get(0).toString() + " for " + host);
            return arecordAttr.get(0).toString();
        } catch (Throwable thr) {
            UVCLogger.logError(thr, thr.toString(), false);
            return null;
        }
    }

    /**
     * Resets the port fields to default port settings.
     */
    private void resetPorts(ActionEvent e) {
        // With both encryption boxes cleared, the incoming port becomes 110 for POP or 143
        // otherwise, and the outgoing port becomes 25. The TLS box keeps its state.
        incomingSsl.setSelected(false);
        outgoingSsl.setSelected(false);
        if (protocol == 0) {
            incomingPortField.setText(incomingSsl.isSelected() ? "995" : "110");
        } else {
            incomingPortField.setText(incomingSsl.isSelected() ? "993" : "143");
        }
        outgoingPortField.setText(outgoingSsl.isSelected() ? "465" : "25");
    }

    /**
     * Launches the connection test with the current settings.
     */
    private void testAccount(ActionEvent e) {
        // The test runs on a snapshot of the current fields in a fresh MessageContent, without
        // folder choices, so account stays unchanged whether the test passes or fails. The cursor
        // and overlay are set before the task is handed to BusyRunner.
        final MessageContent pc = new MessageContent();
        saveFieldsTo(pc, false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        busyOverlay.setVisible(true);
        new BusyRunner(true, new ConnectionTestTask(this, pc));
    }

    /**
     * Update timeout label to match current slider position.
     */
    private void updateTimeoutLabel() {
        // Values above 60 seconds are split into minutes and remaining seconds; 60 itself stays in
        // seconds. Examples: 150 gives 2 minutes and 30 seconds, 120 gives 2 minutes with no
        // seconds part, 90 gives 1 minute, using the singular word, and 30 seconds, and 60 gives
        // 60 seconds.
        int timeout = timeoutSlider.getValue();
        int minutes = 0;
        if (timeout > 60) {
            minutes = timeout / 60;
            timeout -= minutes * 60;
        }
        String label = "";
        if (minutes == 1) {
            label = Integer.toString(minutes) + ' ' +
                    LocaleUtils.getString("Resources/LocaleInfo", "minute");
        } else if (minutes > 1) {
            label = Integer.toString(minutes) + ' ' +
                    LocaleUtils.getString("Resources/LocaleInfo", "minutes");
        }
        if (timeout > 0) {
            label += ' ' + Integer.toString(timeout) + ' ' +
                     LocaleUtils.getString("Resources/LocaleInfo", "seconds");
        }
        timeoutValueLabel.setText(label);
    }

    /**
     * Enables or disables the server deletion options.
     */
    private void updateRemoveAfterState() {
        // Disabling a box does not clear it, and saveFieldsTo reads isSelected regardless, so a
        // remove-after choice made earlier is still saved after leaveCopyOnServer is cleared. The
        // day spinner needs both boxes ticked.
        removeAfterCheck.setEnabled(leaveCopyOnServer.isSelected());
        removeWhenDeleted.setEnabled(leaveCopyOnServer.isSelected());
        removeAfterDays.setEnabled(leaveCopyOnServer.isSelected() && removeAfterCheck.isSelected());
    }

    /**
     * Enables or disables the log on user name & password fields.
     */
    private void updateOutgoingAuthState() {
        // The auth box itself is always enabled here, so everything else depends on whether it is
        // ticked. Both radios need it ticked; the user name, password and remember-password
        // controls also need logOnUsing.
        outgoingAuthCheck.setEnabled(true);
        sameAsIncoming.setEnabled(outgoingAuthCheck.isEnabled() && outgoingAuthCheck.isSelected());
        logOnUsing.setEnabled(outgoingAuthCheck.isEnabled() && outgoingAuthCheck.isSelected());
        outgoingPasswordField.setEnabled(outgoingAuthCheck.isEnabled() &&
                                         outgoingAuthCheck.isSelected() && logOnUsing.isSelected());
        outgoingUserField.setEnabled(outgoingAuthCheck.isEnabled() && outgoingAuthCheck.isSelected()
                                     && logOnUsing.isSelected());
        rememberOutgoingPassword.setEnabled(outgoingAuthCheck.isEnabled() &&
                                            outgoingAuthCheck.isSelected() && logOnUsing.isSelected());
    }

    /**
     * Enables or disables the junk filter check box.
     */
    private void updateJunkFilterState() {
        // Only the proxy connection allows the filter. saveFieldsTo likewise stores junkFilter as
        // true only when both the proxy radio and the box are selected.
        junkFilterCheck.setEnabled(popFromUvc.isSelected());
    }

    /**
     * Returns the current account object: the default built in the constructor, or the one passed
     * to detectServers. Once validateInput has reached its save step, this object holds the saved
     * fields.
     */
    public MessageContent getAccount() {
        return account;
    }

    /**
     * Copies widget state into pc. Text fields are trimmed, except the display name and attachment
     * folder. Flag fields are updated by clearing only the bits handled here and setting them
     * again, so other bits survive. With updateFolders false the folder trees are not consulted;
     * the test, detection and folder-load callers pass false, and only validateInput passes true.
     */
    private void saveFieldsTo(MessageContent pc, boolean updateFolders) {
        pc.accountName = accountNameField.getText().trim();
        pc.organization = organizationField.getText().trim();
        pc.displayName = emailNameField.getText();
        pc.emailAddress = emailAddressField.getText().trim();
        pc.replyAddress = replyAddressField.getText().trim();
        pc.incomingHost = incomingServerField.getText().trim();
        pc.outgoingServer = outgoingServerField.getText().trim();
        // An empty outgoing server is stored as a placeholder literal, which populateFields in
        // turn keeps out of the text field.
        if (pc.outgoingServer.length() == 0) {
            pc.outgoingServer = "UVC";
        }
        // Clears the low six bits, bit values 1 to 32, then sets 1 for the proxy connection and 8
        // for the built-in SMTP radio. Example: flags 0x45 with custom SMTP and local POP become
        // 0x40.
        pc.outgoingFlags &= ~0x3f;
        if (popFromUvc.isSelected()) {
            pc.outgoingFlags |= 1;
        }
        if (useUvcSmtp.isSelected()) {
            pc.outgoingFlags |= 8;
        }
        pc.junkFilter = popFromUvc.isSelected() && junkFilterCheck.isSelected();
        pc.userName = userNameField.getText().trim();
        pc.password = passwordField.getText().trim();
        pc.rememberPassword = rememberPassword.isSelected();
        pc.secureAuth = secureAuthCheck.isSelected();
        // Ticked with sameAsIncoming gives 1; ticked with logOnUsing, or with neither radio, gives
        // 2; unticked gives 0. The outgoing user name and password are stored in every case.
        if (!outgoingAuthCheck.isSelected()) {
            pc.outgoingAuthMode = 0;
        } else if (sameAsIncoming.isSelected()) {
            pc.outgoingAuthMode = 1;
        } else {
            pc.outgoingAuthMode = 2;
        }
        pc.outgoingUserName = outgoingUserField.getText().trim();
        pc.outgoingPassword = outgoingPasswordField.getText().trim();
        pc.rememberOutgoingPassword = rememberOutgoingPassword.isSelected();

        // NumberUtils.parseInt is given a default of 110 for POP or 143 for the IMAP kinds, and 25
        // for the outgoing port, whatever the SSL boxes say.
        pc.incomingPort = NumberUtils.parseInt(incomingPortField.getText(),
                protocol == 0 ? 110 : 143);
        pc.outgoingPort = NumberUtils.parseInt(outgoingPortField.getText(), 25);
        pc.incomingSsl = incomingSsl.isSelected();
        pc.outgoingSsl = outgoingSsl.isSelected();
        pc.useTls = useTls.isSelected();
        pc.leaveOnServer = leaveCopyOnServer.isSelected();
        // The spinner model was built from int values, so getValue returns an Integer and the cast
        // holds.
        pc.removeAfterDays = (Integer) removeAfterDays.getValue();
        // Keeps bit values 4 to 128 and clears the two low bits, plus anything above 128, before
        // setting 1 and 2 from the boxes. Example: 0x07 with only removeWhenDeleted ticked becomes
        // 0x06.
        pc.deleteFlags &= 0xfc;
        if (removeAfterCheck.isSelected()) {
            pc.deleteFlags |= 1;
        }
        if (removeWhenDeleted.isSelected()) {
            pc.deleteFlags |= 2;
        }
        pc.timeout = timeoutSlider.getValue();
        // 0 means no automatic check, matching populateFields, which ticks the box only for a
        // positive interval.
        if (!checkNewMessages.isSelected()) {
            pc.checkInterval = 0;
        } else {
            pc.checkInterval = (Integer) checkIntervalSpinner.getValue();
        }
        pc.attachmentFolder = attachmentFolderField.getText();
        // Keeps bit values 2 to 128, clears anything higher, and sets 1 from the checkbox.
        pc.blockRemoteImages &= 0xfe;
        if (blockRemoteImages.isSelected()) {
            pc.blockRemoteImages |= 1;
        }
        // Clears the two low bits and keeps all others, then sets 1 for receiptAsk or 2 for
        // receiptAlways; receiptNever leaves 0.
        pc.receiptMode &= ~3;
        if (receiptAsk.isSelected()) {
            pc.receiptMode |= 1;
        } else if (receiptAlways.isSelected()) {
            pc.receiptMode |= 2;
        }

        if (updateFolders) {
            sentFolders.saveSelectedFolder(pc);
            deletedFolders.saveSelectedFolder(pc);
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, switching to the card that holds
     * the bad field before the error is shown: the address on card 0, the incoming server on card
     * 1, the user name on card 0, a non-empty reply address on card 0, then the folder trees on
     * card 4. Only after these and the duplicate check pass are the fields written into account.
     */
    public boolean validateInput() {
        if (!EmailValidator.getInstance().isValid(emailAddressField.getText())) {
            showStep(0);
            DialogUtils.showMessage(this,
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo",
                            "Invalid_Email._Please_check_and_try_again..."),
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo", "Error"),
                    JOptionPane.ERROR_MESSAGE, true);
            return false;
        } else if (incomingServerField.getText().trim().length() == 0) {
            showStep(1);
            DialogUtils.showMessage(this,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                            "InvalidServerAddress"),
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo", "Error"), JOptionPane.ERROR_MESSAGE,
                    true);
            return false;
        } else if (userNameField.getText().trim().length() == 0) {
            showStep(0);
            DialogUtils.showMessage(this,
                    LocaleUtils.getString(
                            "Resources/Messenger/LocaleInfo",
                            "Invalid_User_Name"),
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo", "Error"),
                    JOptionPane.ERROR_MESSAGE, true);
            return false;
        } else if (replyAddressField.getText().trim().length() > 0 &&
                   !EmailValidator.getInstance().isValid(replyAddressField.getText())) {
            showStep(0);
            DialogUtils.showMessage(this,
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo",
                            "Invalid_Email._Please_check_and_try_again..."),
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo", "Error"),
                    JOptionPane.ERROR_MESSAGE, true);
            return false;
        } else if (!sentFolders.hasFolderSelection() || !deletedFolders.hasFolderSelection()) {
            // Showing card 4 starts the one-time folder load through runBackgroundCheck.
            showStep(4);
            DialogUtils.showMessage(this,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "InvalidFolderSelected"),
                    LocaleUtils.getString(
                            "Resources/MainPackage/LocaleInfo", "Error"),
                    JOptionPane.ERROR_MESSAGE, true);
            return false;
        }

        // Check for duplicate address error
        final String emailAddress = emailAddressField.getText().trim();
        // The raw list is cast here, so a non-MessageContent element throws ClassCastException.
        // Duplicates are matched on the trimmed address, ignoring case. An entry is skipped when
        // it is this account object or shares its non-zero accountCode. Example: editing account
        // code 5, a list entry with code 5 is skipped, while entries with code 0 or 7 and the same
        // address fail. The message reuses the invalid-address text and does not change cards.
        for (final MessageContent pcExisting : (List<MessageContent>) existingAccounts) {
            if (pcExisting != account && (pcExisting.accountCode == 0 ||
                                          pcExisting.accountCode != account.accountCode) &&
                emailAddress.equalsIgnoreCase(pcExisting.emailAddress)) {
                DialogUtils.showMessage(this,
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo",
                                "Invalid_Email._Please_check_and_try_again..."),
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo", "Error"),
                        JOptionPane.ERROR_MESSAGE, true);
                return false;
            }
        }

        // From here on account is modified, so a later failure returns false with the new values
        // already written into it.
        saveFieldsTo(account, true);
        // The account type is set to the protocol the dialog was opened with.
        account.accountType = protocol;

        // Attachment root
        if (!application.isSandboxRestricted() &&
            account.attachmentFolder != null && account.attachmentFolder.length() > 0) {
            // The attachment folder is resolved under the preference root. mkdirs is attempted and
            // its result is ignored; the directory check below decides. A failure switches to card
            // 3, which holds the folder field.
            final String attachmentRoot = ((UserPreferences) application.getUserPreferenceData())
                    .attachmentRoot;
            final File atRoot = new File(attachmentRoot, account.attachmentFolder);
            if (!atRoot.exists()) {
                atRoot.mkdirs();
            }
            if (!FileUtils.isValidDirectory(atRoot)) {
                showStep(3);
                DialogUtils.showMessage(this,
                        messengerBundle.getString("InvalidDirectory") + '\n' +
                        attachmentRoot + account.attachmentFolder,
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo", "Error"),
                        JOptionPane.ERROR_MESSAGE, true);
                return false;
            }
        }
        // Check for valid address length
        if (account.emailAddress.length() == 0) {
            // emailAddress holds the trimmed text. When it is empty, the method returns false
            // without a message and without closing.
            return false;
        }

        // Success is the only path that confirms and closes the dialog.
        setConfirmed(true);
        closeDialog();
        return true;
    }

    /**
     * The IMAP kinds have five steps, including the folder card; POP has four.
     */
    public int getStepCount() {
        return protocol == 1 || protocol == 2 ? 5 : 4;
    }

    /**
     * Handles a forward move from stepNumber and returns the step to show: the same number keeps
     * the user on the card after an error, and one more moves on. A step at or beyond getStepCount
     * counts as finish and goes to validateInput. Example: for POP the count is 4, so advance(4)
     * validates, while advance(2) shows card 3.
     */
    public int advance(int stepNumber) {
        if (stepNumber > getStepCount() - 1) {
            // Finish applies the input: validateInput confirms and closes, or shows what to mend
            validateInput();
            return stepNumber;
        }
        // Leaving card 0 repeats the address, user name and reply checks, then tries to fill in
        // servers from the domain, which may start a background detection.
        if (stepNumber == 0) {
            if (!EmailValidator.getInstance().isValid(emailAddressField.getText())) {
                DialogUtils.showMessage(this,
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo",
                                "Invalid_Email._Please_check_and_try_again..."),
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo", "Error"),
                        JOptionPane.ERROR_MESSAGE, true);
                return stepNumber;
            } else if (userNameField.getText().trim().length() == 0) {
                DialogUtils.showMessage(this,
                        LocaleUtils.getString(
                                "Resources/Messenger/LocaleInfo",
                                "Invalid_User_Name"),
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo", "Error"),
                        JOptionPane.ERROR_MESSAGE, true);
                return stepNumber;
            } else if (replyAddressField.getText().trim().length() > 0 &&
                       !EmailValidator.getInstance().isValid(replyAddressField.getText())) {
                DialogUtils.showMessage(this,
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo",
                                "Invalid_Email._Please_check_and_try_again..."),
                        LocaleUtils.getString(
                                "Resources/MainPackage/LocaleInfo", "Error"),
                        JOptionPane.ERROR_MESSAGE, true);
                return stepNumber;
            }
            // Autofill from domain
            autoConfigureFromDomain();
        } else if (stepNumber == 1 && incomingServerField.getText().trim().length() == 0) {
            // Leaving card 1 needs an incoming server, which the background detection may have
            // filled in meanwhile.
            DialogUtils
                    .showMessage(this,
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                    "InvalidServerAddress"),
                            LocaleUtils.getString(
                                    "Resources/MainPackage/LocaleInfo",
                                    "Error"), JOptionPane.ERROR_MESSAGE, true);
            return stepNumber;
        }
        ++stepNumber;
        showStep(stepNumber);
        // Focus goes to the first field of the server card and of the port card.
        if (stepNumber == 1) {
            incomingServerField.requestFocusInWindow();
        } else if (stepNumber == 2) {
            incomingPortField.requestFocusInWindow();
        }
        return stepNumber;
    }

    // Loads the server folder lists in the background, at most once.
    private void runBackgroundCheck() {
        if (cancelled || detectionRunning) {
            return;
        }
        // The flag is set before the task starts, so repeated visits to card 4 start the load only
        // once.
        detectionRunning = true;
        // The task receives a MessageContent built from account and overlaid with the current
        // fields, without folder choices, so the lists come from the servers currently entered.
        final MessageContent pc = new MessageContent(account);
        saveFieldsTo(pc, false);
        // Both tree overlays are shown while the load runs.
        sentFolders.setOverlayVisible(true);
        deletedFolders.setOverlayVisible(true);

        application.getThreadPool().invokeInBackground(new FolderLoadTask(this, pc));
    }

    /**
     * Show one of the settings cards.
     *
     * @param index zero-based index referring the step number
     */
    private void showStep(int index) {
        final CardLayout layout = (CardLayout) cardPanel.getLayout();
        // Index 0 shows Panel1 and index 4 shows Panel5. CardLayout ignores a name that matches no
        // card, so an index outside 0 to 4 changes nothing.
        layout.show(cardPanel, "Panel" + Integer.toString(index + 1));
        if (index == 4) {
            // The folder card needs the server folder lists
            runBackgroundCheck();
        }
    }

    /**
     * Moves one card back and returns the new step; at step 0 it returns 0 and shows nothing new.
     * Landing on card 4 calls runBackgroundCheck, which returns at once once a load has started.
     */
    public int goBack(int stepNumber) {
        if (stepNumber == 0) {
            return stepNumber;
        }
        --stepNumber;
        showStep(stepNumber);
        return stepNumber;
    }

    /**
     * Always accepts the step; validation is done in advance and validateInput.
     */
    public boolean isStepValid(int step) {
        return true;
    }

    /**
     * Any edit of the attachment folder text, whether typed, pasted or deleted, recomputes the
     * displayed path.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        updateAttachmentPath();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateAttachmentPath();
    }

    /**
     * Attribute changes also recompute the path.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        updateAttachmentPath();
    }

    /**
     * Shows the absolute path of the folder under the attachment root from the user preferences.
     * Under a sandbox restriction, the path field is left as it is. Example: root R and folder
     * text F show the absolute form of R joined with F. If the path field's text colour is red, it
     * goes back to the folder field's colour.
     */
    private void updateAttachmentPath() {
        if (application.isSandboxRestricted()) {
            return;
        }
        String attachmentRoot = ((UserPreferences)
                application.getUserPreferenceData()).attachmentRoot;
        File emailAttachments = new File(attachmentRoot, attachmentFolderField.getText());
        attachmentPathField.setText(emailAttachments.getAbsolutePath());
        if (Color.red.equals(attachmentPathField.getForeground())) {
            attachmentPathField.setForeground(attachmentFolderField.getForeground());
        }
    }

}
