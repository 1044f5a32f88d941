/*
 * Builds the mail module's menu bar entries, context popups, toolbar buttons, search bar and
 * quick-filter strip, and keeps their enabled and selected state in line with the owner
 * controller's current selection. setupMainMenuItems and setupToolbarItems are each called with a
 * loading phase: the first pass builds the components, and PHASE2 adds linked-module items or
 * applies preferences to components that must already exist. The shared ActionFactory actions are
 * created once by createActions and reused by the menu, the popups and the toolbar, so a single
 * setEnabled call covers every place they appear. Quick-filter state lives in owner.quickFilter:
 * actionPerformed writes the code and updateFilterSelection reads it back onto the strip buttons.
 */
package app.messenger.ui;

import app.messenger.StatusCallback;
import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleActionComponentLinkInterface.ItemType;
import com.uvc.swingext.ButtonStripHandlerInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.widgets.ButtonStripPanel;
import com.uvc.widgets.ButtonStripWrapper;
import com.uvc.ui.CheckMenuItem;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.widgets.FilterCheckBox;
import com.uvc.ui.MenuAction;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.SearchField;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.ToolbarAction;
import com.uvc.widgets.ToolbarButton;
import com.uvc.ui.ToolbarSeparator;
import com.uvc.widgets.ToolbarToggle;
import com.uvc.widgets.ToolbarToggleButton;
import com.uvc.ui.WarningLabel;
import com.uvc.gui.icons.FilterIconProvider;
import mail.CategoryButton;
import filters.MessageFilter;
import common.UserPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Acts as the ActionListener for the quick-filter strip, the search-scope menu, the filter menu
 * and the quick-actions action. It is also the Runnable that updateComponentTrees queues to
 * rebuild the strip after a look-and-feel change. Most fields stay null until the matching setup
 * method has run.
 */
class MessageActionComponents implements ModuleActionComponentInterface, ActionListener, Runnable {
    /**
     * Receives almost every action command built here and answers the permission checks
     * (canEditMessage, canReplyToMessage and the like) that drive enabled state.
     */
    final MailboxController owner;
    private final AppContext moduleContext;
    private final UserPreferences userPreferences;
    private final ClientSession session;
    private MenuAction messageMenu;
    private MenuAction headersMenu;
    private MenuAction sortByMenu;
    private MenuAction viewStyleMenu;
    private MenuAction downloadMenu;
    private MenuAction messageBodyMenu;
    private MenuAction detailPaneMenu;
    private ActionMenuItem downloadIMAPFolderItem;
    private ActionMenuItem downloadIMAPAllItem;
    CheckMenuItem rightPaneItem;
    CheckMenuItem bottomPaneItem;
    private CheckMenuItem searchBarItem;
    CheckMenuItem detailPaneItem;
    RadioMenuItem showHtmlItem;
    RadioMenuItem showPlainItem;
    CheckMenuItem showAllHeadersItem;
    private ToolbarAction newButton;
    private ToolbarAction replyButton;
    private ToolbarAction replyAllButton;
    private ToolbarAction forwardButton;
    private ToolbarAction moveButton;
    private ToolbarAction printButton;
    private ToolbarAction deleteButton;
    ToolbarAction claimTicketButton;
    private ToolbarToggleButton sendReceiveButton;
    ContextPopupMenu sendReceiveMenu;
    private ContextPopupMenu followUpMenu;
    ContextPopupMenu quickActionsMenu;
    CategoryButton categoryButton;
    private ToolbarToggleButton followUpButton;
    private ToolbarToggleButton quickActionsButton;
    FilterCheckBox advancedSearchToggle;
    private SearchPanel buttonStripPanel;
    AbstractButton excludeJunkButton;
    AbstractButton showAllButton;
    AbstractButton showUnreadButton;
    AbstractButton showFlaggedButton;
    AbstractButton otherFilterButton;
    SearchField searchField;
    SearchPanel searchPanel;
    SearchPanel fullTextPanel;
    ContextPopupMenu searchMenu;
    private WarningLabel fullTextWarning;
    private ActionFactory previousAction;
    private ActionFactory nextAction;
    private ContextPopupMenu messagePopup;
    private ContextPopupMenu folderPopup;
    private ContextPopupMenu detailPanePopup;
    private ActionFactory replyAction;
    private ActionFactory replyAllAction;
    private ActionFactory replyTemplateAction;
    private ActionFactory resendAction;
    private ActionFactory forwardAction;
    private ActionFactory forwardAttachmentAction;
    private ActionFactory newAction;
    private ActionFactory saveAsAction;
    private ActionFactory openAction;
    private ActionFactory deleteAction;
    private ActionFactory claimTicketAction;
    private ActionFactory moveAction;
    private ActionFactory copyAction;
    private ActionFactory followUpAction;
    private ActionFactory quickActionsAction;
    private ActionFactory categoryAction;
    private ActionFactory markReadAction;
    private ActionFactory markUnreadAction;
    private ActionFactory markJunkAction;
    private ActionFactory markNotJunkAction;
    private ActionFactory historyAction;
    private ActionFactory printAction;
    private ActionFactory contactAction;
    private ActionFactory createFilterAction;
    ActionMenuItem newFolderItem;
    ActionMenuItem editFolderItem;
    ActionMenuItem deleteFolderItem;
    ActionMenuItem editFolderListItem;
    ActionMenuItem refreshItem;
    private ActionMenuItem editCategoryListItem;
    ActionMenuItem newSearchFolderItem;
    private ActionMenuItem customizeViewsItem;
    ActionMenuItem emptyTrashItem;
    ActionMenuItem hideFromMiniViewItem;
    /**
     * Collects the components that linked modules supply for the message popup, so they can be
     * appended in one pass at the end of createModuleLinkItems.
     */
    private final ArrayList popupExtras = new ArrayList<>();
    /**
     * Used as the listener of the send-and-receive results window menu item instead of the owner.
     */
    final StatusCallback syncWindowAction;
    /**
     * Has the same value as the offset that actionPerformed and showFilterMenu add to a custom
     * view's index to form its quickFilter code.
     */
    public static final int MAX_VIEW_OFFSET = 6;

    /**
     * Only stores collaborators and builds the sync-window callback. No Swing component is created
     * here, so the setup methods must run before any update or show method is called. The
     * preference object is cast from the context's generic preference data.
     */
    MessageActionComponents(MailboxController owner, AppContext moduleContext, ClientSession session) {
        this.owner = owner;
        this.moduleContext = moduleContext;
        this.session = session;
        this.userPreferences = (UserPreferences) moduleContext.getUserPreferenceData();
        this.syncWindowAction = new StatusCallback(owner);
    }

    /**
     * Has an empty body; all components are built by the setup methods.
     */
    void init() {
    }

    /**
     * Pushes new UI delegates after a look-and-feel change. Detached popups are not in any visible
     * window's tree, so each one is refreshed explicitly. Each check against null covers a
     * component whose setup method has not run yet. The search field is replaced by the result of
     * refreshLookAndFeel, so the field is reassigned rather than updated in place.
     */
    public void updateComponentTrees() {
        if (this.messagePopup != null) {
            SwingUtilities.updateComponentTreeUI(this.messagePopup);
        }

        if (this.folderPopup != null) {
            SwingUtilities.updateComponentTreeUI(this.folderPopup);
        }

        if (this.detailPanePopup != null) {
            SwingUtilities.updateComponentTreeUI(this.detailPanePopup);
        }

        if (this.searchMenu != null) {
            SwingUtilities.updateComponentTreeUI(this.searchMenu);
        }

        if (this.followUpMenu != null) {
            SwingUtilities.updateComponentTreeUI(this.followUpMenu);
        }

        if (this.quickActionsMenu != null) {
            SwingUtilities.updateComponentTreeUI(this.quickActionsMenu);
        }

        if (this.searchField != null) {
            this.searchField = this.searchField.refreshLookAndFeel(this.owner);
        }

        if (this.sendReceiveMenu != null) {
            this.sendReceiveMenu.updateUI();
        }

        // the button strip is rebuilt later so it picks up the new look and feel
        if (this.buttonStripPanel != null && this.excludeJunkButton != null) {
            // Clearing this field makes the guard above false until run() recreates the buttons,
            // so repeated calls before that rebuild queue only one run().
            this.excludeJunkButton = null;
            // Drops the old buttons, which still carry the previous look-and-feel delegates.
            this.buttonStripPanel.removeAll();
            // Queues run() on the event thread, so the strip is rebuilt after the current UI
            // update has finished.
            SwingUtilities.invokeLater(this);
        }

    }

    /**
     * Rebuilds the quick-filter strip into the container that setupSearchPanel filled, which is
     * the search panel's parent. It reads that container's orientation again, so a pending
     * orientation change is also applied.
     */
    @Override
    public void run() {
        this.setupButtonStrip((Container) this.searchPanel.getParent());
        // Relays out the panel, because new children were added after removeAll.
        this.buttonStripPanel.revalidate();
    }

    /**
     * Applies a new reading direction to the popups built here. The navigation arrows are swapped
     * so that "previous" points toward the start of the line. For example, in a right-to-left
     * layout previousAction shows the "Next" icon. nextAction is assumed to be non-null whenever
     * previousAction is, because setupSearchPanel creates both together.
     */
    public void applyOrientation(ComponentOrientation orientation) {
        if (this.messagePopup != null) {
            this.messagePopup.applyComponentOrientation(orientation);
        }

        if (this.folderPopup != null) {
            this.folderPopup.applyComponentOrientation(orientation);
        }

        if (this.detailPanePopup != null) {
            this.detailPanePopup.applyComponentOrientation(orientation);
        }

        if (this.followUpMenu != null) {
            this.followUpMenu.applyComponentOrientation(orientation);
        }

        if (this.quickActionsMenu != null) {
            this.quickActionsMenu.applyComponentOrientation(orientation);
        }

        if (this.previousAction != null) {
            if (orientation.isLeftToRight()) {
                this.previousAction.setIconKey("Previous");
                this.nextAction.setIconKey("Next");
            } else {
                this.previousAction.setIconKey("Next");
                this.nextAction.setIconKey("Previous");
            }
        }

    }

    /**
     * Sets the enabled state of the shared actions for the focused message and the number of
     * selected messages. createActions must have run first. Reply, forward and resend need exactly
     * one selection. The mark actions are always enabled for a multi-selection; with one message
     * they depend on its state. For example, one editable unread message enables Mark as Read and
     * disables Mark as Unread. Print is disabled whenever the owner says the message
     * requiresFullView.
     */
    void updateEnabledState(MessageData message, int selectionCount) {
        // The same test decides printButton in updateToolbarState, so the menu and the toolbar
        // agree.
        boolean eligible = message != null && this.owner.requiresFullView(message);
        this.openAction.setEnabled(message != null);
        this.saveAsAction.setEnabled(message != null);
        this.forwardAction.setEnabled(selectionCount == 1 && message != null && this.owner.canForwardMessage(message));
        this.forwardAttachmentAction.setEnabled(selectionCount == 1 && message != null && this.owner.canForwardMessage(message));
        this.deleteAction.setEnabled(message != null && this.owner.canDeleteMessage(message));
        // Claim Ticket stays disabled while bit value 2 of statusFlags is set. For example, flags
        // 3 gives 3 & 2 = 2, so the action is disabled, while flags 1 gives 0, so it is enabled.
        this.claimTicketAction.setEnabled(message != null && this.owner.canEditMessage(message) && (message.statusFlags & 2) == 0);
        this.replyAction.setEnabled(selectionCount == 1 && message != null && this.owner.canReplyToMessage(message));
        this.replyAllAction.setEnabled(selectionCount == 1 && message != null && this.owner.canReplyToMessage(message));
        this.replyTemplateAction.setEnabled(selectionCount == 1 && message != null && this.owner.canReplyToMessage(message));
        this.resendAction.setEnabled(selectionCount == 1 && message != null && this.owner.canForwardAsAttachment(message));
        this.moveAction.setEnabled(message != null && this.owner.canEditMessage(message));
        this.copyAction.setEnabled(message != null);
        this.followUpAction.setEnabled(message != null && this.owner.canEditMessage(message));
        this.quickActionsAction.setEnabled(message != null && this.owner.canEditMessage(message));
        this.categoryAction.setEnabled(message != null && this.owner.canEditMessage(message));
        // && binds tighter than ||, so selectionCount > 1 enables the action on its own, without
        // the null or permission checks.
        this.markReadAction.setEnabled(selectionCount > 1 || message != null && message.isUnread() && this.owner.canEditMessage(message));
        this.markUnreadAction.setEnabled(selectionCount > 1 || message != null && !message.isUnread() && this.owner.canEditMessage(message));
        // The two junk actions split on isFlagged. For a received, incoming, editable single
        // message exactly one of them is enabled.
        this.markJunkAction.setEnabled(selectionCount > 1 || message != null && message.isReceived() && message.isIncomingMessage() && !message.isFlagged() && this.owner.canEditMessage(message));
        this.markNotJunkAction.setEnabled(selectionCount > 1 || message != null && message.isReceived() && message.isIncomingMessage() && message.isFlagged() && this.owner.canEditMessage(message));
        // History and Create Filter look only at the session and the count, not at the message,
        // and both are disabled while working offline.
        this.historyAction.setEnabled(!this.session.isWorkingOffline() && selectionCount == 1);
        this.printAction.setEnabled(message != null && !eligible);
        this.contactAction.setEnabled(message != null && this.owner.canEditMessage(message));
        this.createFilterAction.setEnabled(!this.session.isWorkingOffline() && selectionCount == 1);
    }

    /**
     * Shows the message popup at point over component after refreshing the shared actions and the
     * linked-module items. createPopupActions must have built messagePopup first.
     */
    void showPopup(Component component, Point point, MessageData message, int selectionCount) {
        this.updateEnabledState(message, selectionCount);
        // Takes the selection from the owner instead of the parameters, so linked modules see
        // every selected message and not just the focused one.
        MessageData[] selected = this.owner.getSelectedMessages();
        ModuleActionComponentLinkInterface[] links = this.moduleContext.getModuleUILinks(ModuleType.INBOX);

        // Each INBOX-linked module updates its own popup items before the menu is shown, using the
        // user's id code and the selection.
        for (ModuleActionComponentLinkInterface link : links) {
            link.updateModuleUILinkItems(ItemType.POPUPMENU, this.messagePopup, this.session.getUserIDCode(), selected);
        }

        PopupMenuUtils.show(this.messagePopup, component, point);
    }

    /**
     * Shows the detail-pane popup only when the event is the platform's popup trigger. Which mouse
     * event that is depends on the platform, so other events pass through without effect.
     */
    void maybeShowPopup(MouseEvent event) {
        if (event.isPopupTrigger()) {
            Point point = event.getPoint();
            PopupMenuUtils.show(this.detailPanePopup, event.getComponent(), point);
        }

    }

    /**
     * Shows the folder popup at the mouse position without checking isPopupTrigger, so the caller
     * decides which event qualifies.
     */
    void showPopupFromMouse(MouseEvent event) {
        PopupMenuUtils.show(this.folderPopup, event.getComponent(), event.getPoint());
    }

    /**
     * Refreshes the toolbar and the navigation actions. index is the current message's position in
     * a list of messageCount entries. Previous needs index > 0, and Next needs index <
     * messageCount - 1. For example, index 9 of 10 disables Next, and an empty list (count 0,
     * index 0) disables both, since 0 < -1 is false. setupToolbarItems and setupSearchPanel must
     * have run first.
     */
    void updateToolbarState(int index, int selectionCount, int messageCount, MessageData message) {
        boolean eligible = message != null && this.owner.requiresFullView(message);
        // The reply button is switched to the resend action when the message cannot be replied to
        // but can be forwarded as an attachment. This happens before the setEnabled call below,
        // because setAction copies the new action's enabled state onto the button and would
        // otherwise overwrite it.
        this.replyButton.setAction(message != null && !this.owner.canReplyToMessage(message) && this.owner.canForwardAsAttachment(message) ? this.resendAction : this.replyAction);
        this.previousAction.setEnabled(index > 0);
        this.nextAction.setEnabled(index < messageCount - 1);
        this.forwardButton.setEnabled(selectionCount == 1 && message != null && this.owner.canForwardMessage(message));
        this.deleteButton.setEnabled(message != null && this.owner.canDeleteMessage(message));
        this.followUpButton.setEnabled(message != null && this.owner.canEditMessage(message));
        this.categoryButton.setEnabled(message != null && this.owner.canEditMessage(message));
        this.quickActionsButton.setEnabled(message != null && this.owner.canEditMessage(message));
        this.printButton.setEnabled(message != null && !eligible);
        // Enabled for either action the button may now hold, matching the choice made above.
        this.replyButton.setEnabled(selectionCount == 1 && message != null && (this.owner.canReplyToMessage(message) || this.owner.canForwardAsAttachment(message)));
        this.replyAllButton.setEnabled(selectionCount == 1 && message != null && this.owner.canReplyToMessage(message));
        this.moveButton.setEnabled(message != null && this.owner.canEditMessage(message));
        // Needs bit 2 clear and either bit 1 set or no "[Ticket #" in the subject. For example,
        // flags 1 enables the button. Flags 0 with subject "[Ticket #12] Login" disables it, and
        // flags 0 with any other subject enables it.
        this.claimTicketButton.setEnabled(message != null && this.owner.canEditMessage(message) && (message.statusFlags & 2) == 0 && ((message.statusFlags & 1) > 0 || !message.getSubject().contains("[Ticket #")));
        // The label follows bit 1 alone: set shows Claim_Ticket, clear shows Create_Ticket,
        // including when message is null.
        if (message != null && (message.statusFlags & 1) > 0) {
            this.claimTicketButton.setLocalizedText("Resources/Messenger/LocaleInfo", "Claim_Ticket");
        } else {
            this.claimTicketButton.setLocalizedText("Resources/Messenger/LocaleInfo", "Create_Ticket");
        }

    }

    /**
     * PHASE2 only adds linked-module items and returns those that belong elsewhere. Any other
     * phase builds the popups, the Message menu and the Tools, View and Go entries, and returns
     * them as ModuleActionComponentData with a parent type and a position. The first pass must
     * come first, because PHASE2 writes into messageMenu and messagePopup.
     */
    public List setupMainMenuItems(LoadingPhase phase) {
        if (phase == LoadingPhase.PHASE2) {
            return this.createModuleLinkItems();
        } else {
            // Creates the popups and, through createActions, the shared actions that the Message
            // menu below reuses.
            this.createPopupActions();
            ArrayList menuItems = new ArrayList();
            this.messageMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Message", "MessageMenuAction", true);
            menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, this.messageMenu));
            // Registers this object as the menu's update listener. updateUIMainMenu compares its
            // menu argument with these fields to decide what to refresh.
            this.messageMenu.setUpdateListener(this);
            this.downloadMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Download_Messages_for_Offline", "HeadersAction", false);
            this.downloadIMAPFolderItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "DownloadIMAPMessagesInFolder", "GetMessageBodyPeriodActionAllIMAPInFolder", this.owner));
            this.downloadIMAPAllItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "DownloadIMAPMessagesInAllFolders", "GetMessageBodyPeriodActionAllIMAPAllFolders", this.owner));
            // The Tools entries here carry explicit positions 0 to 3, while the rest of the list
            // uses -1.
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, 0, this.downloadMenu));
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, 1, this.downloadIMAPFolderItem));
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, 2, this.downloadIMAPAllItem));
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, 3, new MenuSeparator()));
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, -1, new MenuSeparator()));
            ActionMenuItem accountSettingsItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "AccountSettings", "SetupProfilesAction", this.owner), true);
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, -1, accountSettingsItem));
            menuItems.add(new ModuleActionComponentData(ParentType.TOOLS, -1, new ActionMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Export", "ExportAction", this.owner), true)));
            ActionMenuItem periodItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "for_the_Past_1_Month", "GetMessageBodyPeriodAction1", this.owner));
            // The period items differ only in the numeric suffix of their command, 1 to 5, which
            // the owner receives.
            this.downloadMenu.add(periodItem);
            periodItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "for_the_Past_3_Months", "GetMessageBodyPeriodAction2", this.owner));
            this.downloadMenu.add(periodItem);
            periodItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "for_the_Past_6_Months", "GetMessageBodyPeriodAction3", this.owner));
            this.downloadMenu.add(periodItem);
            periodItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "for_the_Past_1_Year", "GetMessageBodyPeriodAction4", this.owner));
            this.downloadMenu.add(periodItem);
            this.downloadMenu.add(new MenuSeparator());
            periodItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Next_500_Messages", "GetMessageBodyPeriodAction5", this.owner));
            this.downloadMenu.add(periodItem);
            this.headersMenu = new MenuAction("Resources/LocaleInfo", "Headers", "HeadersAction", false);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.headersMenu));
            this.headersMenu.setUpdateListener(this);
            this.sortByMenu = new MenuAction("Resources/LocaleInfo", "Sort_by", "SortByMenuAction", false);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.sortByMenu));
            this.sortByMenu.setUpdateListener(this);
            this.viewStyleMenu = new MenuAction("Resources/Messenger/LocaleInfo", "MessageListViewStyle", "ViewTypeAction", false);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.viewStyleMenu));
            this.viewStyleMenu.setUpdateListener(this);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
            // This item reports to syncWindowAction rather than to the owner.
            ActionMenuItem syncWindowItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Show_Send_and_Receive_Results_Window", "ShowSyncMessageWindowAction ", this.syncWindowAction));
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, syncWindowItem));
            this.detailPaneItem = new CheckMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Show_Detail_Pane", "Show_Detail_Pane", "ShowDetailPaneAction", this.owner, true, false, false));
            // Starts checked; updateUIMainMenu resyncs it from the tree whenever the View menu
            // updates.
            this.detailPaneItem.setSelected(true);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.detailPaneItem));
            this.detailPaneMenu = new MenuAction("Resources/MainPackage/LocaleInfo", "Detail_Pane_Location", null, false);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.detailPaneMenu));
            // The group keeps Right and Bottom mutually exclusive inside the Detail Pane Location
            // submenu.
            ButtonGroup group = new ButtonGroup();
            this.rightPaneItem = new CheckMenuItem(ActionFactory.createSimpleAction("Resources/MainPackage/LocaleInfo", "Right", "DetailPaneLocationAction", this.owner));
            this.detailPaneMenu.add(this.rightPaneItem);
            group.add(this.rightPaneItem);
            this.bottomPaneItem = new CheckMenuItem(ActionFactory.createSimpleAction("Resources/MainPackage/LocaleInfo", "Bottom", "DetailPaneLocationAction", this.owner));
            this.detailPaneMenu.add(this.bottomPaneItem);
            group.add(this.bottomPaneItem);
            this.searchBarItem = new CheckMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "Search_Bar", "Search_Bar", "FindToggleButtonAction", this.owner, true, false, false));
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.searchBarItem));
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
            this.messageBodyMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Message_Body_As", null, false);
            // The radio and check items below are not grouped. updateUIMainMenu sets each of them
            // from the owner's buttons every time this menu updates.
            this.messageBodyMenu.setUpdateListener(this);
            menuItems.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.messageBodyMenu));
            this.showHtmlItem = new RadioMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "ShowHTML", "ShowAutoAction", this.owner));
            this.showPlainItem = new RadioMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "ShowPlain", "ShowPlainAction", this.owner));
            this.showAllHeadersItem = new CheckMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "ShowAllHeader", "ShowAllHeadersAction", this.owner));
            this.messageBodyMenu.add(this.showHtmlItem);
            this.messageBodyMenu.add(this.showPlainItem);
            this.messageBodyMenu.add(this.showAllHeadersItem);
            menuItems.add(new ModuleActionComponentData(ParentType.GO, -1, new MenuSeparator()));
            ActionMenuItem navigationItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Previous_Message", "Previous_Message", "PreviousAction", this.owner));
            // Key codes 91 and 93 are KeyEvent.VK_OPEN_BRACKET and VK_CLOSE_BRACKET, with no
            // modifiers, for previous and next message.
            navigationItem.setAccelerator(KeyStroke.getKeyStroke(91, 0));
            menuItems.add(new ModuleActionComponentData(ParentType.GO, -1, navigationItem));
            navigationItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Next_Message", "Next_Message", "NextAction", this.owner));
            navigationItem.setAccelerator(KeyStroke.getKeyStroke(93, 0));
            menuItems.add(new ModuleActionComponentData(ParentType.GO, -1, navigationItem));
            ActionMenuItem messageItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_and_Receive_All", "Send_and_Receive_All", "SyncMessagesAction", this.owner));
            this.messageMenu.add(messageItem);
            this.messageMenu.add(new MenuSeparator());
            // createActions has already run through createPopupActions, so this call does nothing
            // new. It keeps the fields used below non-null even if the order above changes.
            this.createActions();
            messageItem = new ActionMenuItem(this.newAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.openAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.deleteAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.saveAsAction);
            this.messageMenu.add(messageItem);
            this.messageMenu.add(new MenuSeparator());
            messageItem = new ActionMenuItem(this.replyAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.replyAllAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.replyTemplateAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.forwardAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.forwardAttachmentAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.resendAction, true);
            this.messageMenu.add(messageItem);
            this.messageMenu.add(new MenuSeparator());
            messageItem = new ActionMenuItem(this.markReadAction);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.markUnreadAction);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.markJunkAction);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.markNotJunkAction);
            this.messageMenu.add(messageItem);
            this.messageMenu.add(new MenuSeparator());
            messageItem = new ActionMenuItem(this.moveAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.copyAction);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.followUpAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.categoryAction, true);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.historyAction);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.contactAction);
            this.messageMenu.add(messageItem);
            messageItem = new ActionMenuItem(this.createFilterAction);
            this.messageMenu.add(messageItem);
            return menuItems;
        }
    }

    /**
     * Refreshes the menus just before they are shown. VIEW mirrors owner and tree state into check
     * items: orientation 1 selects Right and 0 selects Bottom. TOOLS gates the download items on
     * session state. DEFAULT identifies the submenu by identity. advancedSearchToggle must exist,
     * so setupToolbarItems must run before the View menu updates.
     */
    public void updateUIMainMenu(JMenu menu, ParentType type) {
        if (type == ParentType.VIEW) {
            // Column headers can be chosen only in view mode 2.
            this.headersMenu.setEnabled(this.owner.getViewMode() == 2);
            this.searchBarItem.setSelected(this.advancedSearchToggle.isSelected());
            this.detailPaneItem.setSelected(this.owner.getTree().isDetailShown());
            this.rightPaneItem.setSelected(this.owner.getTree().getOrientation() == 1);
            this.bottomPaneItem.setSelected(this.owner.getTree().getOrientation() == 0);
        } else if (type == ParentType.TOOLS) {
            // Downloading for offline use needs local caching turned on and an online session.
            this.downloadMenu.setEnabled(this.session.isLocalCachingEnabled() && !this.session.isWorkingOffline());
            // The IMAP download items are hidden rather than disabled unless the selected folder
            // is IMAP and the session is online.
            this.downloadIMAPFolderItem.setVisible(this.owner.getSelectedFolder() != null && this.owner.getSelectedFolder().getData().isIMAPFolder() && !this.session.isWorkingOffline());
            this.downloadIMAPAllItem.setVisible(this.owner.getSelectedFolder() != null && this.owner.getSelectedFolder().getData().isIMAPFolder() && !this.session.isWorkingOffline());
        } else {
            MessageData firstSelected;
            if (type == ParentType.DEFAULT) {
                if (menu == this.headersMenu) {
                    // Outside view mode 2 the Headers submenu keeps whatever items it already has.
                    if (this.owner.getViewMode() == 2) {
                        this.owner.columnHeader.updateHeadersMenu(this.headersMenu);
                    }
                } else if (menu == this.sortByMenu) {
                    this.owner.columnHeader.updateSortMenu(this.sortByMenu);
                } else if (menu == this.messageBodyMenu) {
                    this.showHtmlItem.setSelected(this.owner.plainTextButton.isSelected());
                    this.showPlainItem.setSelected(this.owner.showPlainButton.isSelected());
                    this.showAllHeadersItem.setSelected(this.owner.headersButton.isSelected());
                } else if (menu == this.viewStyleMenu) {
                    // the style items are created the first time the menu opens
                    if (this.viewStyleMenu.getMenuComponentCount() == 0) {
                        // The items are not in a ButtonGroup; the three setSelected calls below
                        // keep exactly one selected for defaultFolderCode values 0, 1 or 2.
                        RadioMenuItem styleItem = new RadioMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "AutomaticView", "ViewTypeAction0", this.owner));
                        this.viewStyleMenu.add(styleItem);
                        styleItem = new RadioMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "MultilineView", "ViewTypeAction1", this.owner));
                        this.viewStyleMenu.add(styleItem);
                        styleItem = new RadioMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "OnelineView", "ViewTypeAction2", this.owner));
                        this.viewStyleMenu.add(styleItem);
                    }

                    ((RadioMenuItem) this.viewStyleMenu.getMenuComponent(0)).setSelected(this.owner.defaultFolderCode == 0);
                    ((RadioMenuItem) this.viewStyleMenu.getMenuComponent(1)).setSelected(this.owner.defaultFolderCode == 1);
                    ((RadioMenuItem) this.viewStyleMenu.getMenuComponent(2)).setSelected(this.owner.defaultFolderCode == 2);
                } else {
                    // Any other DEFAULT menu, such as the Message menu, refreshes the shared
                    // actions from the first selected message. An empty selection gives null and
                    // 0, which disables the message-dependent actions.
                    MessageData[] selected = this.owner.getSelectedMessages();
                    firstSelected = null;
                    if (selected.length > 0) {
                        firstSelected = selected[0];
                    }

                    this.updateEnabledState(firstSelected, selected.length);
                    // Reads the selection again for the linked modules, which then update their
                    // items in the Message menu.
                    MessageData[] linkSelection = this.owner.getSelectedMessages();
                    ModuleActionComponentLinkInterface[] links = this.moduleContext.getModuleUILinks(ModuleType.INBOX);

                    for (ModuleActionComponentLinkInterface link : links) {
                        link.updateModuleUILinkItems(ItemType.MENU, this.messageMenu, this.session.getUserIDCode(), linkSelection);
                    }
                }
            }

        }
    }

    /**
     * Adds linked-module items to the Message menu and to the message popup, and returns the menu
     * items whose parent is not DEFAULT so they can be placed elsewhere. With no linked modules it
     * returns an empty list and adds no separators. Every item that is an AbstractButton gets the
     * same listener. Popup items are appended after all modules have been asked, in the order they
     * were collected.
     */
    private List createModuleLinkItems() {
        ArrayList linkItems = new ArrayList();
        ModuleActionComponentLinkInterface[] links = this.moduleContext.getModuleUILinks(ModuleType.INBOX);
        if (links.length == 0) {
            return linkItems;
        }
        this.messageMenu.add(new MenuSeparator());
        this.messagePopup.add(new MenuSeparator());

        // contact link commands are handled by the folder panel, all others by the linked modules
        ActionListener listener = event -> {
            // The three contact-link commands open a link for the first selected message and do
            // nothing when the selection is empty. Every other command is passed to each linked
            // module, so every module sees every command.
            MessageData[] selected = this.owner.getSelectedMessages();
            if (!event.getActionCommand().equals("NewContactLinkTaskAction") && !event.getActionCommand().equals("NewContactLinkAppointmentAction") && !event.getActionCommand().equals("NewContactLinkNoteAction")) {
                for (ModuleActionComponentLinkInterface link : links) {
                    link.moduleUILinkActionPerformed(event, this.session.getUserIDCode(), selected, null);
                }
                return;
            }
            if (selected.length > 0) {
                this.owner.openContactLink(selected[0], event.getActionCommand(), false, false);
            }
        };

        for (ModuleActionComponentLinkInterface link : links) {
            ModuleActionComponentData[] menuData = link.getModuleUILinkItems(ItemType.MENU, this.messageMenu);
            if (menuData != null) {
                for (ModuleActionComponentData datum : menuData) {
                    // Only buttons can carry the listener; other components are still placed but
                    // report nothing through it.
                    if (datum.getComponent() instanceof AbstractButton) {
                        ((AbstractButton) datum.getComponent()).addActionListener(listener);
                    }

                    // DEFAULT items go straight into the Message menu; all others go into the
                    // returned list.
                    if (datum.getParentID() == ParentType.DEFAULT) {
                        this.messageMenu.add((Component) datum.getComponent());
                    } else {
                        linkItems.add(datum);
                    }
                }
            }

            ModuleActionComponentData[] popupData = link.getModuleUILinkItems(ItemType.POPUPMENU, this.messagePopup);
            if (popupData != null) {
                for (ModuleActionComponentData datum : popupData) {
                    if (datum.getComponent() instanceof AbstractButton) {
                        ((AbstractButton) datum.getComponent()).addActionListener(listener);
                    }

                    // Popup items are only collected here and are added to messagePopup after the
                    // loop.
                    this.popupExtras.add(datum.getComponent());
                }
            }
        }

        Iterator iterator = this.popupExtras.iterator();

        while (iterator.hasNext()) {
            this.messagePopup.add((JComponent) iterator.next());
        }

        return linkItems;
    }

    /**
     * Creates all shared actions in one block, guarded by openAction, so after the first call
     * every action is non-null and later calls return at once. Menu, popup, toolbar and
     * context-menu items all wrap these same objects, so one setEnabled updates each of them.
     */
    private void createActions() {
        if (this.openAction == null) {
            this.newAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "NewMessage", "NewMessage...", "NewAction", this.owner, true, false, false);
            this.openAction = ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Open", "Open...", "EditAction", this.owner);
            this.deleteAction = ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "Delete...", "DeleteAction", this.owner);
            this.saveAsAction = ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Save_as...", "Save_as...", "SaveAsAction", this.owner, false, false, false);
            this.replyAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Reply", "Reply...", "ReplyAction", this.owner, true, false, false);
            this.replyAllAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Reply_All", "Reply_All...", "ReplyAllAction", this.owner, true, false, false);
            this.replyTemplateAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Reply_with_Template", "Reply_with_Template", "ReplyTemplateAction", this.owner);
            this.resendAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Resend", "Resend", "ResendAction", this.owner);
            this.forwardAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Forward", "Forward...", "ForwardAction", this.owner, true, false, false);
            this.forwardAttachmentAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Forward_as_Attachment", "ForwardAsAttachmentAction", this.owner);
            this.markReadAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Mark_as_Read", "Mark_as_Read", "MarkReadAction", this.owner, true, false, false);
            this.markUnreadAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Mark_as_Unread", "Mark_as_Unread", "MarkUnreadAction", this.owner, true, false, false);
            this.markJunkAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Mark_as_Junk", "Mark_as_Junk", "MarkJunkAction", this.owner, true, false, false);
            this.markNotJunkAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Mark_as_Not_Junk", "MarkNotJunkAction", this.owner);
            this.historyAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction", this.owner);
            this.contactAction = ActionFactory.createAction("Resources/LocaleInfo", "Link_to_Contacts...", "ContactAction", this.owner);
            this.moveAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_to_Folder", "Move_Message...", "MoveAction", this.owner, true, false, false);
            this.copyAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Copy_Message...", "Copy_Message...", "CopyAction", this.owner, true, false, false);
            this.followUpAction = ActionFactory.createAction("Resources/LocaleInfo", "Follow_Up", "Follow_Up...", "FollowUpAction", this.owner, true, false, false);
            this.categoryAction = ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Categories", "Categories...", "CategoryAction", this.owner, true, false, false);
            // Unlike the others, this action reports to this object instead of the owner.
            this.quickActionsAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Quick_Actions", "Quick_Actions", "QuickActionsAction", this, false, false, false);
            this.printAction = ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction", this.owner);
            this.createFilterAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Create_Filter_from_Message...", "Create_Filter_from_Message...", "CreateFilterFromEmailAction", this.owner);
            this.claimTicketAction = ActionFactory.createSimpleAction("Resources/Messenger/LocaleInfo", "Claim_Ticket", "Claim_Ticket", "ClaimTicketAction", this.owner);
        }

    }

    /**
     * Appends reply, forward, follow-up, category, contact, print and view-source items to a
     * caller's menu. Apart from view-source, which is a new action on each call, the items wrap
     * the shared actions, so updateEnabledState governs them as well.
     */
    void populateContextMenu(JPopupMenu menu) {
        this.createActions();
        menu.add(new MenuSeparator());
        menu.add(new ActionMenuItem(this.replyAction, true));
        menu.add(new ActionMenuItem(this.replyAllAction, true));
        menu.add(new ActionMenuItem(this.replyTemplateAction, true));
        menu.add(new ActionMenuItem(this.forwardAction, true));
        menu.add(new ActionMenuItem(this.forwardAttachmentAction, true));
        menu.add(new ActionMenuItem(this.resendAction, true));
        menu.add(new MenuSeparator());
        menu.add(new ActionMenuItem(this.followUpAction, true));
        menu.add(new ActionMenuItem(this.categoryAction, true));
        menu.add(new ActionMenuItem(this.contactAction, false));
        menu.add(new ActionMenuItem(this.printAction, true));
        menu.add(new MenuSeparator());
        menu.add(new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Source", "ViewDetailsAction", this.owner), true));
    }

    /**
     * Builds the message, folder and detail-pane popups from scratch. The folder items are kept in
     * fields, while the message popup reuses the shared actions. Calling it again replaces all
     * three popups, along with any linked-module items added to the old message popup.
     */
    private void createPopupActions() {
        this.messagePopup = new ContextPopupMenu();
        this.folderPopup = new ContextPopupMenu();
        this.detailPanePopup = new ContextPopupMenu();
        this.editCategoryListItem = new ActionMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "Edit_Category_List", "Edit_Category_List", "EditMenuAction", this.owner), true);
        // The detail-pane popup holds only the Edit Category List item.
        this.detailPanePopup.add(this.editCategoryListItem);
        this.createActions();
        ActionMenuItem popupItem = new ActionMenuItem(this.openAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.deleteAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.saveAsAction);
        this.messagePopup.add(popupItem);
        this.messagePopup.add(new MenuSeparator());
        popupItem = new ActionMenuItem(this.replyAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.replyAllAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.replyTemplateAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.forwardAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.forwardAttachmentAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.resendAction, true);
        this.messagePopup.add(popupItem);
        this.messagePopup.add(new MenuSeparator());
        popupItem = new ActionMenuItem(this.markReadAction);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.markUnreadAction);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.markJunkAction);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.markNotJunkAction);
        this.messagePopup.add(popupItem);
        this.messagePopup.add(new MenuSeparator());
        popupItem = new ActionMenuItem(this.historyAction);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.moveAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.copyAction);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.followUpAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.categoryAction, true);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.contactAction, false);
        this.messagePopup.add(popupItem);
        popupItem = new ActionMenuItem(this.printAction, true);
        this.messagePopup.add(popupItem);
        this.newFolderItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Inbox_Folder...", "NewFolderAction", this.owner));
        this.newSearchFolderItem = new ActionMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "New_Search_Folder", "NewSearchFolderAction", this.owner), true);
        this.editFolderItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Edit_Inbox_Folder...", "EditFolderAction", this.owner));
        this.deleteFolderItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Delete_Inbox_Folder...", "DeleteFolderAction", this.owner));
        this.emptyTrashItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Empty_Trash...", "DeleteAllAction", this.owner));
        this.hideFromMiniViewItem = new ActionMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "HideFromMiniView", "HideFromPanelAction", this.owner));
        this.editFolderListItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Edit_Folder_List", "EditGroupAction", this.owner), true);
        this.customizeViewsItem = new ActionMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "Customize_Views...", "EditSearchFoldersViewsAction", this.owner));
        this.refreshItem = new ActionMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Refresh", "RefreshAction", this.owner));
        this.folderPopup.add(this.newFolderItem);
        this.folderPopup.add(this.newSearchFolderItem);
        this.folderPopup.add(this.editFolderItem);
        this.folderPopup.add(this.deleteFolderItem);
        this.folderPopup.add(this.emptyTrashItem);
        this.folderPopup.add(this.hideFromMiniViewItem);
        this.folderPopup.add(new MenuSeparator());
        this.folderPopup.add(this.editFolderListItem);
        this.folderPopup.add(this.customizeViewsItem);
        this.folderPopup.add(new MenuSeparator());
        this.folderPopup.add(this.refreshItem);
    }

    /**
     * PHASE1 builds the main toolbar and returns its items in display order. PHASE2 only applies
     * the preference for the claim-ticket button and returns null, so it needs PHASE1 to have run.
     * Any other phase returns null.
     */
    public List setupToolbarItems(LoadingPhase phase) {
        ArrayList result;
        if (phase == LoadingPhase.PHASE2) {
            this.claimTicketButton.setVisible(this.userPreferences.showClaimTicketButton);
            result = null;
        } else if (phase != LoadingPhase.PHASE1) {
            result = null;
        } else {
            ArrayList toolbarItems = new ArrayList();
            // The toolbar buttons reuse the shared actions, so updateEnabledState and
            // updateToolbarState both affect them.
            this.createActions();
            this.newButton = new ToolbarButton();
            this.newButton.setAction(this.newAction);
            this.newButton.setIconKey("Messenger/New");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.newButton));
            this.replyButton = new ToolbarButton();
            this.replyButton.setAction(this.replyAction);
            this.replyButton.setIconKey("Messenger/Reply");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.replyButton));
            this.replyAllButton = new ToolbarButton();
            this.replyAllButton.setAction(this.replyAllAction);
            this.replyAllButton.setIconKey("Messenger/ReplyAll");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.replyAllButton));
            this.forwardButton = new ToolbarButton();
            this.forwardButton.setAction(this.forwardAction);
            this.forwardButton.setIconKey("Messenger/Forward");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.forwardButton));
            this.moveButton = new ToolbarButton();
            this.moveButton.setAction(this.moveAction);
            this.moveButton.setIconKey("Messenger/MoveToFolder");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.moveButton));
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
            this.sendReceiveMenu = new ContextPopupMenu();
            // The drop-down for Send/Receive gets a listener built with this object.
            this.sendReceiveMenu.addPopupMenuListener(new SyncMenuListener(this));
            ActionFactory syncAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_and_Receive_All", "Send_and_Receive_All", "SyncMessagesAction", this.owner);
            syncAction.setIconKey("Messenger/EmailSync");
            this.sendReceiveButton = new ToolbarToggleButton(syncAction);
            this.sendReceiveButton.putClientProperty("overrideActionText", "Send/Recv");
            // The toggle button opens this popup.
            this.sendReceiveButton.setPopupMenu(this.sendReceiveMenu);
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.sendReceiveButton));
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
            this.printButton = new ToolbarButton();
            this.printButton.putClientProperty("hideActionText", Boolean.TRUE);
            this.printButton.setAction(this.printAction);
            this.printButton.setIconKey("Messenger/Print");
            // Gives the print button the mnemonic looked up for PrintAction with the .MNEMONIC
            // suffix.
            this.printButton.setMnemonic(LocaleUtils.getMnemonic("PrintAction", ".MNEMONIC"));
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.printButton));
            this.deleteButton = new ToolbarButton();
            this.deleteButton.putClientProperty("hideActionText", Boolean.TRUE);
            this.deleteButton.setAction(this.deleteAction);
            this.deleteButton.setIconKey("Messenger/Delete");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.deleteButton));
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
            this.quickActionsMenu = new ContextPopupMenu();
            this.quickActionsMenu.addPopupMenuListener(new QuickActionsMenuListener(this));
            // The icon is set on the shared action, so any item wrapping quickActionsAction takes
            // the same icon key.
            this.quickActionsAction.setIconKey("Messenger/QuickAction");
            this.quickActionsButton = new ToolbarToggleButton(this.quickActionsAction, null, false);
            this.quickActionsButton.setPopupMenu(this.quickActionsMenu);
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.quickActionsButton));
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
            this.categoryButton = new CategoryButton(this.categoryAction, "CategoryTypeAction", this.owner, this.moduleContext, ViewType.INBOX);
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.categoryButton));
            this.followUpMenu = new ContextPopupMenu();
            ActionMenuItem followUpItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Follow_Up_Tomorrow", "Follow_Up_Tomorrow", "FollowUpAction0", this.owner));
            this.followUpMenu.add(followUpItem);
            followUpItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Follow_Up_in_Two_Days", "Follow_Up_in_Two_Days", "FollowUpAction1", this.owner));
            this.followUpMenu.add(followUpItem);
            followUpItem = new ActionMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Follow_Up_Next_Week", "Follow_Up_Next_Week", "FollowUpAction2", this.owner));
            this.followUpMenu.add(followUpItem);
            this.followUpMenu.add(new MenuSeparator());
            followUpItem = new ActionMenuItem(ActionFactory.createSimpleAction("Resources/Messenger/LocaleInfo", "Custom_Follow_Up_Date", "Custom_Follow_Up_Date", "FollowUpAction", this.owner));
            this.followUpMenu.add(followUpItem);
            // As with quick actions, the icon is set on the shared follow-up action.
            this.followUpAction.setIconKey("Messenger/FollowUp");
            this.followUpButton = new ToolbarToggleButton(this.followUpAction);
            this.followUpButton.setPopupMenu(this.followUpMenu);
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.followUpButton));
            // Its text is replaced by updateToolbarState with Claim_Ticket or Create_Ticket
            // depending on the message flags.
            this.claimTicketButton = new ToolbarButton();
            this.claimTicketButton.setAction(this.claimTicketAction);
            this.claimTicketButton.setIconKey("Messenger/ClaimTicket");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.claimTicketButton));
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
            this.advancedSearchToggle = new ToolbarToggle();
            // The action has no command and no listener; the item listener below carries the
            // behaviour.
            this.advancedSearchToggle.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Advanced_Search", null, null));
            this.advancedSearchToggle.setIconKey("Messenger/Find");
            // Forwards every selection change to the owner. updateUIMainMenu mirrors the same
            // state into the Search Bar menu item.
            this.advancedSearchToggle.addItemListener((event) -> {
                this.owner.setAdvancedSearch(this.advancedSearchToggle.isSelected());
            });
            this.advancedSearchToggle.setLocalizedText("Resources/MainPackage/LocaleInfo", "Advanced_Search");
            toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, this.advancedSearchToggle));

            result = toolbarItems;

        }

        return result;
    }

    /**
     * Fills panel with the search field and its scope menu, a hidden full-text warning, previous
     * and next buttons, and the quick-filter strip. The search menu items report to this object;
     * actionPerformed passes their SearchAction commands to the owner and then updates the prompt
     * text. run() later rebuilds the strip into this same panel, found as searchPanel's parent.
     */
    void setupSearchPanel(JPanel panel) {
        this.searchPanel = new SearchPanel();
        this.searchPanel.setLayout(new BorderLayout(5, 5));
        panel.add(this.searchPanel);
        panel.add(Box.createHorizontalStrut(10));
        this.searchMenu = new ContextPopupMenu();
        RadioMenuItem searchItem = new RadioMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "SearchThisFolder", "SearchAction0", this));
        this.searchMenu.add(searchItem);
        searchItem = new RadioMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "SearchAllFolders", "SearchAction1", this));
        this.searchMenu.add(searchItem);
        this.searchMenu.add(new MenuSeparator());
        searchItem = new RadioMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "SearchAllFields", "SearchAction2", this));
        this.searchMenu.add(searchItem);
        searchItem = new RadioMenuItem(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "SearchFromToOnly", "SearchAction3", this));
        this.searchMenu.add(searchItem);
        this.searchMenu.addPopupMenuListener(new ViewOptionsMenuListener(this));
        this.searchField = SearchField.create(this.owner, this.searchMenu);
        this.searchPanel.add(this.searchField, "Center");
        // Starts hidden, holding only the full-text warning label.
        this.fullTextPanel = new ButtonStripWrapper(true, 0);
        this.fullTextPanel.setLayout(new BorderLayout());
        this.fullTextPanel.setVisible(false);
        this.fullTextWarning = new WarningLabel();
        this.fullTextWarning.setLocalizedText("Resources/Messenger/LocaleInfo", "FullTextSearchIncompleteWarning");
        this.fullTextWarning.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Warn16.gif")));
        this.fullTextPanel.add(this.fullTextWarning, "Center");
        // "Before" is BorderLayout.BEFORE_LINE_BEGINS, so the warning sits at the start of the
        // line in either reading direction.
        this.searchPanel.add(this.fullTextPanel, "Before");
        panel.add(Box.createHorizontalStrut(10));
        // applyOrientation swaps the icons of these two actions for right-to-left layouts.
        this.previousAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Previous_Message", "Previous_Message", "PreviousAction", this.owner);
        this.previousAction.setIconKey("Previous");
        JButton navigationButton = SwingPluggableExtensions.createToolbarButton((Action) null);
        navigationButton.putClientProperty("hideActionText", Boolean.TRUE);
        navigationButton.setAction(this.previousAction);
        panel.add(navigationButton);
        this.nextAction = ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Next_Message", "Next_Message", "NextAction", this.owner);
        this.nextAction.setIconKey("Next");
        navigationButton = SwingPluggableExtensions.createToolbarButton((Action) null);
        navigationButton.putClientProperty("hideActionText", Boolean.TRUE);
        navigationButton.setAction(this.nextAction);
        panel.add(navigationButton);
        this.buttonStripPanel = new ButtonStripPanel();
        this.buttonStripPanel.setLayout(new GridBagLayout());
        // Inserted at index 2. If panel started empty, that places the strip between the two
        // struts, after the search panel.
        panel.add(this.buttonStripPanel, 2);
        this.setupButtonStrip(panel);
    }

    /**
     * Creates the five quick-filter buttons through the pluggable button-strip handler. If the
     * handler supplies its own strip component, it is nested in buttonStripPanel and the buttons
     * go into it; otherwise they go straight into buttonStripPanel. It ends by selecting the
     * button that matches owner.quickFilter, so it assumes the owner has a code set.
     */
    private void setupButtonStrip(Container container) {
        boolean leftToRight = container.getComponentOrientation().isLeftToRight();
        ButtonStripHandlerInterface handler = SwingPluggableExtensions.getButtonStripHandler();
        JComponent strip = handler.getStripComponent();
        if (strip == null) {
            strip = this.buttonStripPanel;
        } else {
            this.buttonStripPanel.add(strip);
        }

        this.excludeJunkButton = handler.createButton("Resources/Messenger/LocaleInfo", "ShowAllExcludeJunk", null, leftToRight, !leftToRight, this, true, true);
        this.showAllButton = handler.createButton("Resources/Messenger/LocaleInfo", "ShowAll", null, false, false, this, true, true);
        this.showUnreadButton = handler.createButton("Resources/Messenger/LocaleInfo", "ShowUnread", null, false, false, this, true, true);
        this.showFlaggedButton = handler.createButton("Resources/Messenger/LocaleInfo", "ShowFlagged", null, false, false, this, true, true);
        this.otherFilterButton = handler.createButton("Resources/MainPackage/LocaleInfo", "Other", new FilterIconProvider(), !leftToRight, leftToRight, this, true, true);
        // The reversed order is used only for a right-to-left container with a handler-supplied
        // strip; buttonStripPanel itself always gets the left-to-right order.
        if (leftToRight || strip == this.buttonStripPanel) {
            strip.add(this.excludeJunkButton);
            strip.add(this.showAllButton);
            strip.add(this.showUnreadButton);
            strip.add(this.showFlaggedButton);
            strip.add(this.otherFilterButton);
        } else {
            strip.add(this.otherFilterButton);
            strip.add(this.showFlaggedButton);
            strip.add(this.showUnreadButton);
            strip.add(this.showAllButton);
            strip.add(this.excludeJunkButton);
        }

        this.updateFilterSelection();
    }

    /**
     * Dispatches by source first and then by command. The strip buttons set quickFilter codes: 0
     * excludes junk, 1 shows all, 2 unread and 4 flagged. The filter menu sets 3, 5 or 6 plus a
     * view index, and SearchAction commands go to the owner. The Other button only opens the
     * filter menu; the code is set when an item in it is chosen. Every path ends by resyncing the
     * strip.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == this.excludeJunkButton) {
            this.owner.quickFilter = 0;
            this.owner.setView((MessageFilter) null, false);
        } else if (event.getSource() == this.showAllButton) {
            this.owner.quickFilter = 1;
            this.owner.setView((MessageFilter) null, false);
        } else if (event.getSource() == this.showUnreadButton) {
            this.owner.quickFilter = 2;
            this.owner.setView((MessageFilter) null, false);
        } else if (event.getSource() == this.showFlaggedButton) {
            this.owner.quickFilter = 4;
            this.owner.setView((MessageFilter) null, false);
        } else if (event.getSource() == this.otherFilterButton) {
            this.showFilterMenu();
        } else if (event.getActionCommand().startsWith("SearchAction")) {
            // The owner handles the scope change first, so updateSearchLabel reads the new flags.
            this.owner.actionPerformed(event);
            this.updateSearchLabel();
        } else if (event.getActionCommand().startsWith("ShowAction")) {
            // The command is split twice. For example, "ShowActionView2" leaves "View2", then "2",
            // so quickFilter becomes 8 and the view is owner.filters[2].
            String command = event.getActionCommand().substring("ShowAction".length());
            if (command.startsWith("View")) {
                String viewIndex = command.substring("View".length());
                // custom views follow the six built-in filters
                this.owner.quickFilter = 6 + NumberUtils.parseInt(viewIndex, 0);
                this.owner.setView(this.owner.filters[this.owner.quickFilter - 6], false);
            } else if (command.startsWith("Customize")) {
                // Customize passes true to setView with no filter and leaves quickFilter
                // unchanged.
                this.owner.setView((MessageFilter) null, true);
            } else {
                // showFilterMenu builds only ShowAction0 and ShowAction1 here, so 0 maps to 3 and
                // 1 falls through to 5.
                if ("0".equals(command)) {
                    this.owner.quickFilter = 3;
                } else {
                    this.owner.quickFilter = 5;
                }

                this.owner.setView((MessageFilter) null, false);
            }
        }

        this.updateFilterSelection();
    }

    /**
     * Chooses the search prompt from the owner's scope flags. searchInSubfolders is tested before
     * expandAll, so when both are true the SearchFromToOnly text is shown. When neither is set,
     * the Quick_Search text is shown.
     */
    void updateSearchLabel() {
        if (!this.owner.expandAll && !this.owner.searchInSubfolders) {
            this.searchField.setPromptText(LocaleUtils.getLocalizedText("Resources/MainPackage/LocaleInfo", "Quick_Search"));
        } else if (this.owner.searchInSubfolders) {
            this.searchField.setPromptText(LocaleUtils.getLocalizedText("Resources/Messenger/LocaleInfo", "SearchFromToOnly"));
        } else if (this.owner.expandAll) {
            this.searchField.setPromptText(LocaleUtils.getLocalizedText("Resources/LocaleInfo", "SearchAllFolders"));
        }

    }

    /**
     * Maps quickFilter back to a strip button. Codes 0, 1, 2 and 4 have their own buttons; 3, 5
     * and any code of 6 or more select Other. For example, quickFilter 8 selects
     * otherFilterButton.
     */
    void updateFilterSelection() {
        if (this.owner.quickFilter == 0) {
            this.excludeJunkButton.setSelected(true);
        } else if (this.owner.quickFilter == 1) {
            this.showAllButton.setSelected(true);
        } else if (this.owner.quickFilter == 2) {
            this.showUnreadButton.setSelected(true);
        } else if (this.owner.quickFilter == 4) {
            this.showFlaggedButton.setSelected(true);
        } else {
            this.otherFilterButton.setSelected(true);
        }

    }

    /**
     * Builds a new filter menu each time it opens, so changes to owner.filters show up at once.
     * Each item reports to actionPerformed and is pre-selected when its code matches quickFilter.
     * The menu opens directly below the Other button, at (0, button height).
     */
    void showFilterMenu() {
        MessageFilter[] filters = this.owner.filters;
        // A null filter array is treated as empty, leaving the ShowRead, Junk and Customize items.
        if (filters == null) {
            filters = new MessageFilter[0];
        }

        ContextPopupMenu filterMenu = new ContextPopupMenu();
        RadioMenuItem filterItem = new RadioMenuItem(ActionFactory.createSimpleAction("Resources/Messenger/LocaleInfo", "ShowRead", "ShowAction0", this));
        filterItem.setSelected(this.owner.quickFilter == 3);
        filterMenu.add(filterItem);
        filterItem = new RadioMenuItem(ActionFactory.createSimpleAction("Resources/Messenger/LocaleInfo", "Junk", "ShowAction1", this));
        filterItem.setSelected(this.owner.quickFilter == 5);
        filterMenu.add(filterItem);
        filterMenu.add(new MenuSeparator());

        boolean anyVisible = false;
        for (int index = 0; index < filters.length; ++index) {
            // Hidden filters are skipped, but indices keep their positions in owner.filters. For
            // example, with A hidden and B visible, B gets "ShowActionView1" and is selected when
            // quickFilter is 7.
            if (!filters[index].isHidden()) {
                filterItem = new RadioMenuItem();
                filterItem.setActionCommand("ShowActionView" + index);
                filterItem.addActionListener(this);
                filterItem.setText(filters[index].toString());
                filterItem.setSelected(this.owner.quickFilter == index + 6);
                filterMenu.add(filterItem);
                anyVisible = true;
            }
        }

        // The second separator is added only when at least one custom view is listed.
        if (anyVisible) {
            filterMenu.add(new MenuSeparator());
        }

        filterItem = new RadioMenuItem(ActionFactory.createSimpleAction("Resources/LocaleInfo", "Customize_Views...", "ShowActionCustomize", this));
        filterMenu.add(filterItem);
        PopupMenuUtils.show(filterMenu, this.otherFilterButton, new Point(0, this.otherFilterButton.getHeight()));
    }

    /**
     * Delegates to setupSearchPanel. Each call adds a new set of components to panel and replaces
     * the search-related fields held here.
     */
    public void setupQuickLinks(JPanel panel, int index) {
        // the main window's quick-link bar holds the module's search field and navigation
        this.setupSearchPanel(panel);
    }
}
