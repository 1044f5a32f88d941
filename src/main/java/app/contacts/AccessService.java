/*
 * Drives the messenger contact panel: a Swing tree of account, group and contact nodes, a row of
 * four mutually exclusive status buttons, and the chat, request and broadcast windows opened from
 * it. A refresh clears the tree and hands rebuilding to background tasks, resetting
 * forwardListReady first. Readers of contact data such as getUserInfoData and getUserGroupData
 * wait on that flag, then read under the contactsById lock. Incoming messages arrive through
 * newMessage and newIMPresenceMessage and are either handled here or passed to the tree controller
 * and mail dispatcher. User actions from menus, keys and mouse reach actionPerformed and the
 * listener methods, which call the account's client and then patch or reload the tree model.
 * initialize must run before most other calls, because it loads userPrefs and userProperties,
 * which nearly every method reads.
 */
package app.contacts;

import model.EmailType;
import common.UserPreferences;
import base.data.UserDataCache;

import com.uvc.AppContext;
import com.uvc.CompletionLatch;
import com.uvc.borders.SideBorder;
import com.uvc.core.ApplicationInterface;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.data.UserGroupData;
import com.uvc.data.UserGroupMappingData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.PluggableModuleInterface;
import com.uvc.module.PluggableModuleInterface;
import com.uvc.module.PluggableModulePanelInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.MessengerInterface;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.MessengerModuleInterface.MessageFlags.MessageFlag;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.services.WindowInterface;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.ContactTreeCellEditor;
import dialogs.FormDialog;
import com.uvc.widgets.FilterCheckBox;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.ui.dialog.DialogType;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.ui.layout.GridRowLayout;
import com.uvc.ui.menu.StatusMenuItem;
import com.uvc.ui.support.FramePosition;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.images.ImageSizer;
import com.uvc.ui.ActionButton;
import com.uvc.widgets.controls.ButtonStyle;
import com.uvc.widgets.controls.GradientPanel;
import com.uvc.ui.widgets.StatusToggleButton;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import messenger.protocol.ChannelRequest;
import crypto.cipher.MessageCipher;
import client.session.ClientSession;
import client.theme.ThemeIconCache;
import engine.view.BackgroundScrollPane;
import protocol.channel.ChatResult;

import extras.ChangeHandlePanel;
import settings.PreferencesPanel;

import parsing.ThemeValues;

import remote.view.ChannelSession;
import remote.view.PanelHost;

import app.chat.ChatLinePanel;
import app.chat.ChatWindow;
import app.chat.MessageHistoryPanel;
import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.mail.ops.ChatContactCache;
import app.messenger.invite.SendAddressBookDialog;
import app.messenger.ui.HistoryDialog;
import app.messenger.ui.MailboxController;
import app.messenger.ui.Recipient;
import app.messenger.ui.SenderImageCache;
import app.model.ContactRecord;
import app.chat.prefs.SignaturePanel;
import app.chat.prefs.AccountSetupPanel;
import app.chat.prefs.QuickActionsPanel;
import app.chat.prefs.PrivacyPanel;
import app.chat.prefs.FilterPreferencePanel;
import app.chat.prefs.VacationResponderPanel;
import app.messenger.broadcast.LabeledValue;

import lombok.SneakyThrows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class AccessService extends AbstractPanelPluggableModule implements MessengerInterface, MessengerModuleInterface, ActionListener, ComponentListener, KeyListener, MouseListener, TreeSelectionListener {
    /**
     * Model wrapping rootNode. Code that edits nodes directly must call reload, nodeChanged or the
     * nodesWere… methods on it, or the tree keeps showing stale rows.
     */
    DefaultTreeModel treeModel;

    /**
     * Hidden root of the tree (setRootVisible(false)). Its direct children are the account nodes
     * (ContactNode type 5), and the methods here walk them with rootNode.children().
     */
    ContactNode2 rootNode;
    ClientSession session;
    /**
     * Account ContactNode of the row last selected, set in valueChanged. Group and contact edits
     * send their server calls through its getClient(), so they need a selection to have been made
     * first.
     */
    ContactNode currentGroup;
    /**
     * Contact object of the lead selection. getSelectedContact only returns it while exactly one
     * row is selected.
     */
    private ContactNode selectedContact;
    /**
     * For a selectable contact this is the account node two levels up; for a type 5 row, the row
     * itself; otherwise the row's parent. Group creation, group moves and match searches run
     * against it.
     */
    private ContactNode2 selectedNode;
    Frame frame;
    public UserPreferences userPrefs;
    /**
     * Icon animation period parsed from the theme. Zero stops repaintTimer; any other value
     * becomes the timer delay.
     */
    int animDelay;
    private Timer repaintTimer;
    private ConnectionMonitor contactListener;
    AppContext moduleContext;
    private PanelHost windowHandler;
    /**
     * Filled by setTransferEntries and set to null by showAttendeeList before it sends command 74,
     * so a waiting task can tell when a new list has arrived.
     */
    LabeledValue[] transferEntries;
    /**
     * Holds the broadcast receivers list, the history entries list, the direct-mode flag and the
     * port settings that configure() loads from userPrefs.
     */
    private PortAllocator sessionState = new PortAllocator();
    /**
     * Set to null at the start of each refresh. Callers such as getUserInfoDataFromCode and
     * updatePendingRequests treat null as "not connected yet".
     */
    ChatContactList serverConnection;
    ThemeIconCache iconCache;
    Properties themeProperties;
    boolean darkTheme;
    private Rectangle dirtyRegion = new Rectangle();
    ContactTreeCellEditor cellEditor;
    /**
     * True from a refresh, reset or offline switch until something clears it; isReady reports its
     * negation.
     */
    boolean refreshPending = true;
    /**
     * Chooses between ChatContactCache.loadAll on the first refresh and invalidate on later ones.
     * initialize, reconnectNotify and the return to online set it again.
     */
    private boolean firstRefresh = true;
    /**
     * Clients in active chat. resetSession, cleanup and the offline switch call onStart on each
     * one before the map is cleared.
     */
    ArrayMap activeChats = new ArrayMap();
    private final FramePosition chatLineFramePos = new FramePosition("ChatLineFramePos", true);
    private FramePosition messageHistoryFramePos = new FramePosition("MessageHistoryFramePos", false);
    /**
     * Windows registered through trackWindow. closeMatchingWindows only acts on the RequestDialog
     * entries.
     */
    ArrayList openWindows = new ArrayList();
    /**
     * Cleared whenever the contact data is about to be rebuilt. waitForForwardList blocks on it,
     * so every reader of the lists below waits until it is set ready again.
     */
    final CompletionLatch forwardListReady = new CompletionLatch();
    /**
     * Contacts by user code, and also the lock that guards reverseList, userGroups,
     * userGroupMappings and the offline-message count updates.
     */
    final HashMap contactsById = new HashMap();
    /**
     * Keys of the form accountCode + "-" + groupName, for example "7-Friends", naming groups whose
     * offline contacts are moved out of view. They are loaded from and saved to the
     * HideOfflineCategories property.
     */
    private final ArrayList hiddenCategoryKeys = new ArrayList();
    /**
     * Detached holder nodes, keyed like hiddenCategoryKeys, that keep the contacts removed from
     * view by "hide offline". They are not in the tree, so searches and refreshes visit them
     * separately.
     */
    private final ArrayMap categoryNodes = new ArrayMap();
    /**
     * Sorted UserInfoData list built by the first UVCLISTSTATIC request. It is dropped on cleanup
     * and trimmed when a contact is removed.
     */
    ArrayList staticListCache = null;
    ArrayList reverseList = new ArrayList();
    /**
     * Rebuilt lazily by getUserGroupData after group edits set it to null.
     */
    UserGroupData[] userGroups = new UserGroupData[0];
    /**
     * Rebuilt lazily by getUserGroupMappingData after membership edits set it to null.
     */
    UserGroupMappingData[] userGroupMappings = new UserGroupMappingData[0];
    final ArrayList pendingUpdates = new ArrayList();
    static final Random random = new Random();
    /**
     * Random value from 0 to 14, drawn once when the class loads.
     */
    static int startOffset = random.nextInt(15);
    /**
     * Source of broadcast cookies: each startBroadcast takes the current value (first 1000) and
     * then increments it.
     */
    private int cookieCounter = 1000;
    static final Color headerColor = new Color(76, 76, 128);
    static final Color grayColor = new Color(128, 128, 128);
    ContactTree contactTree;
    private MailboxController messageDispatcher;
    /**
     * Controller that computes insert positions and updates category rows and presence for nodes.
     */
    ContactTreeController nodeOrdering;
    ContactMenus popupMenus;
    private DefaultMutableTreeNode rightClickNode;
    /**
     * Set by cleanup.
     */
    boolean treeDirty = true;
    private PreferenceProperties userProperties;
    AlertNotifier statusBar;
    /**
     * Number of contacts whose selected flag was set by a command 30 message. Each contact counts
     * once, and the count drops when clearOfflineMessages clears the flag.
     */
    int offlineMessageCount = 0;
    /**
     * Predefined cursor type currently set on the tree, with 0 meaning the default. It lets
     * updateCursor skip redundant setCursor calls.
     */
    private int cursorType = 0;
    private JToggleButton awayButton;
    private JPanel footerPanel;
    private JToggleButton busyButton;
    private JToggleButton invisibleButton;
    private JLabel myStatusLabel;
    private JButton addContactButton;
    private JToggleButton onlineButton;
    private JPanel headerPanel;
    private JSeparator separator;
    private JPanel statusButtonPanel;
    private JPanel myStatusPanel;
    private JPanel northPanel;
    private JScrollPane treeScrollPane;
    /**
     * Set true by keyPressed and false by mousePressed. valueChanged uses it to decide whether a
     * label row may stay selected.
     */
    private boolean mouseDownFlag = false;
    /** Whether the session was connected at ConnectionMonitor's last check. */
    boolean connected;
    /**
     * Label row picked by the last selection; mouseReleased acts on it once and then clears it.
     */
    private DefaultMutableTreeNode pressedNode = null;

    /**
     * Builds the panel. initComponents must run first, because every following line styles or
     * wires the components it creates.
     */
    public AccessService(Frame frame, ClientSession session, AppContext moduleContext) {
        this.frame = frame;
        this.session = session;
        this.moduleContext = moduleContext;
        this.initComponents();
        // Needs both this and the module context; its theme is applied later, in initialize and
        // setupTheme.
        this.statusBar = new AlertNotifier(this, moduleContext);
        this.statusButtonPanel.setBorder(new SideBorder(false, false, true, false, null));
        this.treeScrollPane.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        this.treeScrollPane.setViewportBorder(new SideBorder(false, false, false, true, Color.white));
        this.footerPanel.setBorder(new SideBorder(false, false, false, true, Color.white));
        this.contactTree = new ContactTree(this, moduleContext);
        this.contactTree.setEditable(true);
        this.contactTree.setInvokesStopCellEditing(true);
        this.contactTree.setRootVisible(false);
        // A visible row count of 1 keeps the tree's preferred height small, so the scroll pane
        // decides the height.
        this.contactTree.setVisibleRowCount(1);
        this.contactTree.addMouseListener(this);
        this.contactTree.addTreeSelectionListener(this);
        // Mouse motion events go to a separate listener object; clicks, keys and selection come
        // back to this class's own handlers.
        this.contactTree.addMouseMotionListener(new TableMouseMotionListener(this));
        this.treeScrollPane.setViewportView(this.contactTree);
        ((StatusToggleButton) this.invisibleButton).setJoined(true);
        ((FilterCheckBox) this.onlineButton).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Online", "StatusAction", this));
        ((FilterCheckBox) this.awayButton).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Away", "StatusAction", this));
        ((FilterCheckBox) this.busyButton).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Busy", "StatusAction", this));
        ((FilterCheckBox) this.invisibleButton).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Invisible", "StatusAction", this));
        // Unlike the status buttons, this one uses createLinkAction, and its command routes to
        // addContact(ActionEvent) in actionPerformed.
        this.addContactButton.setAction(ActionFactory.createLinkAction("Resources/Messenger/LocaleInfo", "Add_a_Messenger_Contact", "NewMessengerContactAction", this));
        ((ActionButton) this.addContactButton).setIconName("Messenger/NewContact");
        // Replaces the GridLayout(1, 4) set in initComponents with GridRowLayout(1, 4): still one
        // row of four buttons.
        this.statusButtonPanel.setLayout(new GridRowLayout(1, 4));
        Color textColor = new Color(96, 96, 96);
        this.onlineButton.setForeground(textColor);
        this.awayButton.setForeground(textColor);
        this.busyButton.setForeground(textColor);
        this.invisibleButton.setForeground(textColor);
        ((StatusToggleButton) this.onlineButton).setColors(new Color(160, 232, 160), Color.darkGray, null);
        ((StatusToggleButton) this.awayButton).setColors(new Color(255, 192, 128), Color.darkGray, null);
        ((StatusToggleButton) this.busyButton).setColors(new Color(255, 140, 140), Color.darkGray, null);
        ((StatusToggleButton) this.invisibleButton).setColors(Color.gray, Color.white, null);
        // The group keeps at most one of the four status buttons selected, which
        // updateStatusFromButtons relies on when it reads the first selected button.
        ButtonGroup group = new ButtonGroup();
        group.add(this.onlineButton);
        group.add(this.awayButton);
        group.add(this.busyButton);
        group.add(this.invisibleButton);
        // Sets the same padding on all four buttons; applyComponentOrientation calls it again.
        this.updateButtonBorders();
        ((WarningLabel) this.myStatusLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "My_Status");
        // The root's ContactNode label is never shown, because setRootVisible(false) was called
        // above.
        this.rootNode = new ContactNode2(new ContactNode("Messenger Contact", 0, null), null);
        this.treeModel = new DefaultTreeModel(this.rootNode);
        this.contactTree.setModel(this.treeModel);
        // The controller, the menus and the cell editor all take the tree. They have to be built
        // after setModel, because they read and edit the model it now holds.
        this.nodeOrdering = new ContactTreeController(this.frame, this, moduleContext, session, this.contactTree);
        this.popupMenus = new ContactMenus(this.frame, this, moduleContext);
        this.popupMenus.initMenus();
        this.iconCache = new ThemeIconCache();
        this.cellEditor = new ContactTreeCellEditor(this.contactTree);
        // Edits finish in CellEditorHandler, and renames and new groups are stored through the
        // editor's text.
        this.contactTree.setCellEditor(this.cellEditor);
        this.cellEditor.addCellEditorListener(new CellEditorHandler(this));
        this.contactTree.addKeyListener(this);
        // Repaints the visible rows so that animated status icons advance.
        this.repaintTimer = new Timer(300, event -> {
            if (this.isShowing() && this.moduleContext.getDragObject() == null) {
                this.dirtyRegion.setBounds(0, 0, 0, 0);
                int rowCount = this.contactTree.getRowCount();

                for (int row = 0; row < rowCount; ++row) {
                    TreePath path = this.contactTree.getPathForRow(row);
                    if (path != null && this.contactTree.isVisible(path)) {
                        this.dirtyRegion.add(this.contactTree.getPathBounds(path));
                    }
                }

                this.contactTree.repaint(this.dirtyRegion.x, this.dirtyRegion.y, this.dirtyRegion.width, this.dirtyRegion.height);
            }
        });
        // The status icons are static and shared. They are loaded once, at 20 pixels on high-DPI
        // screens and 12 otherwise, by whichever of this constructor and createStatusItems runs
        // first.
        if (ContactNode.availableIcon == null) {
            ContactNode.loadIcons(this.getClass(), SystemUtils.isHighDpi() ? 20 : 12);
        }

    }

    /**
     * Builds Online, Away, Busy and Invisible menu items in that order. The Invisible item shows
     * the offline icon. Icons load on demand, so this works before any panel exists.
     */
    public static StatusMenuItem[] createStatusItems(Class owner) {
        StatusMenuItem[] items = new StatusMenuItem[4];
        if (ContactNode.availableIcon == null) {
            ContactNode.loadIcons(owner, SystemUtils.isHighDpi() ? 20 : 12);
        }

        items[0] = new StatusMenuItem(ContactNode.availableIcon, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Online"));
        items[1] = new StatusMenuItem(ContactNode.awayIcon, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Away"));
        items[2] = new StatusMenuItem(ContactNode.busyIcon, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Busy"));
        items[3] = new StatusMenuItem(ContactNode.offlineIcon, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invisible"));
        return items;
    }

    public void setMessageDispatcher(MailboxController messageDispatcher) {
        this.messageDispatcher = messageDispatcher;
    }

    public MailboxController getMessageDispatcher() {
        return this.messageDispatcher;
    }

    public AlertNotifier getStatusBar() {
        return this.statusBar;
    }

    public ChatContactList getServerConnection() {
        return this.serverConnection;
    }

    /**
     * Only pendingCount is used; it updates the PENDINGREQUESTS category row. The user code is 0
     * while serverConnection is null, that is, between a refresh and reconnection.
     */
    public void updatePendingRequests(int requestType, int pendingCount, int flags) {
        int userCode = 0;
        if (this.serverConnection != null) {
            userCode = this.serverConnection.getUserCode();
        }

        this.nodeOrdering.updateMailNotice(userCode, null, pendingCount, MailCategory.PENDINGREQUESTS);
    }

    /**
     * Swing's JComponent constructors call updateUI before this class's field initializers run, so
     * every field, even the final chatLineFramePos, can still be null here; hence the null checks.
     */
    @Override
    public void updateUI() {
        // Fonts are re-derived from the new look's Tree.font, and node status is reset so each
        // node redraws with them.
        if (this.userPrefs != null) {
            this.applyFontSize(this.userPrefs.fontSizeIndex);
            this.refreshNodeState((DefaultMutableTreeNode) this.rootNode);
        }

        super.updateUI();
        if (this.popupMenus != null) {
            this.popupMenus.refreshLookAndFeel();
        }

        if (this.cellEditor != null) {
            this.cellEditor.refreshUI();
        }

        if (this.chatLineFramePos != null) {
            this.chatLineFramePos.refreshUI();
        }

        if (this.messageHistoryFramePos != null) {
            this.messageHistoryFramePos.refreshUI();
        }

    }

    @Override
    public void applyComponentOrientation(ComponentOrientation orientation) {
        super.applyComponentOrientation(orientation);
        if (this.popupMenus != null) {
            this.popupMenus.setOrientation(orientation);
        }

        if (this.cellEditor != null) {
            this.cellEditor.applyOrientation(orientation);
        }

        this.chatLineFramePos.applyOrientation(orientation);
        this.messageHistoryFramePos.applyOrientation(orientation);
        this.updateButtonBorders();
    }

    private void updateButtonBorders() {
        Border border = BorderFactory.createEmptyBorder(4, 2, 4, 2);
        this.onlineButton.setBorder(border);
        this.awayButton.setBorder(border);
        this.busyButton.setBorder(border);
        this.invisibleButton.setBorder(border);
    }

    public void setWindowHandler(PanelHost windowHandler) {
        this.windowHandler = windowHandler;
    }

    public PanelHost getWindowHandler() {
        return this.windowHandler;
    }

    /**
     * True when no broadcast receivers are open. It checks sessionState.receivers, not the tree.
     */
    public boolean isContactListEmpty() {
        return this.sessionState.sessions.isEmpty();
    }

    /**
     * Saves local properties only while connected, marks the data stale and stops each active chat
     * client. It then rebuilds the tree before resetting userPrefs, so the refresh still sees the
     * old preferences.
     */
    public void resetSession() {
        if (!this.session.isDisconnected()) {
            this.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
        }

        this.refreshPending = true;

        Iterator iterator = this.activeChats.values().iterator();
        while (iterator.hasNext()) {
            ((ImClientBase) iterator.next()).onStart();
        }

        this.activeChats.clear();
        this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
        this.userPrefs.reload();
    }

    /**
     * Runs GroupSyncTask on the context's thread pool, off the calling thread.
     */
    void refreshInBackground() {
        this.moduleContext.getThreadPool().invokeInBackground(new GroupSyncTask(this));
    }

    public boolean isReady() {
        return !this.refreshPending;
    }

    /**
     * Runs in two halves. The UI part (wait cursor, closing type 0 request dialogs for any user,
     * emptying the tree) happens only on the event thread. The data part clears or loads the
     * contact cache, reloads the picture and hidden-category settings, and starts
     * ContactListRefreshTask. Readers block from the first line, because forwardListReady is
     * cleared there.
     */
    @Override
    public void refreshScreen(RefreshScreenInterface.RefreshType type, Object data) {
        this.forwardListReady.setLoading(false);
        if (SwingUtilities.isEventDispatchThread()) {
            this.setCursor(Cursor.getPredefinedCursor(3));
            this.closeMatchingWindows(0, 0, false);
            this.rootNode.removeAllChildren();
        }

        ArrayList pendingContacts = new ArrayList();
        this.serverConnection = null;
        // Every refresh marks the cached contact tables stale, so the queries below read them
        // from the server again; firstRefresh is cleared by the first one.
        if (this.firstRefresh) {
            ChatContactCache.markTablesDirty(this.session, this.session.getUserIDCode());
            this.firstRefresh = false;
        } else {
            ChatContactCache.markTablesDirty(this.session, this.session.getUserIDCode());
        }

        // ShowPicturesInList defaults to 1 (shown) when unset; any other stored value hides
        // pictures.
        ContactNode.useDefaultIcons = this.userProperties.getInt(null, "ShowPicturesInList", 1) == 1;
        // Comma-separated keys, for example "7-Friends,7-Work". The lists are replaced, not
        // merged, so holder nodes from the previous tree are dropped here.
        String[] hiddenKeys = StringUtils.split(this.userProperties.getString(null, "HideOfflineCategories"), ',');
        this.hiddenCategoryKeys.clear();
        this.categoryNodes.clear();
        this.hiddenCategoryKeys.addAll(Arrays.asList(hiddenKeys));
        this.moduleContext.getThreadPool().invokeInBackground(new ContactListRefreshTask(this, pendingContacts));
    }

    /**
     * Opens the first contact in contactsById whose selected flag is set, using ContactMenu action
     * 9. Only one contact is opened per call, and the call returns quietly when none is flagged.
     */
    void openOfflineMessages() {
        synchronized (this.contactsById) {
            Iterator iterator = this.contactsById.values().iterator();

            ContactNode contact;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                contact = (ContactNode) iterator.next();
            } while (!contact.selected);

            (new ContactMenu(this, this.moduleContext, new ContactNode[]{contact})).sendAction(9);
        }
    }

    /**
     * Undoes what a command 30 message did for this user: lowers the count, clears the flag on the
     * shared contact and on every node copy, and re-sorts each copy within its parent. Unknown or
     * unflagged users return at once, so the count cannot go negative through here.
     */
    public void clearOfflineMessages(int userCode) {
        synchronized (this.contactsById) {
            ContactNode contact = (ContactNode) this.contactsById.get(userCode);
            if (contact == null || !contact.selected) {
                return;
            }

            --this.offlineMessageCount;
            contact.setSelected(false);

            // The contact can appear under several groups. Each copy is removed and reinserted
            // because getInsertIndex takes the changed flag into account.
            for (ContactNode2 node : this.findContactNodes(userCode)) {
                ((ContactNode) node.getUserObject()).setSelected(false);
                ContactNode2 parent = (ContactNode2) node.getParent();
                parent.remove(node);
                parent.insert(node, this.nodeOrdering.insertionIndex(parent, contact));
                this.treeModel.reload(parent);
            }
        }

        // The category update and the command 31 request run outside the lock and need
        // serverConnection and userPrefs to be set.
        this.nodeOrdering.updateMailNotice(this.serverConnection.getUserCode(), null, this.offlineMessageCount, MailCategory.CHATOFFLINEMESSAGES);
        ChatContactList.sendMessageVia(new ChannelRequest("", this.userPrefs.myName, this.session.getUserIDCode(), userCode, 31, 0, (byte) 1, (byte) 0, 16384, 16, 0), "", false, this.session.getSender());
    }

    /**
     * Reads query type 4 rows of (id, owner, name, rank). A row that throws is logged and skipped
     * rather than ending the load. The result is sorted with UserGroupData's natural order; a null
     * result set gives an empty array.
     */
    final UserGroupData[] loadUserGroups() {
        ArrayList groups = new ArrayList();
        ResultSetInterface resultSet = (new ChatContactCache(4, 0, 0, 0, this.moduleContext)).query();
        if (resultSet != null) {
            while (resultSet.moveNext()) {
                try {
                    int groupId = resultSet.getLong(0);
                    int ownerId = resultSet.getLong(1);
                    String name = resultSet.getStringNoNull(2);
                    short rank = resultSet.getShort(3);
                    groups.add(new UserGroupData(groupId, ownerId, name, rank));
                } catch (Throwable e) {
                    UVCLogger.logError(e, "SelectUserGroups: " + e, false);
                }
            }

            resultSet.close();
        }

        Collections.sort(groups);
        return (UserGroupData[]) groups.toArray(new UserGroupData[groups.size()]);
    }

    /**
     * Reads query type 2 rows of three longs. Rows equal to one already read are dropped, so
     * repeated rows become one mapping.
     */
    final UserGroupMappingData[] loadUserGroupMappings() {
        ArrayList mappings = new ArrayList();
        ResultSetInterface resultSet = (new ChatContactCache(2, 0, 0, 0, this.moduleContext)).query();
        if (resultSet != null) {
            while (resultSet.moveNext()) {
                try {
                    int first = resultSet.getLong(0);
                    int second = resultSet.getLong(1);
                    int third = resultSet.getLong(2);
                    UserGroupMappingData mapping = new UserGroupMappingData(first, second, third);
                    if (!mappings.contains(mapping)) {
                        mappings.add(mapping);
                    }
                } catch (Throwable e) {
                    UVCLogger.logError(e, "listContacts: " + e, false);
                }
            }

            resultSet.close();
        }

        return (UserGroupMappingData[]) mappings.toArray(new UserGroupMappingData[mappings.size()]);
    }

    /**
     * In sort mode 0 it expands the account and then restores the saved group expansion for it. In
     * other modes it expands the first type 0 child, or the account itself when that child has no
     * children.
     */
    void expandAccountNode(ContactNode2 accountNode) {
        if (this.userPrefs.sortMode == 0) {
            ContactNode account = (ContactNode) accountNode.getUserObject();
            this.contactTree.expandPath(new TreePath(accountNode.getPath()));
            this.restoreExpandedNodes(accountNode, account.getDisplayName());
        } else {
            ContactNode2 onlineNode = this.findChildNode(accountNode, 0, null);
            if (onlineNode.isLeaf()) {
                this.contactTree.expandPath(new TreePath(accountNode.getPath()));
            } else {
                this.contactTree.expandPath(new TreePath(onlineNode.getPath()));
            }
        }

    }

    /**
     * User code 0 is never allowed and the local user always is. Anyone else must be in
     * contactsById or in reverseList.
     */
    @Override
    public boolean canSendMessageToUser(int userCode) {
        if (userCode == 0) {
            return false;
        } else if (userCode == this.session.getUserIDCode()) {
            return true;
        } else {
            synchronized (this.contactsById) {
                return this.contactsById.get(userCode) != null ? true : this.findContact(userCode) != null;
            }
        }
    }

    /**
     * Linear search of reverseList by user code; it returns the first match or null. It locks
     * contactsById because that lock also guards reverseList.
     */
    private ContactNode findContact(int userCode) {
        synchronized (this.contactsById) {
            Iterator iterator = this.reverseList.iterator();

            ContactNode contact;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                contact = (ContactNode) iterator.next();
            } while (contact.getUserId() != userCode);

            return contact;
        }
    }

    /**
     * Sends the files to the contact in its chat line: an open chat window is brought forward,
     * otherwise a new one is opened (as ContactMenu's SEND_FILE action), then the files go out
     * through the chat's file-sending path.
     */
    public void sendFilesToContact(ContactNode contact, java.io.File[] files) {
        ChatLinePanel chatPanel = this.findChatWindowByKey(contact.getUserId(), 0, contact.getDisplayName(), contact.getAccount(), null);
        if (chatPanel != null) {
            chatPanel.hideChat(false, true);
        } else {
            chatPanel = this.createChatWindow(this.session.getUserIDCode(), 0, null, contact, false);
        }
        chatPanel.sendChosenFiles(files);
    }

    /** The main window, the parent of the contact list's dialogs. */
    public Frame getFrame() {
        return this.frame;
    }

    /**
     * Resolves the address to a contact. When the contact is offline, the text goes to a new
     * message window; otherwise ContactMenu action 2 runs. When nothing resolves, or the contact
     * has user code 0, it opens the add-contact flow with the address prefilled.
     */
    public void openChat(String address, String message) {
        ContactNode contact = this.findOrCreateContact(0, "", address, this.serverConnection);
        if (contact != null && contact.getUserId() != 0) {
            if (contact.getOnlineStatus() == UserAvailabilityData.OnlineStatus.USEROFFLINE) {
                ArrayList recipients = new ArrayList();
                recipients.add(new MessageRecipientData(0, contact.toUserInfo()));
                this.openMessageWindow(recipients, null, message, false);
            } else {
                (new ContactMenu(this, this.moduleContext, new ContactNode[]{contact})).sendAction(2);
            }

        } else {
            this.addContact(this.serverConnection, address, false);
        }
    }

    /**
     * The dialog is tracked, so closeMatchingWindows can later find and close it by user code and
     * request type.
     */
    ContactRequestDialog createContactWindow(ContactNode contact) {
        ContactRequestDialog dialog = new ContactRequestDialog(this.frame, false, this, contact.getAccount(), contact.computeHandleText(), contact.findEntry(ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME).toString(), contact.getUserId(), contact.getDisplayName());
        this.trackWindow(dialog);
        return dialog;
    }

    @Override
    public UserAvailabilityData getUserAvailability(int userCode, int type, String address) {
        return this.getUserAvailabilityById(userCode);
    }

    /**
     * Unknown users get USERSTATUSUNKNOWN with empty text, except the local user, who is built on
     * the fly by findOrCreateContact.
     */
    public UserAvailabilityData getUserAvailabilityById(int userCode) {
        synchronized (this.contactsById) {
            ContactNode contact = (ContactNode) this.contactsById.get(userCode);
            if (contact == null && userCode == this.session.getUserIDCode()) {
                contact = this.findOrCreateContact(userCode, "", null, this.serverConnection);
            }

            return contact != null ? new UserAvailabilityData(contact.getOnlineStatus(), contact.getStatusSuffix(false), contact.getTooltip()) : new UserAvailabilityData(UserAvailabilityData.OnlineStatus.USERSTATUSUNKNOWN, "", null);
        }
    }

    @Override
    public List getBuddyMenuItems(int userCode, int type, String address) {
        return this.getBuddyMenuItemsById(userCode);
    }

    /**
     * Returns null when the user code is not in contactsById.
     */
    public List getBuddyMenuItemsById(int userCode) {
        synchronized (this.contactsById) {
            ContactNode contact = (ContactNode) this.contactsById.get(userCode);
            return contact != null ? this.popupMenus.buildContactMenuItems(contact) : null;
        }
    }

    /**
     * Rejects non-system users that canSendMessageToUser refuses. Otherwise it packs the status
     * and flags into a ChannelRequest and sends it either through the session sender (commands
     * with flag bit 2 clear) or through the mail dispatcher.
     */
    @Override
    public boolean sendMessageCmd(int destUserCode, int cmd, MessengerModuleInterface.MessageFlags flags, MessengerModuleInterface.MessageStatus status, String subject, String message, byte[] data, int dataLength, boolean synchronous) {
        if (!ChannelRequest.isSystemUser(destUserCode) && !this.canSendMessageToUser(destUserCode)) {
            UVCLogger.log(UVCLogger.WARNING, "Send message to user denied");
            return false;
        } else {
            // APPROVED sets bit 0x10 and DECLINED bit 0x20; any other status leaves 0.
            byte statusFlags = 0;
            if (status == MessengerModuleInterface.MessageStatus.APPROVED) {
                statusFlags |= 0x10;
            } else if (status == MessengerModuleInterface.MessageStatus.DECLINED) {
                statusFlags |= 0x20;
            }

            // When the recipient is known to be offline, IGNOREUSERNOTFOUND is added to a copy of
            // the caller's flags, so the caller's object (often a shared constant) stays as it was.
            if (!flags.isFlagSet(MessageFlag.IGNOREUSERNOTFOUND) && !ChannelRequest.isSystemUser(destUserCode) && this.getUserAvailabilityById(destUserCode).getOnlineStatus() == UserAvailabilityData.OnlineStatus.USEROFFLINE) {
                flags = flags.copy();
                flags.addFlag(MessageFlag.IGNOREUSERNOTFOUND);
            }

            // Base value 16. Command 150 adds 0x60, giving 0x70 = 112, and sending a data block
            // adds 0x20 to the request's flags later.
            int deliveryFlags = 16;
            if (cmd == 150) {
                deliveryFlags |= 0x60;
            }

            ChannelRequest request = new ChannelRequest(subject, this.userPrefs.myName, this.session.getUserIDCode(), destUserCode, cmd, 0, (byte) 1, statusFlags, flags.getFlagValue(), deliveryFlags, 0);
            // A non-zero command without message flag bit 2 goes straight to the session sender;
            // everything else goes through messageDispatcher.
            if (request.getCmd() != 0 && (request.getMessageFlags() & 2) <= 0) {
                if (data == null) {
                    return this.session.getSender().send(200, message, false, request, synchronous);
                } else {
                    request.deliveryFlags |= 0x20;
                    return this.session.getSender().sendData(200, message, false, data, dataLength, request, synchronous);
                }
            } else {
                String contentType = null;
                // Only text beginning exactly with "<html" is labelled text/html; other text gets
                // a null content type.
                if (message.startsWith("<html")) {
                    contentType = "text/html";
                }

                return this.messageDispatcher.sendMessage(request, message, contentType);
            }
        }
    }

    public void showMessageHistoryForRecipient(int userCode, String address) {
        this.messageDispatcher.openMessageWindow(userCode, address, false);
    }

    /**
     * Opens HistoryDialog for a list of addresses with user code 0, placed with the
     * message-history frame position.
     */
    public void showUserDetails(String[] addresses) {
        HistoryDialog dialog = new HistoryDialog(0, addresses, true, this.messageDispatcher, this.moduleContext);
        this.moduleContext.showWindowDetailPanel(DialogUtils.getFrameForComponent(this), dialog, this.getMessageHistoryFramePos());
    }

    /**
     * The local user always gets a fresh node named after userPrefs.myName. A non-zero code is
     * looked up in contactsById only. Code 0 is matched against tree node names, ignoring case.
     * When nothing is found, a temporary type 0 node is returned only if a client was given, and
     * that node is not registered anywhere.
     */
    public ContactNode findOrCreateContact(int userCode, String handle, String address, ImClientBase client) {
        if (userCode == this.session.getUserIDCode()) {
            return new ContactNode(0, userCode, this.userPrefs.myName, address, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, client);
        }

        lookup: {
            if (userCode != 0) {
                ContactNode contact;
                synchronized (this.contactsById) {
                    contact = (ContactNode) this.contactsById.get(userCode);
                    if (contact == null) {
                        // Leaving the labeled block skips the name scan, so a non-zero code that
                        // is not cached goes straight to the temporary-node fallback.
                        break lookup;
                    }
                }

                return contact;
            }

            Enumeration nodes = this.rootNode.preorderEnumeration();

            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                if (node.getUserObject() instanceof ContactNode) {
                    ContactNode contact = (ContactNode) node.getUserObject();
                    // A null address never matches here, because equalsIgnoreCase(null) is false.
                    if (contact.getDisplayName().equalsIgnoreCase(address)) {
                        return contact;
                    }
                }
            }
        }

        if (client == null) {
            return null;
        } else {
            return new ContactNode(0, userCode, handle, address, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, client);
        }
    }

    public void updateContact(ImClientBase client, int userCode, ContactRecord record) {
        this.nodeOrdering.scheduleStatusUpdate(client, userCode, record);
    }

    /**
     * In sort mode 0 the parent is swapped for its group child with the given name. When no such
     * group exists nothing is inserted.
     */
    void insertContactNode(ContactNode2 parent, ContactNode contact, String groupName) {
        if (this.userPrefs.sortMode == 0) {
            parent = this.findChildNode(parent, 6, groupName);
        }

        if (parent != null) {
            parent.insert(new ContactNode2(contact, null), this.nodeOrdering.insertionIndex(parent, contact));
            this.treeModel.reload(parent);
        }

    }

    /**
     * Stores the theme, passes it to every account client and open chat window, and sets the list
     * background. A user-chosen color wins over the theme color, with white as the fallback. It
     * also restarts or stops the animation timer to match the theme's delay.
     */
    public void setupTheme(Properties properties, boolean dark, boolean repaint) {
        this.themeProperties = properties;
        this.darkTheme = dark;
        this.animDelay = ThemeValues.parseDelay(properties.getProperty("AnimateIconsDelay"));
        Enumeration accounts = this.rootNode.children();

        while (accounts.hasMoreElements()) {
            ((ContactNode) ((ContactNode2) accounts.nextElement()).getUserObject()).getAccount().loadIcons(properties, dark, this.animDelay, this.iconCache);
        }

        String background = null;
        Color backgroundColor = null;
        // Plain looks get no background image and no custom color, so the scroll pane falls back
        // to white.
        if (LookUtils.isCustomLook()) {
            background = properties.getProperty("MessengerBackground");
            backgroundColor = UserPreferences.getColor(this.userPrefs.colors, 0);
            if (backgroundColor == null) {
                backgroundColor = ThemeValues.parseColor(properties.getProperty("MessengerBackgroundColor"));
            }
        }

        if (backgroundColor == null) {
            backgroundColor = Color.white;
        }

        int position = ThemeValues.parsePosition(properties.getProperty("MessengerBackgroundPos"));
        ((BackgroundScrollPane) this.treeScrollPane).setBackgroundImage(NetworkUtils.resolveResource(dark, background, this.getClass()), position, this.contactTree);
        ((BackgroundScrollPane) this.treeScrollPane).setBackgroundColor(backgroundColor);
        ((GradientPanel) this.footerPanel).setEndColor(backgroundColor);
        this.statusBar.loadSounds(this.themeProperties, dark);
        Iterator windows = this.chatLineFramePos.getWindows().iterator();

        while (windows.hasNext()) {
            ChatWindow window = (ChatWindow) windows.next();
            window.applyConfig(this.themeProperties, dark);
            if (repaint) {
                window.repaint();
            }
        }

        // A non-zero delay restarts the timer, using the delay as both the first and the repeat
        // interval. A zero delay only stops a timer that is already running.
        if (this.repaintTimer != null && this.animDelay != 0) {
            this.repaintTimer.setInitialDelay(this.animDelay);
            this.repaintTimer.setDelay(this.animDelay);
            this.repaintTimer.restart();
        } else if (this.repaintTimer != null && this.animDelay == 0 && this.repaintTimer.isRunning()) {
            this.repaintTimer.stop();
        }

        if (repaint) {
            this.updateStatusButtons();
            this.refreshNodeState((DefaultMutableTreeNode) this.rootNode);
            this.repaint();
        }

    }

    /**
     * The emoticon preference page; it shows the emoticons of the application's emoticon theme.
     */
    public PreferencesPanel createEmoticonTheme(Component component) {
        return new PreferencesPanel(this.moduleContext);
    }

    /**
     * Expansion state is stored per account under "ExpandedNodes-" plus the account name.
     */
    void restoreExpandedNodes(ContactNode2 accountNode, String accountName) {
        String key = "ExpandedNodes-" + accountName;
        this.expandSavedNodes(this.userProperties.getString(null, key), accountNode);
    }

    /**
     * For each account it writes "-1" followed by the names of expanded groups, for example
     * "-1,Friends,Work". Empty groups count as expanded. The "-1" prefix keeps the value
     * non-empty, so "nothing expanded" can be told apart from "never saved".
     */
    private void saveExpandedNodes() {
        Enumeration accounts = this.rootNode.children();

        while (accounts.hasMoreElements()) {
            ContactNode2 accountNode = (ContactNode2) accounts.nextElement();
            String key = "ExpandedNodes-" + ((ContactNode) accountNode.getUserObject()).getDisplayName();
            StringBuilder expanded = new StringBuilder("-1");

            for (int index = 0; index < accountNode.getChildCount(); ++index) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) accountNode.getChildAt(index);
                if (child.getUserObject() instanceof ContactNode) {
                    ContactNode group = (ContactNode) child.getUserObject();
                    if (group.getUserId() == 0 && group.getListType() == 6) {
                        TreeNode[] path = child.getPath();
                        if (path != null && (child.isLeaf() || this.contactTree.isExpanded(new TreePath(path)))) {
                            expanded.append(',').append(group.getDisplayName());
                        }
                    }
                }
            }

            this.userProperties.setString(null, key, expanded.toString());
        }

    }

    /**
     * With saved names, each named type 6 group that still exists is expanded. When nothing was
     * saved, or only "-1", it expands only when the first ContactNode child is the last child.
     */
    private void expandSavedNodes(String savedGroups, ContactNode2 accountNode) {
        if (savedGroups != null && savedGroups.length() != 0 && !savedGroups.equals("-1")) {
            String[] groupNames = StringUtils.split(savedGroups, ',');

            for (String groupName : groupNames) {
                ContactNode2 groupNode = this.findChildNode(accountNode, 6, groupName);
                if (groupNode != null) {
                    TreeNode[] path = groupNode.getPath();
                    this.contactTree.expandPath(new TreePath(path));
                }
            }
        } else {
            boolean firstSeen = false;

            for (int index = 0; index < accountNode.getChildCount(); ++index) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) accountNode.getChildAt(index);
                if (child.getUserObject() instanceof ContactNode) {
                    // Without saved state, only expand when a single group is left.
                    if (!firstSeen) {
                        // Example: with three children the first ContactNode at index 0 gives 3 -
                        // 0 = 3 > 1, so nothing expands; a single child gives 1 and is expanded.
                        if (accountNode.getChildCount() - index > 1) {
                            return;
                        }

                        firstSeen = true;
                    }

                    TreeNode[] path = child.getPath();
                    this.contactTree.expandPath(new TreePath(path));
                }
            }
        }

    }

    /**
     * Only LOCALSTORE is handled. The picture setting is always written, but expansion and hidden
     * categories are saved only in sort mode 0, because the saved group names only make sense
     * there.
     */
    public void saveUserProperties(UserPreferenceDataInterface.StoreType type) {
        if (this.userProperties != null) {
            if (type == UserPreferenceDataInterface.StoreType.LOCALSTORE) {
                this.userProperties.setString(null, "ShowPicturesInList", this.popupMenus.showPicturesItem.isSelected() ? "1" : "0");
                if (this.userPrefs.sortMode == 0) {
                    this.saveExpandedNodes();
                    StringBuilder hiddenKeys = new StringBuilder();

                    for (Iterator iterator = this.hiddenCategoryKeys.iterator(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        if (hiddenKeys.length() > 0) {
                            hiddenKeys.append(',');
                        }
                        hiddenKeys.append(key);
                    }

                    this.userProperties.setString(null, "HideOfflineCategories", hiddenKeys.toString());
                }

            }
        }
    }

    /**
     * sizeIndex picks a scale of 1.0, 1.3 or 1.6, or 0.95, 1.2 or 1.4 on compact looks. With a
     * 12-point tree font and index 1 the plain size is 15.6, with the static ContactNode fonts 1
     * and 2 points larger. The status label uses 90% of Label.font, or a 10-point Dialog font when
     * there is none.
     */
    private void applyFontSize(int sizeIndex) {
        float[] scales = new float[]{1.0F, 1.3F, 1.6F};
        if (LookUtils.isSystemLook()) {
            scales = new float[]{0.95F, 1.2F, 1.4F};
        }

        Font treeFont = UIManager.getFont("Tree.font");
        if (treeFont == null) {
            treeFont = new Font("Dialog", 0, 12);
        }

        ContactNode.regularFont = treeFont.deriveFont(1, treeFont.getSize() * scales[sizeIndex]);
        ContactNode.boldFont = treeFont.deriveFont(2, treeFont.getSize() * scales[sizeIndex] + 1.0F);
        ContactNode.italicFont = treeFont.deriveFont(1, treeFont.getSize() * scales[sizeIndex] + 2.0F);
        Font plainFont = treeFont.deriveFont(0, treeFont.getSize() * scales[sizeIndex]);
        this.contactTree.setFont(plainFont);
        Font labelFont = UIManager.getFont("Label.font");
        Font statusFont;
        if (labelFont == null) {
            statusFont = new Font("Dialog", 0, 10);
        } else {
            statusFont = labelFont.deriveFont(0, labelFont.getSize() * 0.9F);
        }

        this.myStatusLabel.setFont(statusFont);
    }

    /**
     * Reapplies fonts, theme and broadcast settings after a preferences change. When myName
     * differs from the current account's label, the new name is pushed to every account and its
     * client, and each account's cached window handler is dropped. Needs a current account,
     * because it reads currentGroup's label.
     */
    public void updatePreferences() {
        this.applyFontSize(this.userPrefs.fontSizeIndex);
        this.refreshNodeState((DefaultMutableTreeNode) this.rootNode);
        this.setupTheme(this.themeProperties, this.darkTheme, false);
        this.sessionState.configure(this.userPrefs.forceMediaIp, this.userPrefs.forcedMediaIp, this.userPrefs.useFixedMediaPorts, this.userPrefs.mediaStartPort);
        boolean nameChanged = !this.userPrefs.myName.equals(this.currentGroup.getHandle());
        Enumeration accounts = this.rootNode.children();

        while (accounts.hasMoreElements()) {
            ContactNode2 accountNode = (ContactNode2) accounts.nextElement();
            ContactNode account = (ContactNode) accountNode.getUserObject();
            if (nameChanged) {
                account.setHandle(this.userPrefs.myName);
                account.getAccount().setStatusMessage(this.userPrefs.myName);
            }

            account.cachedIcon = null;
            this.treeModel.nodeChanged(accountNode);
        }

        this.refreshTreeState();
        Iterator windows = this.chatLineFramePos.getWindows().iterator();

        while (windows.hasNext()) {
            ChatWindow window = (ChatWindow) windows.next();
            window.applyConfig(this.themeProperties, this.darkTheme);
        }

    }

    /**
     * Drops all tree and contact state and marks data not ready. Chat clients get onStart as in
     * resetSession, but activeChats itself is not cleared here.
     */
    public void cleanup() {
        this.rootNode.removeAllChildren();
        this.contactsById.clear();
        this.reverseList.clear();
        this.categoryNodes.clear();
        this.staticListCache = null;
        this.hiddenCategoryKeys.clear();
        this.forwardListReady.setLoading(false);

        Iterator iterator = this.activeChats.values().iterator();
        while (iterator.hasNext()) {
            ((ImClientBase) iterator.next()).onStart();
        }

        this.userPrefs.messengerFlags = 0;
        this.treeDirty = true;
        this.themeProperties = null;
        this.popupMenus.clearExtraItems();
    }

    /**
     * The border depends on the layout. Only TABVIEW gets none, DUALVIEW adds 2 pixels of top
     * padding, and every other layout gets a top edge.
     */
    public void screenLayoutChanged(PluggableModuleInterface.LayoutType type, boolean changed) {
        switch (type) {
            case TABVIEW:
                this.setBorder(new SideBorder(false, false, false, false, null));
                break;
            case DUALVIEW:
                this.setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), new SideBorder(true, false, false, false, null)));
                break;
            case SPCIALVIEW:
                this.setBorder(new SideBorder(true, false, false, false, null));
                break;
            default:
                this.setBorder(new SideBorder(true, false, false, false, null));
        }

    }

    /**
     * Must run before refreshes and most other calls. It binds userPrefs and userProperties,
     * restores window positions, applies fonts and broadcast settings, and marks the data for a
     * first full load.
     */
    public void initialize() {
        this.userPrefs = (UserPreferences) this.moduleContext.getUserPreferenceData();
        this.userProperties = this.userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
        this.chatLineFramePos.load(this.userProperties);
        this.messageHistoryFramePos.load(this.userProperties);
        this.statusBar.loadPreferences();
        this.statusBar.loadSounds(this.themeProperties, this.darkTheme);
        this.applyFontSize(this.userPrefs.fontSizeIndex);
        this.sessionState.configure(this.userPrefs.forceMediaIp, this.userPrefs.forcedMediaIp, this.userPrefs.useFixedMediaPorts, this.userPrefs.mediaStartPort);
        this.refreshPending = true;
        this.firstRefresh = true;
        this.activeChats.clear();
        // The first animation tick waits 4000 ms after startup; later ticks use animDelay.
        if (this.repaintTimer != null && this.animDelay != 0) {
            this.repaintTimer.setInitialDelay(4000);
            this.repaintTimer.setDelay(this.animDelay);
            this.repaintTimer.restart();
        } else if (this.repaintTimer != null && this.animDelay == 0 && this.repaintTimer.isRunning()) {
            this.repaintTimer.stop();
        }

        if (this.contactListener == null) {
            this.contactListener = new ConnectionMonitor(this);
        }

    }

    public List getPopupItems() {
        return this.popupMenus.createMenuItems();
    }

    public void addMenuItems(JMenu menu, int position) {
        this.popupMenus.updateMainMenuState(menu, position);
    }

    /**
     * The local user comes from userPrefs. Codes 0 and -1, or a missing server connection, skip
     * the lookup. When nothing is found, a placeholder built from the address (or "") is returned,
     * so the result is never null.
     */
    @Override
    public UserInfoData getUserInfoDataFromCode(int userCode, String address) {
        if (userCode == this.session.getUserIDCode()) {
            return this.userPrefs.getMyUserInfoData();
        } else {
            ContactNode contact = null;
            if (address == null) {
                address = "";
            }

            if (userCode != 0 && userCode != -1 && this.serverConnection != null) {
                contact = this.findOrCreateContact(userCode, address, address, this.serverConnection);
            }

            return contact == null ? new UserInfoData(0, userCode, "", address, address, address, 0, address, 0, 0) : contact.toUserInfo();
        }
    }

    /**
     * Refuses to wait on the event thread while the data is not ready, because the task that sets
     * the flag may need that thread. The call is logged and returns without waiting.
     */
    public void waitForForwardList(int timeout) {
        if (!this.forwardListReady.isDone() && SwingUtilities.isEventDispatchThread()) {
            UVCLogger.logError(new Throwable(""), "waitForForwardListReady called on EDT which will cause deadlock. Returing!", true);
        } else {
            this.forwardListReady.waitFor(timeout);
        }
    }

    /**
     * Waits up to 30000 ms for the contact data, then returns the cached groups, loading them
     * first if group edits have set the cache to null.
     */
    public UserGroupData[] getUserGroupData() {
        this.waitForForwardList(30000);
        synchronized (this.contactsById) {
            if (this.userGroups == null) {
                this.userGroups = this.loadUserGroups();
            }

            return this.userGroups;
        }
    }

    public UserGroupMappingData[] getUserGroupMappingData() {
        this.waitForForwardList(30000);
        synchronized (this.contactsById) {
            if (this.userGroupMappings == null) {
                this.userGroupMappings = this.loadUserGroupMappings();
            }

            return this.userGroupMappings;
        }
    }

    /**
     * Three paths. UVCREVERSELIST builds fresh entries labelled "handle - contact name", for
     * example "bob - Bob Smith". UVCLISTSTATIC returns the cached list when there is one. Any
     * other type wraps each cached entry in a new UserInfoData, or, when there is no cache, builds
     * a sorted list of selectable type 0 and 1 contacts.
     */
    @Override
    public UserInfoData[] getUserInfoData(MessengerModuleInterface.UserInfoType type) {
        this.waitForForwardList(30000);
        synchronized (this.contactsById) {
            if (type == MessengerModuleInterface.UserInfoType.UVCREVERSELIST) {
                ArrayList reverseInfo = new ArrayList();

                for (Object item : this.reverseList) {
                    ContactNode contact = (ContactNode) item;
                    String handle = contact.computeHandleText();
                    String contactName = contact.findEntry(ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME).toString();
                    String label = handle + " - " + contactName;
                    UserInfoData info = contact.toUserInfo();
                    info.setName(label);
                    info.setIcon(contact.getAccount().getDefaultIcon());
                    reverseInfo.add(info);
                }

                Collections.sort(reverseInfo);
                return (UserInfoData[]) reverseInfo.toArray(new UserInfoData[reverseInfo.size()]);
            } else if (type == MessengerModuleInterface.UserInfoType.UVCLISTSTATIC && this.staticListCache != null) {
                return (UserInfoData[]) this.staticListCache.toArray(new UserInfoData[this.staticListCache.size()]);
            } else {
                ArrayList infoList = new ArrayList();
                if (this.staticListCache != null) {
                    for (Object item : this.staticListCache) {
                        infoList.add(new UserInfoData((UserInfoData) item));
                    }

                    return (UserInfoData[]) infoList.toArray(new UserInfoData[infoList.size()]);
                }

                for (Object item : this.contactsById.values()) {
                    ContactNode contact = (ContactNode) item;
                    if (contact.isSelectable() && (contact.getListType() == 0 || contact.getListType() == 1)) {
                        UserInfoData info = contact.toUserInfo();
                        info.setIcon(contact.getAccount().getDefaultIcon());
                        infoList.add(info);
                    }
                }

                Collections.sort(infoList);
                // Only a static request fills the cache. Later requests of other types then see it
                // too, and take the copy path above.
                if (type == MessengerModuleInterface.UserInfoType.UVCLISTSTATIC) {
                    this.staticListCache = infoList;
                }

                return (UserInfoData[]) infoList.toArray(new UserInfoData[infoList.size()]);
            }
        }
    }

    /**
     * Expects a UserInfoData. Passing no client means an unknown user gets no temporary node, and
     * the result is null.
     */
    public ContactInfoNodeData getContactInfo(Object userInfo, ContactInfoNodeData.ContactInfoNodeType type) {
        UserInfoData info = (UserInfoData) userInfo;
        ContactNode contact = this.findOrCreateContact(info.getUserCode(), info.getHandle(), info.getUVAddress(), null);
        return contact != null ? contact.findEntry(type) : null;
    }

    /**
     * Appends personal, business and other addresses for each selectable type 0 or 1 contact,
     * skipping types with no address. It reads contactsById without taking its lock.
     */
    public void collectEmailInfo(ArrayList emails) {
        for (Object item : this.contactsById.values()) {
            ContactNode contact = (ContactNode) item;
            if (contact.isSelectable() && (contact.getListType() == 0 || contact.getListType() == 1)) {
                String handle = contact.getContactName();
                EmailInfoData personal = contact.buildEmailInfo(EmailType.PERSONAL, handle);
                if (personal != null) {
                    emails.add(personal);
                }

                EmailInfoData business = contact.buildEmailInfo(EmailType.BUSINESS, handle);
                if (business != null) {
                    emails.add(business);
                }

                EmailInfoData other = contact.buildEmailInfo(EmailType.OTHER, handle);
                if (other != null) {
                    emails.add(other);
                }
            }
        }
    }

    /**
     * For each queued update of the given type, the display name is copied onto every passed
     * contact whose name matches, ignoring case. The queue itself is left as it is.
     */
    public void applyPendingUpdates(int type, ContactNode[] contacts) {
        synchronized (this.pendingUpdates) {
            for (Object item : this.pendingUpdates) {
                ContactNode update = (ContactNode) item;
                if (update.getListType() != type) {
                    continue;
                }

                for (ContactNode contact : contacts) {
                    if (contact.getDisplayName().equalsIgnoreCase(update.getDisplayName())) {
                        contact.setNickname(update.getProtocolType(), update.getDisplayName());
                    }
                }
            }
        }
    }

    /**
     * Command 30 flags the sender as having offline messages and notifies the user; command 31
     * marks an open chat's messages read; everything else goes to messageDispatcher. Senders not
     * in contactsById are ignored for command 30.
     */
    public void newMessage(MessengerMessageInterface message, String text, byte[] data) {
        switch (message.getCmd()) {
            case 30: {
                ContactNode contact;
                synchronized (this.contactsById) {
                    contact = (ContactNode) this.contactsById.get(message.getSrcUserIDCode());
                    if (contact == null) {
                        return;
                    }

                    // Only the first such message per contact is counted; repeats just refresh the
                    // category row and the alert.
                    if (!contact.selected) {
                        ++this.offlineMessageCount;
                        contact.setSelected(true);

                        for (ContactNode2 node : this.findContactNodes(message.getSrcUserIDCode())) {
                            ((ContactNode) node.getUserObject()).setSelected(true);
                            ContactNode2 parent = (ContactNode2) node.getParent();
                            parent.remove(node);
                            parent.insert(node, this.nodeOrdering.insertionIndex(parent, contact));
                            this.treeModel.reload(parent);
                        }
                    }
                }

                // The decoded text is split on carriage returns. Field 1 is parsed as an int (0
                // when missing or bad) and field 2 is the shown text, for example "x\r5\rhello"
                // gives 5 and "hello".
                String[] parts = StringUtils.split(MessageCipher.decode(text, message.getSrcUserIDCode(), 0, 128), '\r');
                this.nodeOrdering.updateMailNotice(this.serverConnection.getUserCode(), null, this.offlineMessageCount, MailCategory.CHATOFFLINEMESSAGES);
                ChatLinePanel panel = this.findChatWindowByKey(message.getSrcUserIDCode(), 0, null, null, null);
                // An open chat panel takes the message directly. Otherwise an alert opens the
                // contact's offline messages (action 9) when clicked, and the window flashes.
                if (panel != null) {
                    panel.receiveNotice(parts.length > 1 ? NumberUtils.parseInt(parts[1], 0) : 0, parts.length > 2 ? parts[2] : "");
                    break;
                }

                this.statusBar.notifyEvent(AlertType.NEWCHATMESSAGE, contact.computeHandleText(), contact, parts.length > 2 ? parts[2] : "", null, () -> {
                    (new ContactMenu(this, this.moduleContext, new ContactNode[]{contact})).sendAction(9);
                });
                this.moduleContext.getDesktopExtensions().flashWindow(null);
                break;
            }
            case 31: {
                ChatLinePanel panel = this.findChatWindowByKey(message.getSrcUserIDCode(), 0, null, null, null);
                if (panel != null) {
                    panel.resetHistory();
                }
                break;
            }
            default:
                this.messageDispatcher.handleIncomingMessage(message, text, data);
        }

    }

    /**
     * Command 80 with flag bit 2048 triggers a full refresh. A status message about the local user
     * only moves the status buttons to match. All other presence goes to nodeOrdering.
     */
    public void newIMPresenceMessage(MessengerMessageInterface message, String text) {
        int cmd = message.getCmd();
        if (cmd == 80 && (message.getMessageFlags() & 2048) > 0) {
            this.moduleContext.refresh();
        } else if (message.getSrcUserIDCode() == this.session.getUserIDCode() && (ContactNode.isOnlineCode(cmd) || cmd == 50 || cmd == 58 || cmd == 51)) {
            // The local user's own status changed elsewhere; mirror it in the buttons.
            int statusCode;
            // Online codes and 58 are status codes themselves. For 50 and 51 the code is read from
            // the first tab-separated field of the text, for example "56\t..." gives 56, with 0
            // for bad text.
            if (!ContactNode.isOnlineCode(cmd) && cmd != 58) {
                statusCode = NumberUtils.parseInt(StringUtils.split(text, '\t')[0], 0);
            } else {
                statusCode = cmd;
            }

            this.selectStatusButton(ContactNode.statusFromCode(statusCode));
            // Passing false updates the accounts and buttons without sending a status change back
            // to the server.
            this.updateStatusFromButtons(false);
        } else {
            // The session hands presence over on its own thread; the tree is changed on the event thread, where it is laid out.
            SwingUtilities.invokeLater(() -> this.nodeOrdering.newIMPresenceMessage(message, text));
        }

    }

    public void newChatlineMessage(MessengerMessageInterface message, String text) {
        // Chat lines change the chat windows (and may open one): on the event thread, as presence.
        SwingUtilities.invokeLater(() -> this.nodeOrdering.newChatlineMessage(message, text));
    }

    /**
     * Tells every chat window, and then the mail dispatcher, that a contact changed. A null
     * contact skips the dispatcher.
     */
    void notifyContactChanged(ContactNode contact) {
        // The frame-position object is the lock for its window list here and in the two searches
        // below.
        synchronized (this.chatLineFramePos) {
            Iterator windows = this.chatLineFramePos.getWindows().iterator();

            while (windows.hasNext()) {
                ChatWindow window = (ChatWindow) windows.next();
                window.setIconSource(contact);
            }
        }

        if (contact != null) {
            this.messageDispatcher.onRecipientStatusChanged(contact);
        }

    }

    /**
     * Returns the first panel for the user code from any open chat window, or null.
     */
    ChatLinePanel findChatWindow(int userCode) {
        synchronized (this.chatLineFramePos) {
            Iterator windows = this.chatLineFramePos.getWindows().iterator();

            ChatLinePanel panel;
            do {
                if (!windows.hasNext()) {
                    return null;
                }

                ChatWindow window = (ChatWindow) windows.next();
                panel = window.findChatById(userCode);
            } while (panel == null);

            return panel;
        }
    }

    /**
     * Like findChatWindow, but each window matches on the whole key of code, type, address, client
     * and handle.
     */
    ChatLinePanel findChatWindowByKey(int userCode, int type, String address, ImClientBase client, String handle) {
        synchronized (this.chatLineFramePos) {
            Iterator windows = this.chatLineFramePos.getWindows().iterator();

            ChatLinePanel panel;
            do {
                if (!windows.hasNext()) {
                    return null;
                }

                ChatWindow window = (ChatWindow) windows.next();
                panel = window.findChat(userCode, type, address, client, handle);
            } while (panel == null);

            return panel;
        }
    }

    public FramePosition getChatLineFramePos() {
        return this.chatLineFramePos;
    }

    public FramePosition getMessageHistoryFramePos() {
        return this.messageHistoryFramePos;
    }

    /**
     * Copies the window list while holding the lock, so callers can close windows without
     * iterating the live list.
     */
    private Object[] copyChatWindowArray() {
        synchronized (this.chatLineFramePos) {
            return this.chatLineFramePos.getWindows().toArray();
        }
    }

    /**
     * Closes request dialogs of every type (request type 100 means any), all chat windows, and all
     * history windows. Broadcast receivers are closed too, unless the whole application is
     * exiting.
     */
    public void closeAllWindows() {
        this.closeMatchingWindows(0, 100, true);
        Object[] chatWindows = this.copyChatWindowArray();

        for (Object window : chatWindows) {
            ((ChatWindow) window).doClose(true);
        }

        Object[] historyWindows = this.messageHistoryFramePos.getWindows().toArray();

        for (Object window : historyWindows) {
            ((WindowInterface) window).doClose(false);
        }

        if (!this.session.isFullExitInProgress()) {
            // Copies the receivers into an array first, so closing a viewer can change the list
            // without breaking the loop.
            PresenceInfo[] receivers = new PresenceInfo[this.sessionState.sessions.size()];
            this.sessionState.sessions.toArray(receivers);

            for (PresenceInfo receiver : receivers) {
                receiver.connection.close();
            }
        }

    }

    public String getMyPeerAddress(String address) {
        return this.moduleContext.getMyPeerAddress(address);
    }

    /**
     * Walks the whole tree in preorder and keeps the first selectable type 0 contact for each
     * name, so copies under several groups appear once. Returns null, not an empty array, when
     * there are none.
     */
    public ContactNode[] getOnlineContacts() {
        Enumeration nodes = this.rootNode.preorderEnumeration();
        ArrayList contacts = new ArrayList();
        ArrayList names = new ArrayList();

        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.getUserObject() instanceof ContactNode) {
                ContactNode contact = (ContactNode) node.getUserObject();
                if (contact.isSelectable() && contact.getListType() == 0 && !names.contains(contact.getDisplayName())) {
                    contacts.add(contact);
                    names.add(contact.getDisplayName());
                }
            }
        }

        if (contacts.isEmpty()) {
            return null;
        } else {
            ContactNode[] result = new ContactNode[contacts.size()];
            contacts.toArray(result);
            return result;
        }
    }

    /**
     * Empties the history entries and closes request dialogs of type 4 for any user.
     */
    public void clearHistory() {
        this.sessionState.pending.clear();
        this.closeMatchingWindows(0, 4, false);
    }

    public Object[] getHistoryItems() {
        return this.sessionState.pending.toArray();
    }

    /**
     * Expects "id\tsecond\tlabel": the id is parsed from the first field (0 if bad) and the label
     * is everything after the second tab. For example "12\tx\tReport" gives id 12 and label
     * "Report".
     */
    static LabeledValue parseTransferEntry(String line) {
        int firstTab = line.indexOf('\t');
        int secondTab = line.indexOf('\t', firstTab + 1);
        int id = NumberUtils.parseInt(line.substring(0, firstTab), 0);
        return new LabeledValue(id, line.substring(secondTab + 1), "");
    }

    /**
     * The window handler toggles the entry and returns a token. The entry is recorded only when
     * that token is non-null, which removeTransfer later passes back to toggle it off.
     */
    public void addTransfer(LabeledValue entry) {
        entry.token = this.windowHandler.toggleEntry(entry.token, entry);
        if (entry.token != null) {
            this.sessionState.pending.add(entry);
        }

    }

    /**
     * Removes the first entry with the given id and toggles it off in the window handler. An
     * unknown id does nothing.
     */
    public void removeTransfer(int id) {
        Iterator iterator = this.sessionState.pending.iterator();

        LabeledValue entry;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            entry = (LabeledValue) iterator.next();
        } while (entry.value != id);

        this.sessionState.pending.remove(entry);
        this.windowHandler.toggleEntry(entry.token, entry);
    }

    /**
     * The close listener it attaches is given this module and the window.
     */
    public void trackWindow(Window window) {
        this.openWindows.add(window);
        window.addWindowListener(new WindowCloseListener(this, window));
    }

    /**
     * A user code of 0 matches any user, and a request type of 100 matches any type; every other
     * value must match exactly. Nothing is closed while the application is exiting.
     */
    public void closeMatchingWindows(int userCode, int requestType, boolean closeAll) {
        if (this.session.isFullExitInProgress()) {
            return;
        }

        for (Object item : this.openWindows) {
            Window window = (Window) item;
            if (window instanceof ContactRequestDialog) {
                ContactRequestDialog dialog = (ContactRequestDialog) window;
                if (userCode != 0 && dialog.getLevel() != userCode || requestType != 100 && dialog.getMode() != requestType) {
                    continue;
                }

                dialog.close();
            }
        }
    }

    /**
     * Falls back to USEROFFLINE before any account has been selected.
     */
    public UserAvailabilityData.OnlineStatus getOnlineStatus2() {
        return this.currentGroup != null ? this.currentGroup.getOnlineStatus() : UserAvailabilityData.OnlineStatus.USEROFFLINE;
    }

    /**
     * The host of the user's own broadcast (the media window handler, which keeps its receivers
     * and the recipients panel it runs with); null when this machine has none.
     */
    public PanelHost getBroadcastController() {
        return this.windowHandler;
    }

    /** Takes the user off the receivers of the user's own broadcast, if it has a running one. */
    public void removeRecipient(int userCode) {
        this.removeTransfer(userCode);
    }

    /**
     * A contact's new status (command 52): every node of the contact takes it and is repainted;
     * the lists that depend on the status are told.
     */
    void updateStatusOf(int userCode, int status) {
        ContactNode2[] nodes = this.findContactNodes(userCode);
        if (nodes == null || nodes.length == 0) {
            return;
        }

        for (ContactNode2 node : nodes) {
            ((ContactNode) node.getUserObject()).updateStatus(status, -1);
            this.treeModel.nodeChanged(node);
        }

        this.notifyContactChanged((ContactNode) nodes[0].getUserObject());
    }

    /**
     * Before the tree is rebuilt: drops the selection and what was remembered of it, and scrolls
     * the list to x, y; with repaint the panel is repainted at once.
     */
    void resetView(int x, int y, boolean repaint) {
        this.contactTree.clearSelection();
        this.selectedContact = null;
        this.selectedNode = null;
        this.rightClickNode = null;
        this.pressedNode = null;
        this.treeScrollPane.getViewport().setViewPosition(new Point(x, y));
        if (repaint) {
            this.repaint();
        }
    }

    /** After the tree was rebuilt: the status buttons show the current account's status. */
    void updateView() {
        if (this.currentGroup != null) {
            this.selectStatusButton(this.currentGroup.getOnlineStatus());
        }

        this.updateStatusButtons();
        this.repaint();
    }

    /**
     * A folder of the user's that the given user shares with the user (any module), or null when
     * that user shares none; removing such a contact asks about the shared folders first.
     */
    static com.uvc.data.GroupFolderData findGroupWindow(AccessService service, int userCode) {
        for (com.uvc.data.GroupFolderData.RecordType type : com.uvc.data.GroupFolderData.RecordType.values()) {
            com.uvc.data.GroupFolderData[] folders = service.userPrefs.getGroupFolderData(type, true);
            if (folders == null) {
                continue;
            }

            for (com.uvc.data.GroupFolderData folder : folders) {
                if (folder != null && folder.getUserCode() == userCode) {
                    return folder;
                }
            }
        }

        return null;
    }

    /**
     * Closes the viewer of the first receiver for the user; nothing happens when there is none.
     */
    void stopTransfersFor(int userCode) {
        Iterator iterator = this.sessionState.sessions.iterator();

        PresenceInfo receiver;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            receiver = (PresenceInfo) iterator.next();
        } while (receiver.contact.getUserId() != userCode);

        receiver.connection.close();
    }

    PresenceInfo findTransfer(int userCode) {
        Iterator iterator = this.sessionState.sessions.iterator();

        PresenceInfo receiver;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            receiver = (PresenceInfo) iterator.next();
        } while (receiver.contact.getUserId() != userCode);

        return receiver;
    }

    /**
     * Collects every node for the user code under accounts whose client is a ChatContactList,
     * hidden holders included, using findMatchingNodes.
     */
    ContactNode2[] findContactNodes(int userCode) {
        ArrayList matches = new ArrayList();
        Enumeration accounts = ((ContactNode2) this.treeModel.getRoot()).children();

        while (accounts.hasMoreElements()) {
            ContactNode2 accountNode = (ContactNode2) accounts.nextElement();
            if (((ContactNode) accountNode.getUserObject()).getAccount() instanceof ChatContactList) {
                ContactNode2[] nodes = this.findMatchingNodes(accountNode, userCode, null);
                if (nodes != null) {
                    matches.addAll(Arrays.asList(nodes));
                }
            }
        }

        return (ContactNode2[]) matches.toArray(new ContactNode2[matches.size()]);
    }

    /**
     * For an account (type 5) it scans each group child up to the first type 2 or 3 section; for
     * any other node it scans that node's own children. A contact matches on a non-zero user code
     * or on a case-insensitive name. Returns null when the parent is null, a leaf, or nothing
     * matched.
     */
    ContactNode2[] findMatchingNodes(ContactNode2 parent, int userCode, String name) {
        if (parent != null && !parent.isLeaf()) {
            ArrayList matches = new ArrayList();
            ContactNode2[] groupNodes;
            if (((ContactNode) parent.getUserObject()).getListType() == 5) {
                // Collect the group nodes of an account, stopping at the pending sections.
                ArrayList groups = new ArrayList();
                Enumeration children = parent.children();

                while (children.hasMoreElements()) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
                    if (!(child.getUserObject() instanceof ContactNode)) {
                        continue;
                    }

                    ContactNode group = (ContactNode) child.getUserObject();
                    if (group.getListType() == 2 || group.getListType() == 3) {
                        break;
                    }

                    groups.add(child);
                }

                groupNodes = new ContactNode2[groups.size()];
                groups.toArray(groupNodes);
            } else {
                groupNodes = new ContactNode2[]{parent};
            }

            for (ContactNode2 groupNode : groupNodes) {
                Enumeration children = groupNode.children();

                while (children.hasMoreElements()) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
                    if (child.getUserObject() instanceof ContactNode) {
                        ContactNode contact = (ContactNode) child.getUserObject();
                        if (userCode != 0 && contact.getUserId() == userCode || contact.getDisplayName().equalsIgnoreCase(name)) {
                            matches.add(child);
                        }
                    }
                }

                ContactNode group = (ContactNode) groupNode.getUserObject();
                // Contacts in a hidden "offline" holder are not tree children, so the holder keyed
                // by the account code and group name is searched as well.
                if (group.getListType() == 6) {
                    String key = ((ContactNode) ((DefaultMutableTreeNode) groupNode.getParent()).getUserObject()).getGroupId() + "-" + group.getDisplayName();
                    ContactNode2 hiddenNode = (ContactNode2) this.categoryNodes.get(key);
                    if (hiddenNode != null) {
                        Enumeration hiddenChildren = hiddenNode.children();

                        while (hiddenChildren.hasMoreElements()) {
                            DefaultMutableTreeNode child = (DefaultMutableTreeNode) hiddenChildren.nextElement();
                            ContactNode contact = (ContactNode) child.getUserObject();
                            if (userCode != 0 && contact.getUserId() == userCode || contact.getDisplayName().equalsIgnoreCase(name)) {
                                matches.add(child);
                            }
                        }
                    }
                }
            }

            if (matches.isEmpty()) {
                return null;
            } else {
                ContactNode2[] result = new ContactNode2[matches.size()];
                matches.toArray(result);
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * With a null account node, the account is found by matching the contact's client; the method
     * does nothing when none matches. Types 2 and 3 go to their own section. In sort mode 0 other
     * types go to their named group, or to the unnamed group when the name is unknown. Other sort
     * modes use the type 0 or type 1 section.
     */
    public void insertContact(ContactNode2 accountNode, ContactNode contact, String groupName) {
        if (accountNode == null) {
            Enumeration accounts = ((DefaultMutableTreeNode) this.treeModel.getRoot()).children();

            do {
                if (!accounts.hasMoreElements()) {
                    return;
                }

                accountNode = (ContactNode2) accounts.nextElement();
            } while (((ContactNode) accountNode.getUserObject()).getAccount() != contact.getAccount());
        }

        ContactNode2 target = null;
        if (contact.getListType() == 2) {
            target = this.findChildNode(accountNode, 2, null);
        } else if (contact.getListType() == 3) {
            target = this.findChildNode(accountNode, 3, null);
        } else if (this.userPrefs.sortMode == 0) {
            ContactNode2 groupNode = this.findChildNode(accountNode, 6, groupName);
            if (groupNode == null && groupName != null && groupName.length() > 0) {
                target = this.findChildNode(accountNode, 6, "");
            } else {
                target = groupNode;
            }

            // A type 1 contact without the selected flag, headed for a hidden category, goes to
            // its holder node instead, so it stays out of view.
            if (target != null && contact.getListType() == 1 && !contact.selected && this.isCategoryHidden(accountNode, ((ContactNode) target.getUserObject()).getDisplayName())) {
                target = this.getOrCreateCategoryNode(accountNode, ((ContactNode) target.getUserObject()).getDisplayName());
            }
        } else if (contact.getListType() == 0) {
            target = this.findChildNode(accountNode, 0, null);
        } else if (contact.getListType() == 1) {
            target = this.findChildNode(accountNode, 1, null);
        }

        ContactNode2 contactNode = new ContactNode2(contact, null);
        if (target != null) {
            // The model is not notified here, so the caller has to reload or rebuild the view
            // afterwards.
            target.insert(contactNode, this.nodeOrdering.insertionIndex(target, contact));
        }

    }

    public SenderImageCache getRecipientList(boolean secondary) {
        return this.contactTree.getIconCache(secondary);
    }

    /**
     * Invalidates the user cache, drops the user from both recipient lists and removes every node
     * copy under ChatContactList accounts. For each account where something was removed, it also
     * clears the cached entries and starts a background reload with added=false.
     */
    public void removeContactNodes(int userCode, int reason) {
        UserDataCache.invalidate(this.session, this.session.getUserIDCode());
        this.getRecipientList(false).remove(Recipient.fromUserCode(userCode));
        this.getRecipientList(true).remove(Recipient.fromUserCode(userCode));
        Enumeration accounts = ((DefaultMutableTreeNode) this.treeModel.getRoot()).children();

        while (accounts.hasMoreElements()) {
            ContactNode2 accountNode = (ContactNode2) accounts.nextElement();
            if (!(((ContactNode) accountNode.getUserObject()).getAccount() instanceof ChatContactList)) {
                continue;
            }

            ContactNode removed = null;
            ContactNode2[] nodes = this.findMatchingNodes(accountNode, userCode, null);
            if (nodes != null) {
                for (int index = 0; index < nodes.length; ++index) {
                    ((ContactNode2) nodes[index].getParent()).remove(nodes[index]);
                    removed = (ContactNode) nodes[index].getUserObject();
                }
            }

            if (removed != null) {
                synchronized (this.contactsById) {
                    ContactNode cached = (ContactNode) this.contactsById.remove(Integer.valueOf(userCode));
                    if (this.staticListCache != null && cached != null) {
                        this.staticListCache.remove(cached.toUserInfo());
                    }
                }

                this.connectToContact(accountNode, false, removed.getUserId(), reason);
            }
        }

    }

    /**
     * A null account node means the server connection's client. Readers are blocked until
     * ConversationLoadTask finishes.
     */
    void connectToContact(ContactNode2 accountNode, boolean added, int userCode, int reason) {
        ChatContactList client = accountNode == null ? this.serverConnection : (ChatContactList) ((ContactNode) accountNode.getUserObject()).getAccount();
        this.forwardListReady.setLoading(false);
        this.moduleContext.getThreadPool().invokeInBackground(new ConversationLoadTask(this, client, userCode, added, reason, accountNode));
    }

    /**
     * Calls setStatus(-1, -1) on every ContactNode in the tree and in the detached holders, so
     * each recomputes its display after a font or theme change. An empty root is skipped, holders
     * included.
     */
    private void refreshNodeState(DefaultMutableTreeNode root) {
        if (root.isLeaf()) {
            return;
        }

        Enumeration nodes = root.preorderEnumeration();

        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.getUserObject() instanceof ContactNode) {
                ((ContactNode) node.getUserObject()).updateStatus(-1, -1);
            }
        }

        Iterator hiddenNodes = this.categoryNodes.values().iterator();

        while (hiddenNodes.hasNext()) {
            TreeNode hiddenNode = (TreeNode) hiddenNodes.next();
            Enumeration children = hiddenNode.children();

            while (children.hasMoreElements()) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
                ((ContactNode) child.getUserObject()).updateStatus(-1, -1);
            }
        }
    }

    /**
     * Builds the fixed layout: the status header and buttons in the north, the scrolling tree in
     * the center, and the add-contact link in the footer. The constructor restyles several of
     * these parts afterwards.
     */
    private void initComponents() {
        this.northPanel = new SearchPanel(true);
        this.headerPanel = new JPanel();
        this.myStatusPanel = new GradientPanel(Color.white, UIManager.getColor("control"), 0, 12, false, true);
        this.myStatusLabel = new WarningLabel();
        this.separator = new JSeparator();
        this.statusButtonPanel = new JPanel();
        this.onlineButton = new StatusToggleButton(true);
        this.awayButton = new StatusToggleButton(true);
        this.busyButton = new StatusToggleButton(true);
        this.invisibleButton = new StatusToggleButton(true);
        this.treeScrollPane = new BackgroundScrollPane();
        this.footerPanel = new GradientPanel(UIManager.getColor("control"), Color.white, 0, 4, false, true);
        this.addContactButton = new ActionButton(ButtonStyle.LINK, 32);
        this.setMinimumSize(new Dimension(0, 0));
        this.setLayout(new BorderLayout());
        this.northPanel.setLayout(new BorderLayout());
        this.headerPanel.setLayout(new BorderLayout());
        this.myStatusPanel.setLayout(new GridBagLayout());
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        labelConstraints.insets = new Insets(4, 4, 4, 0);
        this.myStatusPanel.add(this.myStatusLabel, labelConstraints);
        GridBagConstraints separatorConstraints = new GridBagConstraints();
        separatorConstraints.gridx = 1;
        separatorConstraints.gridy = 0;
        separatorConstraints.fill = 2;
        separatorConstraints.weightx = 1.0D;
        separatorConstraints.insets = new Insets(8, 8, 4, 3);
        this.myStatusPanel.add(this.separator, separatorConstraints);
        this.headerPanel.add(this.myStatusPanel, "Center");
        this.northPanel.add(this.headerPanel, "North");
        this.statusButtonPanel.setBackground(Color.white);
        this.statusButtonPanel.setLayout(new GridLayout(1, 4));
        this.onlineButton.setRequestFocusEnabled(false);
        this.statusButtonPanel.add(this.onlineButton);
        this.awayButton.setRequestFocusEnabled(false);
        this.statusButtonPanel.add(this.awayButton);
        this.busyButton.setRequestFocusEnabled(false);
        this.statusButtonPanel.add(this.busyButton);
        this.invisibleButton.setRequestFocusEnabled(false);
        this.statusButtonPanel.add(this.invisibleButton);
        this.northPanel.add(this.statusButtonPanel, "Center");
        this.add(this.northPanel, "North");
        // Policy 31 is HORIZONTAL_SCROLLBAR_NEVER, so long names are clipped rather than scrolled.
        this.treeScrollPane.setHorizontalScrollBarPolicy(31);
        this.treeScrollPane.setPreferredSize(new Dimension(60, 75));
        this.add(this.treeScrollPane, "Center");
        // FlowLayout alignment 3 is LEADING, which places the link at the start edge in both text
        // directions.
        this.footerPanel.setLayout(new FlowLayout(3, 2, 4));
        this.addContactButton.setForeground(new Color(102, 102, 255));
        this.addContactButton.setMinimumSize(new Dimension(5, 25));
        this.footerPanel.add(this.addContactButton);
        this.add(this.footerPanel, "South");
    }

    /**
     * Switches the display name type between 0 and 1 for a single selectable type 0 or 1 contact.
     * Contacts whose type is already above 1 are left alone. The change is stored on the server
     * before the node repaints.
     */
    private void handleDisplayNameAction(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (contact == null || !contact.isSelectable() || contact.getProtocolType() > 1 || contact.getListType() != 0 && contact.getListType() != 1) {
            return;
        }

        int nameType = 0;
        if (event.getActionCommand() == "DisplayNameTypeAction2") {
            nameType = 1;
        }

        if (nameType != contact.getProtocolType()) {
            contact.setNickname(nameType, contact.getDisplayName());
            this.updateBuddyDisplayName(contact);
            this.treeModel.nodeChanged(this.contactTree.getNodeForPath(this.contactTree.getSelectionPath()));
        }

    }

    /**
     * SortByAction2 selects mode 1 and anything else mode 0. A change is saved while connected and
     * is then followed by a full refresh, because the tree layout depends on the mode.
     */
    private void handleSortAction(ActionEvent event) {
        int sortMode = 0;
        if (event.getActionCommand() == "SortByAction2") {
            sortMode = 1;
        }

        if (sortMode != this.userPrefs.sortMode) {
            this.userPrefs.sortMode = sortMode;
            if (!this.session.isDisconnected()) {
                this.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
                this.userPrefs.flush();
            }

            this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
        }

    }

    /**
     * Adds each contact's personal, business and other addresses as recipients of type 5, then
     * opens a new message window with no subject or body.
     */
    void sendMailToContacts(ContactNode[] contacts) {
        ArrayList recipients = new ArrayList();

        for (ContactNode contact : contacts) {
            String handle = contact.getContactName();
            EmailInfoData personal = contact.buildEmailInfo(EmailType.PERSONAL, handle);
            if (personal != null) {
                recipients.add(new MessageRecipientData(5, personal));
            }

            EmailInfoData business = contact.buildEmailInfo(EmailType.BUSINESS, handle);
            if (business != null) {
                recipients.add(new MessageRecipientData(5, business));
            }

            EmailInfoData other = contact.buildEmailInfo(EmailType.OTHER, handle);
            if (other != null) {
                recipients.add(new MessageRecipientData(5, other));
            }
        }

        this.openMessageWindow(recipients, "", "", true);
    }

    /**
     * Dispatches menu and button commands by their action command string. Sorting and display-name
     * commands have their own helpers, while the rest open dialogs or run actions directly.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command == "StatusAction") {
            this.updateStatusFromButtons(true);
        } else if (command == "SetupProfilesAction") {
            this.showPreferences(event);
        } else {
            if (command != "SortByAction1" && command != "SortByAction2") {
                if (command != "DisplayNameTypeAction1" && command != "DisplayNameTypeAction2") {
                    if (command == "ChangeHandleAction") {
                        this.showChangeHandle(event);
                    } else if (command == "NewMessengerContactAction") {
                        this.addContact(event);
                    } else if (command == "RenameMessengerContactAction") {
                        this.renameContact(event);
                    } else if (command == "RemoveMessengerContactAction") {
                        this.deleteContact(event);
                    } else if (command == "HistoryAction") {
                        this.showHistory(event);
                    } else if (command == "ChatHistoryAction") {
                        this.showChatHistory(event);
                    } else if (command == "ReceiveBroadcastAction") {
                        this.receiveBroadcast(event);
                    } else if (command == "AttendeeListAction") {
                        this.showAttendeeList(event);
                    } else if (command == "RefreshAction") {
                        this.moduleContext.refresh();
                    } else if (command == "SendMessageAction") {
                        MenuSelectionManager.defaultManager().clearSelectedPath();
                        this.openMessageWindow(null, null, null, false);
                    } else if (command == "PermissionAction") {
                        MenuSelectionManager.defaultManager().clearSelectedPath();
                        PrivacyPanel permissionPanel = new PrivacyPanel(this.session.getUserIDCode(), this, this.userPrefs, this.moduleContext);
                        PluggablePanelInterface[] panels = new PluggablePanelInterface[]{permissionPanel};
                        this.moduleContext.showPreferenceDialog(this.frame, panels, null);
                    } else if (command == "ShowPictureAction") {
                        // Stores the menu item's state and rebuilds, because refreshScreen is
                        // where ShowPicturesInList is read.
                        this.userProperties.setString(null, "ShowPicturesInList", this.popupMenus.showPicturesItem.isSelected() ? "1" : "0");
                        this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
                    }
                } else {
                    this.handleDisplayNameAction(event);
                }
            } else {
                this.handleSortAction(event);
            }

        }
    }

    /**
     * A group named "NEW" is the placeholder from createNewGroup: the server creates it and the
     * returned key replaces the name. An existing group is renamed only when the edit was not
     * cancelled and the text changed. Either way, ChatContactList accounts drop the cached group
     * list.
     */
    void updateContactName(boolean cancelled, ContactNode node) {
        if (node.getListType() == 6) {
            if (node.getDisplayName().equals("NEW")) {
                node.setName(this.currentGroup.getAccount().getStatusText(this.cellEditor.getText(), node.rank));
                if (this.currentGroup.getAccount() instanceof ChatContactList) {
                    this.userGroups = null;
                }
            } else if (!cancelled && !this.cellEditor.getText().equals(node.getHandle())) {
                this.currentGroup.getAccount().sendFile(node.getDisplayName(), node.getHandle(), this.cellEditor.getText(), node.rank);
                if (this.currentGroup.getAccount() instanceof ChatContactList) {
                    this.userGroups = null;
                }
            }
        } else if (!cancelled && !this.cellEditor.getText().equals(node.getDisplayName()) && (this.cellEditor.getText() != node.getHandle() || node.getDisplayName().length() > 0)) {
            this.updateBuddyDisplayName(node);
        }

    }

    /**
     * Calls GV_UpdateBuddyDisplayName_320 with seven parameters: a leading 0, client type, user
     * code, name, display name, name type and the current account code. The procedure is closed
     * right after it runs.
     */
    private void updateBuddyDisplayName(ContactNode contact) {
        RemoteProcedureInterface procedure = this.session.getRemoteProcedure("GV_UpdateBuddyDisplayName_320", 7, null);
        procedure.setParamValue(0, (short) 0);
        procedure.setParamValue(1, (short) contact.getAccount().getFeatureFlags());
        procedure.setParamValue(2, contact.getUserId());
        procedure.setParamValue(3, contact.getDisplayName());
        // the display name is the edited text: the node takes it only after the editor's listeners ran
        procedure.setParamValue(4, this.cellEditor.getText());
        procedure.setParamValue(5, (short) contact.getProtocolType());
        procedure.setParamValue(6, this.currentGroup.getGroupId());
        procedure.executeSql(2);
        procedure.close();
    }

    /**
     * Refused while offline, and skipped in sort mode 1, which has no group nodes. It inserts a
     * gray placeholder group named "NEW" and starts editing it, so the name is set when the edit
     * completes.
     */
    void createNewGroup(ActionEvent event) {
        if (this.session.isWorkingOffline()) {
            DialogUtils.showMessage(this, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
            return;
        }

        if (this.userPrefs.sortMode == 1) {
            return;
        }

        DefaultMutableTreeNode lastGroup = null;
        Enumeration children = this.selectedNode.children();

        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            if (child.getUserObject() instanceof ContactNode && ((ContactNode) child.getUserObject()).getListType() == 6) {
                lastGroup = child;
            }
        }

        // The rank is one more than the rank of the node before the last group. For example, if
        // that node has rank 3 the new group gets 4 and is inserted at the last group's index.
        // With no groups it gets 0 and index 0.
        int rank = 0;
        if (lastGroup != null) {
            DefaultMutableTreeNode previous = lastGroup.getPreviousSibling();
            if (previous != null && previous.getUserObject() instanceof ContactNode) {
                rank = ((ContactNode) previous.getUserObject()).rank + 1;
            }
        }

        ContactNode group = new ContactNode("NEW", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "New_Group"), 6, 0, rank, this.currentGroup.getAccount());
        ContactNode2 groupNode = new ContactNode2(group, grayColor);
        int[] indices = new int[]{0};
        if (lastGroup != null) {
            indices[0] = this.selectedNode.getIndex(lastGroup);
        }

        this.selectedNode.insert(groupNode, indices[0]);
        this.treeModel.nodesWereInserted(this.selectedNode, indices);
        this.contactTree.startEditingAtPath(new TreePath(groupNode.getPath()));
        this.cellEditor.selectAll();
    }

    /**
     * Same guard as the display-name switch: exactly one selectable type 0 or 1 contact whose name
     * type is 0 or 1. Renaming then runs through the cell editor.
     */
    void renameContact(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (contact == null || !contact.isSelectable() || contact.getProtocolType() > 1 || contact.getListType() != 0 && contact.getListType() != 1) {
            return;
        }

        this.contactTree.startEditingAtPath(this.contactTree.getLeadPath());
        this.cellEditor.selectAll();
    }

    void renameGroup(ActionEvent event) {
        ContactNode group = this.getSelectedContact();
        if (group == null || group.getListType() != 6) {
            return;
        }

        this.contactTree.startEditingAtPath(this.contactTree.getLeadPath());
        this.cellEditor.selectAll();
    }

    /**
     * Removes the group on the server. ChatContactList accounts also forget its hidden-offline
     * key, save while connected and rebuild the tree; other clients do neither here.
     */
    void removeGroup(ActionEvent event) {
        ContactNode group = this.getSelectedContact();
        if (group == null || group.getListType() != 6) {
            return;
        }

        this.currentGroup.getAccount().renameGroup(group.getDisplayName(), group.getHandle());
        if (this.currentGroup.getAccount() instanceof ChatContactList) {
            this.hiddenCategoryKeys.remove(this.currentGroup.getGroupId() + "-" + group.getDisplayName());
            if (!this.session.isDisconnected()) {
                this.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
            }

            this.userGroups = null;
            this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
        }
    }

    /**
     * Swaps the group's rank with its neighbor's, both on the server and locally, and moves one
     * node so the order matches. A neighbor with an empty name (an unnamed group) or a client that
     * cannot reorder blocks the move.
     */
    void moveGroup(boolean up) {
        ContactNode group = this.getSelectedContact();
        if (group == null || group.getListType() != 6) {
            return;
        }

        if (!this.currentGroup.getAccount().supportsGroups()) {
            return;
        }

        DefaultMutableTreeNode groupNode = this.contactTree.getNodeForPath(this.contactTree.getLeadPath());
        DefaultMutableTreeNode sibling = up ? groupNode.getPreviousSibling() : groupNode.getNextSibling();
        if (sibling != null && sibling.getUserObject() instanceof ContactNode) {
            ContactNode other = (ContactNode) sibling.getUserObject();
            if (other.getDisplayName().length() == 0) {
                return;
            }

            // Swap the ranks of the two groups on the server and locally.
            this.currentGroup.getAccount().sendFile(group.getDisplayName(), group.getHandle(), group.getHandle(), other.rank);
            this.currentGroup.getAccount().sendFile(other.getDisplayName(), other.getHandle(), other.getHandle(), group.rank);
            short rank = group.rank;
            group.rank = other.rank;
            other.rank = rank;
            // Whichever of the two is earlier is removed and reinserted one place later. For
            // example, moving the group at index 3 up takes index 2 out and puts it back at 3,
            // which swaps the pair.
            DefaultMutableTreeNode moved = up ? sibling : groupNode;
            int[] indices = new int[1];
            Object[] removed = new Object[1];
            indices[0] = this.selectedNode.getIndex(moved);
            removed[0] = moved;
            this.selectedNode.remove(moved);
            this.treeModel.nodesWereRemoved(this.selectedNode, indices, removed);
            indices[0]++;
            this.selectedNode.insert(moved, indices[0]);
            this.treeModel.nodesWereInserted(this.selectedNode, indices);
            this.userGroups = null;
        }

    }

    /**
     * Removes the contact from the given group on the server. ChatContactList accounts also drop
     * cached mappings and tell the calendar module to reload its buddy-list groups.
     */
    private void moveContact(ContactNode group, ContactNode contact) {
        this.currentGroup.getAccount().moveContactToGroup(contact.getUserIdText(), contact.getDisplayName(), group.getDisplayName(), group.getHandle());
        if (this.currentGroup.getAccount() instanceof ChatContactList) {
            this.userGroupMappings = null;
            ChatContactCache.markTablesDirty(this.session, this.session.getUserIDCode());
            this.moduleContext.refreshModule(ApplicationInterface.ModuleType.CALENDAR, RefreshScreenInterface.RefreshType.REFRESHBUDDYLISTGROUPS);
        }

    }

    /**
     * Adds the contact to a group on the server and returns whether it worked. For ChatContactList
     * the mapping cache is always dropped, but the calendar is told to reload only on success.
     */
    private boolean copyContact(ContactNode group, ContactNode contact) {
        if (this.currentGroup.getAccount() instanceof ChatContactList) {
            this.userGroupMappings = null;
            boolean added = this.currentGroup.getAccount().addContactToGroup(contact.getUserIdText(), contact.getDisplayName(), group.getDisplayName(), group.getHandle());
            ChatContactCache.markTablesDirty(this.session, this.session.getUserIDCode());
            if (added) {
                this.moduleContext.refreshModule(ApplicationInterface.ModuleType.CALENDAR, RefreshScreenInterface.RefreshType.REFRESHBUDDYLISTGROUPS);
            }

            return added;
        } else {
            return this.currentGroup.getAccount().addContactToGroup(contact.getUserIdText(), contact.getDisplayName(), group.getDisplayName(), group.getHandle());
        }
    }

    /**
     * Moves the contact from source to target on the server. For ChatContactList, caches are
     * cleared before the call and the calendar reloads only on success.
     */
    private boolean copyContactToGroup(ContactNode target, ContactNode contact, ContactNode source) {
        if (this.currentGroup.getAccount() instanceof ChatContactList) {
            this.userGroupMappings = null;
            ChatContactCache.markTablesDirty(this.session, this.session.getUserIDCode());
            boolean moved = this.currentGroup.getAccount().updateContact(contact.getUserIdText(), contact.getDisplayName(), target.getDisplayName(), source.getDisplayName(), target.getHandle(), source.getHandle());
            if (moved) {
                this.moduleContext.refreshModule(ApplicationInterface.ModuleType.CALENDAR, RefreshScreenInterface.RefreshType.REFRESHBUDDYLISTGROUPS);
            }

            return moved;
        } else {
            return this.currentGroup.getAccount().updateContact(contact.getUserIdText(), contact.getDisplayName(), target.getDisplayName(), source.getDisplayName(), target.getHandle(), source.getHandle());
        }
    }

    /**
     * The connection's user name before the server connection exists, and afterwards the address
     * up to its last '@' (char 64). For example, "alice@example" gives "alice".
     */
    public String getLocalUserName() {
        if (this.serverConnection == null) {
            return this.session.getConnection().getUserName();
        } else {
            String address = this.serverConnection.getAccountId();
            int atIndex = address.lastIndexOf(64);
            return atIndex != -1 ? address.substring(0, atIndex) : address;
        }
    }

    /**
     * Shows up to five preference panels. The vacation panel is added only for GOLD1 subscribers;
     * otherwise slot 4 stays null. The signatures panel and the account panel each hold a
     * reference to the other.
     */
    public void showPreferences(ActionEvent event) {
        if (this.currentGroup == null) {
            return;
        }

        PluggablePanelInterface[] panels = new PluggablePanelInterface[5];
        SignaturePanel signatures = new SignaturePanel(this.moduleContext, this.getMessageDispatcher().getVisibleAccounts(), this.getMessageDispatcher());
        AccountSetupPanel accountPanel = new AccountSetupPanel(this.getLocalUserName(), new com.uvc.data.AccountManager(), signatures, this.moduleContext, this.getMessageDispatcher());
        signatures.setSignatureProvider(accountPanel);
        panels[0] = accountPanel;
        panels[1] = signatures;
        panels[2] = new FilterPreferencePanel(this.moduleContext, this.getMessageDispatcher());
        panels[3] = new QuickActionsPanel(this.moduleContext, this.getMessageDispatcher());
        if (this.userPrefs.isSubscribedUser("GOLD1", false, null, null)) {
            panels[4] = new VacationResponderPanel(this.moduleContext, this.getMessageDispatcher().getVisibleAccounts(), accountPanel, this.getMessageDispatcher());
        }

        this.moduleContext.showPreferenceDialog(this.frame, panels, null);
    }

    void setTransferEntries(LabeledValue[] transferEntries) {
        this.transferEntries = transferEntries;
    }

    /**
     * Clears the old list, sends command 74 to the contact, and starts a background task that
     * waits for the reply.
     */
    private void showAttendeeList(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (contact != null && contact.isSelectable() && contact.getAccount() instanceof ChatContactList) {
            this.transferEntries = null;
            ((ChatContactList) this.currentGroup.getAccount()).sendMessage("", "", false, contact.getUserId(), 74);
            this.moduleContext.getThreadPool().invokeInBackground(new MainWindowWaitTask(this));
        }
    }

    private void receiveBroadcast(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (contact != null && contact.isSelectable() && contact.getAccount() instanceof ChatContactList) {
            this.startBroadcast(contact);
        }
    }

    /**
     * Always starts the broadcast. When the dialog's first option check box is ticked and this
     * machine can broadcast, it also runs ContactMenu action 8.
     */
    void onContactWindowClosed(ContactNode contact, ContactRequestDialog dialog) {
        this.startBroadcast(contact);
        if (dialog != null) {
            JPanel options = dialog.getCenterPanel();
            if (options != null && ((JCheckBox) options.getComponent(0)).isSelected() && this.moduleContext.isBroadcastAllowed()) {
                (new ContactMenu(this, this.moduleContext, new ContactNode[]{contact})).sendAction(8);
            }
        }

    }

    /**
     * Closes type 1 request dialogs for the user, then, when a window handler exists and no
     * receiver is open yet, looks up broadcast info on a pool thread. A contact that stopped
     * broadcasting only gets an info message.
     */
    public void startBroadcast(ContactNode contact) {
        this.closeMatchingWindows(contact.getUserId(), 1, false);
        if (this.getWindowHandler() != null && this.findTransfer(contact.getUserId()) == null) {
            if (!contact.hasMediaCounts()) {
                DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ContactNoLongerBroadcasting"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, true);
                return;
            }

            this.frame.setCursor(Cursor.getPredefinedCursor(3));
            this.moduleContext.getThreadPool().invokeInBackground(() -> {
                // GV_SelectBroadcastInfo_2 returns the host and mode. When it returns no row, or
                // reading it throws, host stays null and nothing more happens apart from clearing
                // the wait cursor.
                RemoteProcedureInterface procedure = this.session.getRemoteProcedure("GV_SelectBroadcastInfo_2", 2, null);
                procedure.setParamValue(0, (short) 0);
                procedure.setParamValue(1, contact.getUserId());
                procedure.executeQuery(true);
                String host = null;
                short mode = 0;
                if (procedure.moveNext()) {
                    try {
                        host = procedure.getString(0);
                        mode = procedure.getShort(1);
                    } catch (Throwable e) {
                        UVCLogger.logError(e, "GV_SelectBroadcastInfo_2: " + e, false);
                    }
                }

                procedure.close();
                this.frame.setCursor(null);
                if (host != null) {
                    int primaryCount = contact.getVideoCount();
                    int secondaryCount = contact.getAudioCount();
                    PresenceInfo receiver = new PresenceInfo(this.sessionState, contact, primaryCount + secondaryCount, mode);
                    receiver.showChatWindow(this.frame, false, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Connecting..."));
                    String[] channels = new String[primaryCount + secondaryCount];
                    int cookie = this.cookieCounter;
                    // The handshake sent on each port, for example "V1\rID: 42\rCOOKIE: 1000\r"
                    // for user 42 and cookie 1000.
                    String header = "V1\rID: " + Integer.toString(this.session.getUserIDCode()) + '\r';
                    String handshake = header + "COOKIE: " + Integer.toString(cookie) + '\r';
                    this.cookieCounter++;
                    InetAddress address = null;
                    // Outside direct mode the connection's socket address is passed to openPort,
                    // which also turns on the router-mapping wait below.
                    if (!this.sessionState.localOnly && !host.equals(this.session.getConnection().getSocket().getInetAddress().getHostAddress())) {
                        address = this.session.getConnection().getSocket().getInetAddress();
                    }

                    // The cookie is registered so the connection can collect mapping replies for
                    // it. It is released at the end whether or not a viewer opened.
                    ArrayList mappings = this.session.getConnection().registerCookie(cookie);

                    // Primary channels use remote ports 6950, 6952, …, and secondary channels
                    // 6960, 6962, …, with openPort offsets continuing after the primaries. For
                    // example, two primaries and one secondary give 6950 and 6952 at offsets 0 and
                    // 2, then 6960 at offset 4. Each channel string is host/remotePort/localPort.
                    for (int index = 0; index < primaryCount; ++index) {
                        receiver.itemIds[index] = this.sessionState.allocatePort(host, index * 2, 6950 + index * 2, true, address, handshake);
                        receiver.itemValues[index] = 6950 + index * 2;
                        channels[index] = host + '/' + Integer.toString(6950 + index * 2) + '/' + Integer.toString(receiver.itemIds[index]);
                    }

                    for (int index = 0; index < secondaryCount; ++index) {
                        receiver.itemIds[index + primaryCount] = this.sessionState.allocatePort(host, primaryCount * 2 + index * 2, 6960 + index * 2, true, address, handshake);
                        receiver.itemValues[index + primaryCount] = 6960 + index * 2;
                        channels[index + primaryCount] = host + '/' + Integer.toString(6960 + index * 2) + '/' + Integer.toString(receiver.itemIds[index + primaryCount]);
                    }

                    ChannelSession viewer = this.windowHandler.openViewer(this.session.getConnection().getServerAddress(), channels, this.frame, receiver, contact.computeHandleText());
                    if (viewer != null) {
                        receiver.setConnection(viewer);
                        if (address != null) {
                            // Poll up to 20 times for the router mappings reported for this cookie.
                            int mappedCount = 0;

                            // Polls every 200 ms, at most 20 times (about 4 seconds). Each mapping
                            // line reads "cookie\trequestedPort\texternalPort", optionally
                            // followed by '\r'. A matching line replaces one unmapped remote port
                            // with the external port. The wait stops early once every port is
                            // mapped, or when the sleep fails.
                            for (int attempt = 0; attempt < 20; ++attempt) {
                                synchronized (mappings) {
                                    for (Object item : mappings) {
                                        String mapping = (String) item;
                                        int firstTab = mapping.indexOf('\t');
                                        int mappingCookie = NumberUtils.parseInt(mapping.substring(0, firstTab), 0);
                                        int secondTab = mapping.indexOf('\t', firstTab + 1);
                                        int requestedPort = NumberUtils.parseInt(mapping.substring(firstTab + 1, secondTab), 0);
                                        int lineEnd = mapping.indexOf('\r', secondTab + 1);
                                        int externalPort;
                                        if (lineEnd == -1) {
                                            externalPort = NumberUtils.parseInt(mapping.substring(secondTab + 1), 0);
                                        } else {
                                            externalPort = NumberUtils.parseInt(mapping.substring(secondTab + 1, lineEnd), 0);
                                        }

                                        if (cookie != mappingCookie) {
                                            continue;
                                        }

                                        for (int index = 0; index < receiver.itemValues.length; ++index) {
                                            if (receiver.itemValues[index] == requestedPort && !receiver.itemFlags[index]) {
                                                ++mappedCount;
                                                receiver.itemFlags[index] = true;
                                                receiver.itemValues[index] = externalPort;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (mappedCount == receiver.itemValues.length) {
                                    UVCLogger.info("Router Ports established");
                                    break;
                                }

                                if (!SystemUtils.sleep(200L)) {
                                    break;
                                }
                            }
                        }

                        ((ChatContactList) this.currentGroup.getAccount()).sendMessage("", receiver.buildLine(this.moduleContext.getMyPeerAddress(host), address != null), false, contact.getUserId(), 72);
                        // The receiver is recorded only after the invite is sent; a failed viewer
                        // cancels it and shows a finished progress state instead.
                        this.sessionState.sessions.add(receiver);
                    } else {
                        receiver.close();
                        receiver.showChatWindow(this.frame, true, "");
                    }

                    this.session.getConnection().releaseCookie(cookie);
                }

            });
        }
    }

    /**
     * Shows the hand cursor (type 12) over label rows and the default cursor elsewhere. It also
     * records the row under the pointer in rightClickNode.
     */
    void updateCursor(MouseEvent event) {
        int cursor = 0;
        Point point = event.getPoint();
        TreePath path = this.contactTree.getPathForLocation(point.x, point.y);
        this.rightClickNode = null;
        if (path != null) {
            this.rightClickNode = this.contactTree.getNodeForPath(path);
        }

        if (this.rightClickNode != null && this.rightClickNode.getUserObject() instanceof HtmlTreeLabel) {
            cursor = 12;
        }

        if (cursor != this.cursorType) {
            this.cursorType = cursor;
            if (this.cursorType == 0) {
                this.contactTree.setCursor(null);
            } else {
                this.contactTree.setCursor(Cursor.getPredefinedCursor(this.cursorType));
            }
        }

    }

    /**
     * Expands a selected group (type 6) into its selectable members and adds other selectable rows
     * unless they are type 2. A contact selected both directly and through its group appears
     * twice. Always returns an array, empty when nothing is selected.
     */
    ContactNode[] getSelectedContacts() {
        TreePath[] paths = this.contactTree.getSelectionPaths();
        ArrayList contacts = new ArrayList();
        if (paths != null) {
            for (TreePath path : paths) {
                DefaultMutableTreeNode node = this.contactTree.getNodeForPath(path);
                if (node != null) {
                    Object userObject = node.getUserObject();
                    if (userObject instanceof ContactNode) {
                        ContactNode selected = (ContactNode) userObject;
                        if (selected.getListType() == 6) {
                            Enumeration children = node.children();

                            while (children.hasMoreElements()) {
                                Object member = ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
                                if (member instanceof ContactNode && ((ContactNode) member).isSelectable()) {
                                    contacts.add(member);
                                }
                            }
                        } else if (selected.isSelectable() && selected.getListType() != 2) {
                            contacts.add(selected);
                        }
                    }
                }
            }
        }

        return (ContactNode[]) contacts.toArray(new ContactNode[contacts.size()]);
    }

    int getSelectionCount() {
        return this.contactTree.getSelectionCount();
    }

    /**
     * Null whenever zero or several rows are selected, so the single-contact actions do nothing
     * during a multi-selection.
     */
    ContactNode getSelectedContact() {
        return this.contactTree.getSelectionCount() != 1 ? null : this.selectedContact;
    }

    /**
     * The subscription check can show a prompt over this window. The dialog is created but not
     * modal, and shows the contact's past messages.
     */
    private void showChatHistory(ActionEvent event) {
        if (this.userPrefs.isSubscribedUser("GOLD1", true, null, DialogUtils.getWindowForComponent(this))) {
            ContactNode contact = this.getSelectedContact();
            if (contact != null && contact.isSelectable()) {
                MessageHistoryPanel historyPanel = new MessageHistoryPanel(contact.getAccount().getFeatureFlags(), contact.getUserId(), contact.getDisplayName(), this.moduleContext);
                ModalDialog dialog = new ModalDialog(this.frame, false, historyPanel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title"), null, DialogType.CLOSE_ONLY);
                PopupMenuUtils.setupDialog(dialog, true, true);
                dialog.showDialog(this.getRootPane(), false);
            }

        }
    }

    /**
     * Not available while working offline.
     */
    private void showHistory(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (!this.session.isWorkingOffline() && contact != null && contact.isSelectable()) {
            HistoryDialog dialog = new HistoryDialog(contact.getUserId(), null, false, this.messageDispatcher, this.moduleContext);
            this.moduleContext.showWindowDetailPanel(this.frame, dialog, this.messageHistoryFramePos);
        }
    }

    private void showChangeHandle(ActionEvent event) {
        this.showChangeHandleDialog();
    }

    private void showChangeHandleDialog() {
        ChangeHandlePanel handlePanel = new ChangeHandlePanel(this.moduleContext, true);
        PluggablePanelInterface[] panels = new PluggablePanelInterface[]{handlePanel};
        this.moduleContext.showPreferenceDialog(this.frame, panels, null);
    }

    void showInviteDialog(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (contact != null && contact.isSelectable() && contact.getAccount() instanceof ChatContactList) {
            (new SendAddressBookDialog(this.frame, false, this.moduleContext, contact.getUserId())).showDialog(this.moduleContext.getDesktopExtensions().getGlassPaneParent(this), false);
        }

    }

    /**
     * With no open chat window, or tabbed chat windows off (tabFlags), a new themed window is made; otherwise the
     * panel is added to the first open window. A background panel does not raise the window, while
     * a foreground one also restores a minimized window (state 1 back to 0). Rich text is turned
     * off for external clients.
     */
    ChatLinePanel createChatWindow(int userCode, int type, ChatResult sender, ContactNode contact, boolean background) {
        if (sender == null) {
            sender = this.session.getSender();
        }

        ChatWindow window;
        if (this.chatLineFramePos.getWindows().isEmpty() || (this.userPrefs.tabFlags & 1) == 0) {
            window = new ChatWindow(this.frame, this, this.moduleContext);
            window.applyConfig(this.themeProperties, this.darkTheme);
        } else {
            window = (ChatWindow) this.chatLineFramePos.getWindows().get(0);
        }

        ChatLinePanel panel = new ChatLinePanel(window, this, this.moduleContext);
        panel.startChat(userCode, type, sender, contact, background);
        panel.applyTheme(this.themeProperties, this.darkTheme);
        window.addTab(panel, !background);
        if (!window.isVisible()) {
            this.chatLineFramePos.showWindow(window, 0, !background);
        } else if (!background) {
            window.toFront();
            if (window.getState() == 1) {
                window.setState(0);
            }
        }

        panel.setRichText(!contact.getAccount().isExternal());
        return panel;
    }

    public ChatWindow createChatFrame(ChatLinePanel panel) {
        ChatWindow window = new ChatWindow(this.frame, this, this.moduleContext);
        window.applyConfig(this.themeProperties, this.darkTheme);
        window.addTab(panel, false);
        this.chatLineFramePos.showWindow(window, 0, true);
        return window;
    }

    /**
     * Blocks or unblocks the selected contacts of the current account, skipping type 2 rows and
     * duplicate names. Only indices of qualifying paths are filled, so the arrays sent to
     * setBlocked contain nulls for skipped rows.
     */
    void updateSelectedContacts(boolean unblock) {
        TreePath[] paths = this.contactTree.getSelectionPaths();
        ArrayList names = new ArrayList();
        if (paths == null) {
            return;
        }

        String[] accountIds = new String[paths.length];
        String[] contactNames = new String[paths.length];
        ImClientBase client = this.currentGroup.getAccount();

        for (int index = 0; index < paths.length; ++index) {
            DefaultMutableTreeNode node = this.contactTree.getNodeForPath(paths[index]);
            if (node != null) {
                Object userObject = node.getUserObject();
                if (userObject instanceof ContactNode) {
                    ContactNode contact = (ContactNode) userObject;
                    if (contact.isSelectable() && contact.getAccount() == client && contact.getListType() != 2 && !names.contains(contact.getDisplayName())) {
                        accountIds[index] = contact.getUserIdText();
                        contactNames[index] = contact.getDisplayName();
                        names.add(contact.getDisplayName());
                    }
                }
            }
        }

        if (names.isEmpty()) {
            return;
        }

        client.syncContacts(accountIds, contactNames, unblock);

        for (Object name : names) {
            this.setContactOnline((String) name, 0, unblock);
        }

        if (client instanceof ChatContactList) {
            ChatContactCache.markTablesDirty(this.session, this.session.getUserIDCode());
        }
    }

    /**
     * Tells each matching ChatContactList contact in reverseList about the change, then marks
     * every matching node in the tree. A user code of 0 means match by name, ignoring case.
     */
    public void setContactOnline(String name, int userCode, boolean unblock) {
        int blockState = 0;
        if (!unblock) {
            blockState = 3;
        }

        synchronized (this.contactsById) {
            for (Object item : this.reverseList) {
                ContactNode contact = (ContactNode) item;
                if ((userCode == 0 && contact.getDisplayName().equalsIgnoreCase(name) || userCode != 0 && contact.getUserId() == userCode) && contact.getAccount() instanceof ChatContactList) {
                    int status = contact.getAccount().getConnectionFlags();
                    // Unblocking sends command 50 with the account's own status; blocking sends
                    // command 58 with status 50. Clients at version 320 or later also get the
                    // external and internal ports, for example "55\t5000\t6000".
                    int cmd = 50;
                    if (!unblock) {
                        status = 50;
                        cmd = 58;
                    }

                    String payload = Integer.toString(status);
                    if (contact.getExtraStatus() >= 320) {
                        payload = payload + '\t' + Integer.toString(this.session.getConnection().getExternalPort()) + '\t' + Integer.toString(this.session.getConnection().getInternalPort());
                    }

                    ((ChatContactList) contact.getAccount()).sendMessage("", payload, false, contact.getUserId(), cmd);
                }
            }
        }

        Enumeration nodes = this.rootNode.preorderEnumeration();

        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.getUserObject() instanceof ContactNode) {
                ContactNode contact = (ContactNode) node.getUserObject();
                if (userCode == 0 && contact.getDisplayName().equalsIgnoreCase(name) || userCode != 0 && contact.getUserId() == userCode) {
                    if (contact.getListType() == 3) {
                        // Type 3 nodes keep the low byte of their status and take the block state
                        // in the next byte, for example 0x237 becoming 0x337 when blocking and
                        // 0x037 when unblocking.
                        contact.updateStatus(contact.statusCode & 0xff | blockState << 8, 3);
                    } else {
                        contact.setBlocked(blockState == 3);
                        contact.updateStatus(-1, -1);
                    }

                    this.treeModel.nodeChanged(node);
                }
            }
        }
    }

    /**
     * Declines the contact's request through the client (the request dialog's Decline). For
     * ChatContactList it also sets 0x200 ("(Denied)") in the reverse-list entry's status, keeping
     * the low byte.
     */
    void setContactStatus(ImClientBase client, int userCode, String name) {
        client.denyContact(Integer.toString(userCode), name);
        if (client instanceof ChatContactList) {
            ContactNode contact = this.findContact(userCode);
            if (contact != null) {
                contact.updateStatus(contact.statusCode & 0xff | 0x200, 3);
            }
        }

    }

    /**
     * Approves the contact's request (the request dialog's Approve). ChatContactList accounts open
     * the access-rights dialog without a parent (standalone), which grants the request at the
     * server; every other client simply approves the contact.
     */
    void setContactPermissions(ImClientBase client, int userCode, String name, String handle, ContactRequestDialog dialog) {
        if (!(client instanceof ChatContactList)) {
            client.approveContact(Integer.toString(userCode), name);
        } else {
            this.editAccessRights((ChatContactList) client, userCode, name, handle, true);
        }

    }

    void editSelectedAccessRights(ActionEvent event) {
        ContactNode contact = this.getSelectedContact();
        if (contact != null && contact.isSelectable() && contact.getAccount() instanceof ChatContactList) {
            this.editAccessRights((ChatContactList) this.currentGroup.getAccount(), contact.getUserId(), contact.getDisplayName(), contact.computeHandleText(), false);
        }

    }

    /**
     * When the dialog is accepted, it may add the contact back, and a contact whose permissions
     * stand at denied (status 2) is denied through the client; denial also clears the upper status
     * bits of the reverse-list entry. In standalone mode the panel runs that step
     * on apply; otherwise the dialog runs it as a callback.
     */
    public void editAccessRights(ChatContactList client, int userCode, String name, String handle, boolean standalone) {
        ChatPermissionPanel rightsPanel = new ChatPermissionPanel(this.moduleContext, userCode, client.getUserCode(), false, this.userPrefs.isSubscribedUser("GOLD1", false, null, null), false);
        ModalDialog dialog = new ModalDialog(this.frame, false, rightsPanel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Edit_Access_Rights_for") + ' ' + handle, null, DialogType.OK_CANCEL);
        dialog.getContentPane().add(new BannerPanel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Contact_Access_Level"), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ContactPermissionsHeader"), new ImageIcon(this.getClass().getResource("/Icons/Preferences32.png"))), "North");
        dialog.pack();
        // The packed size is enlarged by 120 by 25 pixels after the header panel is added.
        Dimension size = dialog.getSize();
        size.width += 120;
        size.height += 25;
        dialog.setSize(size.width, size.height);
        PopupMenuUtils.setupDialog(dialog, false, true);
        Runnable onApply = () -> {
            if (dialog.isAccepted()) {
                if (rightsPanel.isAddToContacts()) {
                    this.addContact(client, name, true);
                }

                if (rightsPanel.getPermissions().status == ContactNode.STATUS_DENIED) {
                    client.denyContact(Integer.toString(userCode), name);
                    ContactNode contact = this.findContact(userCode);
                    if (contact != null) {
                        contact.updateStatus(contact.statusCode & 0xff, 3);
                    }
                }
            }

        };
        if (standalone) {
            dialog.setStandalone(true);
            rightsPanel.setCompletionCallback(onApply);
        } else {
            dialog.showDialog(this.moduleContext.getDesktopExtensions().getGlassPaneParent(this), onApply, false);
        }

    }

    private void updateStatusFromButtons(boolean apply) {
        // 55 to 58 are the online, away, busy and invisible status commands.
        int status = 0;
        // The first selected button wins; with none selected the status stays 0.
        if (this.onlineButton.isSelected()) {
            status = 55;
        } else if (this.awayButton.isSelected()) {
            status = 56;
        } else if (this.busyButton.isSelected()) {
            status = 57;
        } else if (this.invisibleButton.isSelected()) {
            status = 58;
        }

        // Only a user click sends the change to the server. Status 51 and an unchanged status are
        // left alone, both for the server connection here and for each account client below.
        if (apply && this.serverConnection != null && this.serverConnection.getConnectionFlags() != 51 && this.serverConnection.getConnectionFlags() != status) {
            this.serverConnection.notifyContactStatus(this.serverConnection.getConnectionFlags(), status);
        }

        Enumeration accounts = this.rootNode.children();

        while (accounts.hasMoreElements()) {
            DefaultMutableTreeNode accountNode = (DefaultMutableTreeNode) accounts.nextElement();
            ContactNode account = (ContactNode) accountNode.getUserObject();
            ImClientBase client = account.getAccount();
            if (client.getConnectionFlags() != 51 && client.getConnectionFlags() != status) {
                client.setConnection(status, "");
                account.updateStatus(status, 5);
                this.treeModel.nodeChanged(accountNode);
            }
        }

        this.updateStatusButtons();
        this.statusBar.setAlertType(status);
    }

    private void refreshTreeState() {
    }

    /**
     * Ignored while working offline; otherwise the matching button is selected and the change is
     * sent to the server.
     */
    public void setOnlineStatus(UserAvailabilityData.OnlineStatus status) {
        if (!this.session.isWorkingOffline()) {
            this.selectStatusButton(status);
            this.updateStatusFromButtons(true);
        }
    }

    /**
     * Null selects Online. Both invisible and offline select the Invisible button, and any other
     * status selects Online.
     */
    private void selectStatusButton(UserAvailabilityData.OnlineStatus status) {
        if (null == status) {
            this.onlineButton.setSelected(true);
        } else {
            switch (status) {
                case USERAWAY:
                    this.awayButton.setSelected(true);
                    break;
                case USERBUSY:
                    this.busyButton.setSelected(true);
                    break;
                case USERINVISIBLE:
                    this.invisibleButton.setSelected(true);
                    break;
                case USEROFFLINE:
                    this.invisibleButton.setSelected(true);
                    break;
                default:
                    this.onlineButton.setSelected(true);
            }
        }

    }

    /**
     * Maps the current account's status to index 0 to 3 (online, away, busy, invisible, in button
     * order) and passes it to the context and to module status slot 1.
     */
    public void applyStatusToAccount() {
        if (this.currentGroup != null) {
            UserAvailabilityData.OnlineStatus status = this.currentGroup.getOnlineStatus();
            int statusIndex = 0;
            switch (status) {
                case USERAWAY:
                    statusIndex = 1;
                    break;
                case USERBUSY:
                    statusIndex = 2;
                    break;
                case USERINVISIBLE:
                    statusIndex = 3;
                    break;
                default:
                    break;
            }

            this.moduleContext.setStatus(statusIndex);
            this.moduleContext.setModuleStatus(1, statusIndex);
        }
    }

    /**
     * Each button is drawn joined to its neighbor when the neighbor to its right is selected; the
     * Invisible button was set joined in the constructor.
     */
    final void updateStatusButtons() {
        ((StatusToggleButton) this.onlineButton).setJoined(this.awayButton.isSelected());
        ((StatusToggleButton) this.awayButton).setJoined(this.busyButton.isSelected());
        ((StatusToggleButton) this.busyButton).setJoined(this.invisibleButton.isSelected());
        this.applyStatusToAccount();
    }

    /**
     * The key is the account code, a dash and the group name, for example "7-Friends".
     */
    boolean isCategoryHidden(ContactNode2 accountNode, String groupName) {
        String key = ((ContactNode) accountNode.getUserObject()).getGroupId() + "-" + groupName;
        return this.hiddenCategoryKeys.contains(key);
    }

    /**
     * Returns the holder for a group's hidden contacts. It is registered in categoryNodes only
     * when that category is hidden; otherwise a fresh unregistered node is returned each call.
     */
    ContactNode2 getOrCreateCategoryNode(ContactNode2 accountNode, String groupName) {
        String key = ((ContactNode) accountNode.getUserObject()).getGroupId() + "-" + groupName;
        ContactNode2 hiddenNode = (ContactNode2) this.categoryNodes.get(key);
        if (hiddenNode == null) {
            hiddenNode = new ContactNode2(new ContactNode(groupName, "", 1, 0, 0, null), null);
            if (this.isCategoryHidden(accountNode, groupName)) {
                this.categoryNodes.put(key, hiddenNode);
            }
        }

        return hiddenNode;
    }

    /**
     * Group nodes (type 6) also need a case-insensitive name match; any other type returns its
     * first child of that type. Returns null when nothing matches.
     */
    ContactNode2 findChildNode(ContactNode2 parent, int type, String name) {
        Enumeration children = parent.children();

        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            if (child.getUserObject() instanceof ContactNode) {
                ContactNode node = (ContactNode) child.getUserObject();
                if (node.getListType() == type) {
                    if (type == 6) {
                        if (node.getDisplayName().equalsIgnoreCase(name)) {
                            return (ContactNode2) child;
                        }
                    } else {
                        return (ContactNode2) child;
                    }
                }
            }
        }

        return null;
    }

    private void openUrl(String url) {
        try {
            if (!url.contains("://")) {
                url = "http://" + url;
            }

            this.moduleContext.getBrowserHandler().showDocument(new URL(url), null);
        } catch (Throwable e) {
            UVCLogger.logError(e, null, true);
        }

    }

    /**
     * Acts only on the platform's popup trigger. A right-click on an unselected row selects it,
     * unless several rows are already selected. A click on empty space clears the selection. The
     * popup then depends on the row: account, single group, or contact menu.
     */
    private void handlePopup(MouseEvent event) {
        if (event.isPopupTrigger()) {
            Point point = event.getPoint();
            TreePath path = this.contactTree.getPathForLocation(point.x, point.y);
            DefaultMutableTreeNode node = null;
            ContactNode contact = null;
            if (path != null) {
                node = this.contactTree.getNodeForPath(path);
            }

            if (node != null) {
                Object userObject = node.getUserObject();
                if (userObject instanceof ContactNode) {
                    contact = (ContactNode) userObject;
                }

                if (this.contactTree.getSelectionCount() <= 1 && !path.equals(this.contactTree.getSelectionPath())) {
                    this.contactTree.setSelectionPath(path);
                }
            } else {
                this.contactTree.clearSelection();
            }

            int selectionCount = this.contactTree.getSelectionCount();
            boolean groupSelected = selectionCount == 1 && contact != null && contact.getListType() == 6;

            if (contact != null && contact.getListType() == 5) {
                // New groups can be added only online and in sort mode 0, the mode that has group
                // nodes.
                this.popupMenus.newGroupSidebarItem.setEnabled(!this.moduleContext.getGlobalPool().isWorkingOffline() && this.userPrefs.sortMode == 0);
                PopupMenuUtils.showPopup(this.popupMenus.sidebarPopup, this.contactTree, point);
            } else if (groupSelected) {
                PopupMenuUtils.showPopup(this.popupMenus.updateGroupPopupState(this.currentGroup.getAccount().supportsGroups(), contact), this.contactTree, point);
            } else {
                PopupMenuUtils.showPopup(this.popupMenus.updateMainPopupState(selectionCount, contact), this.contactTree, point);
            }
        }

    }

    /**
     * Checked exceptions thrown below escape through SneakyThrows without a throws clause, so
     * callers must be ready for them.
     */
    @SneakyThrows
    void moveContactNode(ContactNode2 node, ContactNode2 target, boolean otherAccount, boolean copy) {
        ContactNode2 parent = (ContactNode2) node.getParent();
        ContactNode contact = (ContactNode) node.getUserObject();
        // Across accounts the contact is added to the target client. Unless copying, it is then
        // taken out of the source: only this group's membership when it sits in several groups,
        // the whole contact otherwise.
        if (otherAccount) {
            if (!((ContactNode) target.getUserObject()).getAccount().canShowProfile(contact.getDisplayName(), this.moduleContext.getDesktopExtensions().getActiveFrame())) {
                throw new Exception("Add contact in category not supported");
            }

            if (((ContactNode) target.getUserObject()).getAccount().getUserInfo(contact.getDisplayName(), "", this.moduleContext.getDesktopExtensions().getActiveFrame()) != null && !copy) {
                ContactNode2[] nodes = null;
                if (this.userPrefs.sortMode == 0) {
                    nodes = this.findMatchingNodes(this.selectedNode, contact.getUserId(), contact.getDisplayName());
                }

                if (nodes != null && nodes.length != 1) {
                    this.moveContact((ContactNode) parent.getUserObject(), contact);
                } else {
                    this.currentGroup.getAccount().removeContact(contact.getUserIdText(), contact.getDisplayName());
                }
            }
        } else if (copy) {
            if (!this.copyContact((ContactNode) target.getUserObject(), contact)) {
                throw new Exception("Add contact in category not supported");
            }
        } else {
            // A same-account move detaches the node before the server move. Both branches then
            // insert a fresh node in the target.
            parent.remove(node);
            this.copyContactToGroup((ContactNode) target.getUserObject(), contact, (ContactNode) parent.getUserObject());
        }

        target.insert(new ContactNode2(contact, null), this.nodeOrdering.insertionIndex(target, contact));
    }

    private void deleteContact(ActionEvent event) {
        this.deleteSelectedContact();
    }

    public void openWindowForUser(int userCode) {
        (new ContactActionCallback(this, userCode, null)).onDialogResult(6, 100);
    }

    /**
     * A type 3 row asks for confirmation before removing you from that user's list, and restricted
     * users get no dialog. Other rows that sit in several groups are removed from this group at
     * once without confirmation; otherwise deletion is refused to restricted users or confirmed
     * first. The actual deletion runs in ContactActionCallback.
     */
    private void deleteSelectedContact() {
        ContactNode contact = this.getSelectedContact();
        if (contact != null && contact.isSelectable()) {
            DefaultMutableTreeNode node = this.contactTree.getNodeForPath(this.contactTree.getLeadPath());
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
            if (contact.getListType() == 3) {
                if (this.userPrefs.restrictedAccess) {
                    return;
                }

                DialogUtils.showConfirm(this.frame, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_operation_will_remove_you_from_the_selected_user's_contact_list.\nAre_you_sure_you_want_to_delete_selected_contact_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 1, new ContactActionCallback(this, contact, this.contactTree.getLeadPath()), true);
            } else {
                ContactNode2[] nodes = null;
                if (this.userPrefs.sortMode == 0) {
                    nodes = this.findMatchingNodes(this.selectedNode, contact.getUserId(), contact.getDisplayName());
                }

                if (nodes != null && nodes.length != 1) {
                    // The contact is in several groups: only drop it from this one.
                    this.moveContact((ContactNode) parent.getUserObject(), contact);
                    parent.remove(node);
                    this.treeModel.reload(parent);
                } else {
                    if (this.userPrefs.restrictedAccess) {
                        DialogUtils.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccessDeniedMessage"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
                        return;
                    }

                    DialogUtils.showConfirm(this.frame, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Are_you_sure_you_want_to_delete_selected_contact_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 1, new ContactActionCallback(this, contact, this.contactTree.getLeadPath()), true);
                }
            }

        }
    }

    private void addContact(ActionEvent event) {
        MenuSelectionManager.defaultManager().clearSelectedPath();
        this.addContact(this.currentGroup != null ? this.currentGroup.getAccount() : null, "", false);
    }

    /**
     * Offline and restricted users get a message only. Otherwise the dialog lists every account's
     * client, with the given client and address preset, and either submits at once (direct mode
     * with an address) or opens.
     */
    private void addContact(ImClientBase client, String address, boolean submitDirectly) {
        if (this.session.isWorkingOffline()) {
            DialogUtils.showMessage(this, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
        } else if (this.userPrefs.restrictedAccess) {
            DialogUtils.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccessDeniedMessage"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
        } else {
            Enumeration accounts = this.rootNode.children();
            ImClientBase[] clients = new ImClientBase[this.rootNode.getChildCount()];
            int index = 0;

            while (accounts.hasMoreElements()) {
                ContactNode account = (ContactNode) ((DefaultMutableTreeNode) accounts.nextElement()).getUserObject();
                clients[index++] = account.getAccount();
            }

            AddContactDialog dialog = new AddContactDialog(this.frame, false, this.session, clients, client, address, this.moduleContext);
            dialog.setOnFinish(() -> {
                UserInfoData result = dialog.getUserInfo();
                ImClientBase selectedClient = dialog.getSelectedChoice();
                // A result with a user code and status 1 adds a "Waiting approval" section (type
                // 2) to the chosen account if it lacks one, then loads that contact in the
                // background. Any other result refreshes the whole tree, and status 4 also raises
                // notification 100 for the user.
                if (result.getUserCode() != 0 && result.getStatus() == 1) {
                    ContactNode2 accountNode = null;
                    Enumeration accountNodes = this.rootNode.children();

                    while (accountNodes.hasMoreElements()) {
                        accountNode = (ContactNode2) accountNodes.nextElement();
                        if (selectedClient == ((ContactNode) accountNode.getUserObject()).getAccount()) {
                            break;
                        }
                    }

                    if (accountNode != null) {
                        if (this.findChildNode(accountNode, 2, null) == null) {
                            ContactNode waiting = new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Waiting_approval"), 2, selectedClient);
                            ContactNode2 waitingNode = new ContactNode2(waiting, Color.gray);
                            accountNode.add(waitingNode);
                            int[] indices = new int[1];
                            indices[0] = accountNode.getIndex(waitingNode);
                            this.treeModel.nodesWereInserted(accountNode, indices);
                        }

                        this.connectToContact(accountNode, true, result.getUserCode(), 1);
                    }

                } else {
                    this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
                    if (result.getUserCode() != 0 && result.getStatus() == 4) {
                        this.moduleContext.fireEvent(100, result.getUserCode(), null);
                    }

                }
            });
            if (submitDirectly && address != null && address.length() > 0) {
                dialog.addContact();
            } else {
                dialog.showDialog(this.moduleContext.getDesktopExtensions().getGlassPaneParent(this), false);
            }

        }
    }

    /**
     * Tracks the lead path, the selected contact and its owning account. A label row is recorded
     * in pressedNode for mouseReleased. Whether it stays selected depends on mouseDownFlag: after
     * a key press it clears selectedContact, after a mouse press the old selection is restored.
     */
    @Override
    public void valueChanged(TreeSelectionEvent event) {
        this.contactTree.setLeadPath(event.getNewLeadSelectionPath());
        this.contactTree.setSelectedPath(event.getNewLeadSelectionPath());
        if (this.contactTree.getLeadPath() != null) {
            DefaultMutableTreeNode node = this.contactTree.getNodeForPath(this.contactTree.getLeadPath());
            Object userObject = node.getUserObject();
            if (userObject instanceof HtmlTreeLabel) {
                this.pressedNode = node;
            }

            if (!(userObject instanceof ContactNode)) {
                if (this.mouseDownFlag) {
                    this.selectedContact = null;
                } else {
                    this.contactTree.setLeadPath(event.getOldLeadSelectionPath());
                    this.contactTree.setSelectionPath(this.contactTree.getLeadPath());
                }

                return;
            }

            this.selectedNode = (ContactNode2) node;
            this.selectedContact = (ContactNode) userObject;
            ContactNode account;
            if (this.selectedContact.isSelectable()) {
                // A selectable contact sits under a group, which sits under the account, so the
                // account is two levels up.
                this.selectedNode = (ContactNode2) node.getParent().getParent();
                account = (ContactNode) this.selectedNode.getUserObject();
            } else if (this.selectedContact.getListType() == 5) {
                account = this.selectedContact;
            } else {
                this.selectedNode = (ContactNode2) node.getParent();
                account = (ContactNode) this.selectedNode.getUserObject();
            }

            // Changing account moves the status buttons to that account's status.
            if (this.currentGroup != account) {
                this.currentGroup = account;
                this.refreshTreeState();
                this.selectStatusButton(this.currentGroup.getOnlineStatus());
                this.updateStatusButtons();
            }
        } else {
            this.selectedContact = null;
        }

    }

    /**
     * Adds link buttons in one column. Restricted users only get "send message", which then reuses
     * the first button object.
     */
    public void addActionButtons(JPanel panel, int gap) {
        SearchPanel buttonPanel = new SearchPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, gap, 10));
        buttonPanel.setLayout(new GridLayout(0, 1, 0, gap));
        ActionButton button = new ActionButton(ButtonStyle.LINK, 32);
        if (!this.userPrefs.restrictedAccess) {
            button.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Add_a_Messenger_Contact", "NewMessengerContactAction", this));
            button.setIconName("Messenger16");
            button.setHorizontalAlignment(10);
            buttonPanel.add(button);
            button = new ActionButton(ButtonStyle.LINK, 32);
        }

        button.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_an_Instant_Message", "SendMessageAction", this));
        button.setIconName("Messenger/SendMessage");
        button.setHorizontalAlignment(10);
        buttonPanel.add(button);
        panel.add(buttonPanel);
    }

    /**
     * The window is briefly made always-on-top so toFront takes effect, then the flag is cleared
     * again.
     */
    public void openMessageWindow(List recipients, String subject, String message, boolean bringToFront) {
        WindowInterface window = this.messageDispatcher.openMessageWindow(null, recipients, subject, message, null, true);
        if (bringToFront && window instanceof FormDialog) {
            FormDialog detached = (FormDialog) window;
            detached.setAlwaysOnTop(true);
            detached.toFront();
            detached.requestFocus();
            detached.setAlwaysOnTop(false);
        }

    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    /**
     * Runs the popup check on press, because some platforms trigger popups there, and marks the
     * last input as a mouse action.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        this.handlePopup(event);
        this.mouseDownFlag = false;
    }

    /**
     * With a null name the account is found by code; otherwise by name, ignoring case. Returns
     * null when nothing matches.
     */
    ContactNode2 findCategoryNode(int accountCode, String accountName) {
        Enumeration accounts = this.rootNode.children();

        ContactNode2 accountNode;
        ContactNode account;
        do {
            if (!accounts.hasMoreElements()) {
                return null;
            }

            accountNode = (ContactNode2) accounts.nextElement();
            account = (ContactNode) accountNode.getUserObject();
            if (accountName == null && account.getGroupId() == accountCode) {
                return accountNode;
            }
        } while (accountName == null || !account.getDisplayName().equalsIgnoreCase(accountName));

        return accountNode;
    }

    /**
     * Runs the popup check again for platforms that trigger on release, then acts once on any
     * label row picked by the selection. Inbox and pending-request rows open the mail views, mail
     * rows open the account's mail URL, and offline-message rows open flagged contacts. The show
     * and hide rows move offline contacts in and out of view, and any other label opens its target
     * as a URL.
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        this.handlePopup(event);
        if (this.pressedNode != null) {
            HtmlTreeLabel label = (HtmlTreeLabel) this.pressedNode.getUserObject();
            switch (label.profile) {
                case UVCMAIL:
                    this.moduleContext.activate();
                    this.messageDispatcher.focusAndSelect();
                    break;
                case PENDINGREQUESTS:
                    this.moduleContext.activate();
                    this.messageDispatcher.reselectCurrent();
                    break;
                case MSNMAIL: {
                    ContactNode2 accountNode = this.findCategoryNode(0, label.value);
                    if (accountNode == null) {
                        return;
                    }

                    URL mailUrl = ((ContactNode) accountNode.getUserObject()).getAccount().getAboutUrl();
                    if (mailUrl != null) {
                        this.moduleContext.getBrowserHandler().showDocument(mailUrl, null);
                    }
                    break;
                }
                case CHATOFFLINEMESSAGES:
                    this.openOfflineMessages();
                    break;
                case SHOWOFFLINEBUDDIES:
                case HIDEOFFLINEBUDDIES: {
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) this.pressedNode.getParent();
                    ContactNode group = (ContactNode) parent.getUserObject();
                    String key = label.kind + "-" + group.getDisplayName();
                    // Hiding flips the label to "Show", records the key, and moves every type 1
                    // contact without the selected flag into a new holder, which replaces any
                    // earlier holder for that key.
                    if (label.profile == MailCategory.HIDEOFFLINEBUDDIES) {
                        // Move the offline contacts of this group into a detached holder node.
                        label.profile = MailCategory.SHOWOFFLINEBUDDIES;
                        label.text = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Show_Offline");
                        this.hiddenCategoryKeys.add(key);
                        ArrayList offlineNodes = new ArrayList();
                        Enumeration children = parent.children();

                        while (children.hasMoreElements()) {
                            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
                            if (child.getUserObject() instanceof ContactNode) {
                                ContactNode contact = (ContactNode) child.getUserObject();
                                if (contact.getListType() == 1 && !contact.selected) {
                                    offlineNodes.add(child);
                                }
                            }
                        }

                        ContactNode2 hiddenNode = new ContactNode2(new ContactNode(group.getDisplayName(), "", 1, 0, 0, null), null);
                        if (!offlineNodes.isEmpty()) {
                            for (Object item : offlineNodes) {
                                DefaultMutableTreeNode child = (DefaultMutableTreeNode) item;
                                parent.remove(child);
                                hiddenNode.add(child);
                            }

                            this.treeModel.reload(parent);
                        }

                        this.categoryNodes.put(key, hiddenNode);
                        break;
                    }

                    label.profile = MailCategory.HIDEOFFLINEBUDDIES;
                    label.text = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Hide_Offline");
                    this.hiddenCategoryKeys.remove(key);
                    // Without a holder, for example after a refresh, the setting is saved and the
                    // tree rebuilt so the contacts reappear.
                    ContactNode2 hiddenNode = (ContactNode2) this.categoryNodes.get(key);
                    if (hiddenNode == null) {
                        this.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
                        this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
                        break;
                    }

                    ArrayList hiddenChildren = new ArrayList();
                    Enumeration children = hiddenNode.children();

                    while (children.hasMoreElements()) {
                        hiddenChildren.add((DefaultMutableTreeNode) children.nextElement());
                    }

                    for (Object item : hiddenChildren) {
                        // Each contact goes back just before the last child, which keeps the show
                        // and hide label at the end of the group.
                        parent.insert((DefaultMutableTreeNode) item, parent.getChildCount() - 1);
                    }

                    hiddenNode.removeAllChildren();
                    this.categoryNodes.remove(key);
                    this.treeModel.reload(parent);
                    break;
                }
                default:
                    this.openUrl(label.value);
            }

            this.pressedNode = null;
        }

    }

    /**
     * A double-click on a selectable contact that is not type 2, and is either type 0 or on a
     * ChatContactList account, runs the default action: 9 when its selected flag is set, otherwise
     * 2.
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2 && this.selectedContact != null && this.selectedContact.isSelectable() && this.selectedContact.getListType() != 2 && (this.selectedContact.getListType() == 0 || this.selectedContact.getAccount() instanceof ChatContactList)) {
            this.popupMenus.getMenuHandler().sendAction(this.selectedContact.selected ? 9 : 2);
        }

    }

    /**
     * Delete removes the selected contact unless offline. Enter (key code 10) runs the same
     * default action as a double-click. Either way the last input is marked as a key action.
     */
    @Override
    public void keyPressed(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (PopupMenuUtils.isDeleteKey(keyCode) && !this.session.isWorkingOffline()) {
            this.deleteSelectedContact();
        } else if (keyCode == 10 && this.selectedContact != null && this.selectedContact.isSelectable() && this.selectedContact.getListType() != 2 && (this.selectedContact.getListType() == 0 || this.selectedContact.getAccount() instanceof ChatContactList)) {
            this.popupMenus.getMenuHandler().sendAction(this.selectedContact.selected ? 9 : 2);
        }

        this.mouseDownFlag = true;
    }

    @Override
    public void componentShown(ComponentEvent event) {
        this.contactTree.requestFocusInWindow();
    }

    @Override
    public void keyReleased(KeyEvent event) {
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void componentHidden(ComponentEvent event) {
    }

    @Override
    public void componentMoved(ComponentEvent event) {
    }

    @Override
    public void componentResized(ComponentEvent event) {
    }

    public void refreshCache(int type, int id, String[] values) {
    }

    public PluggablePanelInterface[] getPreferencePanels(PluggableModuleInterface.PreferencePanelType type) {
        return null;
    }

    public PluggablePanelInterface[] getPrintingPreferencePanels() {
        return null;
    }

    public JPanel getPanel() {
        return this;
    }

    public String getTitle(PluggableModulePanelInterface.TitleAndIconType type) {
        return LocaleUtils.getString("Resources/LocaleInfo", "Messenger");
    }

    /**
     * Picks the icon by view type. Dual view scales to 28 pixels, or 42 on large screens; mini and
     * large views scale to 32, or 48. Null and unlisted types get the small icon.
     */
    public ImageIcon getModuleIcon(PluggableModulePanelInterface.TitleAndIconType type) {
        if (null == type) {
            return IconLoader.getIcon("SmallMessengerIcon");
        } else {
            switch (type) {
                case TABVIEW:
                case MEDIUM:
                    return IconLoader.getIcon("TabViewMessengerIcon");
                case SPCIALVIEW:
                    return IconLoader.getIcon("SpecialViewMessengerIcon");
                case DUALVIEW:
                    return ImageSizer.scale(IconLoader.getIcon("SpecialViewMessengerIcon"), PopupMenuUtils.isLargeScreen() ? 42 : 28, PopupMenuUtils.isLargeScreen() ? 42 : 28, true);
                case MINIVIEW:
                case LARGE:
                    return ImageSizer.scale(IconLoader.getIcon("SpecialViewMessengerIcon"), PopupMenuUtils.isLargeScreen() ? 48 : 32, PopupMenuUtils.isLargeScreen() ? 48 : 32, true);
                default:
                    return IconLoader.getIcon("SmallMessengerIcon");
            }
        }
    }

    public ComponentListener getPanelListener() {
        return this;
    }

    public ModuleActionComponentInterface getModuleActionComponentsInterface() {
        return null;
    }

    /**
     * Forces a full cache load and empties both recipient lists before rebuilding.
     */
    public void reconnectNotify() {
        this.firstRefresh = true;
        this.getRecipientList(false).clear();
        this.getRecipientList(true).clear();
        this.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
    }

    public ApplicationInterface.ModuleType getModuleType() {
        return ApplicationInterface.ModuleType.MESSENGER;
    }

    /**
     * Going offline disables the status buttons, closes every chat window and stops all active
     * chat clients. Going online only marks the data for a full reload on the next refresh.
     */
    public void onWorkingOfflineOnline(boolean offline) {
        // the mail module saves its open drafts going offline and fetches the last days' mail back online
        if (this.messageDispatcher != null) {
            this.messageDispatcher.prepareForOfflineOnline(!offline);
            this.messageDispatcher.onWorkingOfflineOnline(!offline);
        }
        this.onlineButton.setEnabled(!offline);
        this.awayButton.setEnabled(!offline);
        this.busyButton.setEnabled(!offline);
        this.invisibleButton.setEnabled(!offline);
        if (offline) {
            Object[] chatWindows = this.copyChatWindowArray();

            for (Object window : chatWindows) {
                ((ChatWindow) window).doClose(true);
            }

            this.refreshPending = true;

            Iterator iterator = this.activeChats.values().iterator();
            while (iterator.hasNext()) {
                ((ImClientBase) iterator.next()).onStart();
            }

            this.activeChats.clear();
        } else {
            this.firstRefresh = true;
            this.refreshPending = true;
        }

    }
}
