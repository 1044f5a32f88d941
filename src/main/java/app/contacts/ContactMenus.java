/*
 * Builds the contact list's right-click menus and a list of items for a main menu. It switches
 * entries on or off to match the current selection and whether the global pool is working offline.
 * initMenus creates the main, sidebar and group popups and every field-held item, and must run
 * before the update methods, createMenuItems or clearExtraItems, since they dereference the fields
 * it fills. createMenuItems builds a separate set of items for a menu bar and, through
 * addModuleLinks, appends components supplied by messenger modules to both that list and the main
 * popup. The update methods find entries either through the fields or by fixed positions in the
 * menus built here. The selected contacts are converted to UserInfoData and passed to every
 * messenger module link so modules can refresh and handle their own components.
 */
package app.contacts;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.MenuAction;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.RadioMenuItem;
import com.uvc.module.ModuleActionComponentLinkInterface;

import app.contacts2.ChatContactList;

import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;

class ContactMenus
{
    /**
     * Supplies the current selection, userPrefs.sortMode, findTransfer lookups and the window
     * handler, and is the action target for most contact, history, sort, display-name and sidebar
     * items.
     */
    final AccessService app;

    /**
     * Answers isWorkingOffline through getGlobalPool, which gates most items here, and supplies
     * the user ID code, module activity checks and the messenger module UI links.
     */
    private final com.uvc.AppContext session;

    private final Frame parentFrame;

    /**
     * Shared ContactMenu built with no nodes; it is the action target and menu listener for the
     * send, chat, file, e-mail and call entries of the main popup and the menu-bar list, unlike
     * buildContactMenuItems, which creates a ContactMenu per node.
     */
    private final ContactMenu menuHandler;

    /**
     * Each button group keeps at most one of its two radio choices selected: sortByGroup serves
     * the sidebar sort submenu, sortByGroupSecond the group popup's, displayNameGroup the main
     * popup's display-name submenu, and the two Alt groups the menu-bar list from createMenuItems.
     */
    private ButtonGroup sortByGroup,
                        sortByGroupAlt,
                        sortByGroupSecond,
                        displayNameGroup,
                        displayNameGroupAlt;

    // Module supplied components that are appended to the main popup
    private final ArrayList extraItems;

    /**
     * The list last passed to addModuleLinks, kept so updateMainMenuState can hand the same list
     * to each module link; it stays null until addModuleLinks runs with at least one messenger
     * link present.
     */
    private Object menuItemsList;

    /**
     * Target of the new, rename, delete and move group actions in both popups and in the menu-bar
     * Contact_Group submenu.
     */
    private final GroupActionListener groupActionHandler;

    /**
     * Target of the privacy actions in the popup and menu-bar privacy submenus: access rights, be
     * visible, be invisible and send address book.
     */
    private final ContactActionListener visibilityActionHandler;

    /**
     * updateGroupPopupState and updateMainPopupState set these on each showing; newGroupMainItem,
     * removeContactItem and renameContactItem sit in the main popup, the others in the group
     * popup.
     */
    private ActionMenuItem renameGroupItem,

                           deleteGroupItem,

                           moveGroupDownItem,

                           moveGroupUpItem,

                           newGroupMainItem,

                           newGroupPopupItem,

                           removeContactItem,

                           renameContactItem;

    private ActionMenuItem refreshMainItem,

                           newContactMainItem;

    private ActionMenuItem openChatLineItem,

                           historyItem,

                           chatHistoryItem;

    private ActionMenuItem sendMessageItem,

                           sendMessagePopupItem;

    private ActionMenuItem newContactPopupItem;

    private ActionMenuItem sendFileItem;

    private ActionMenuItem editAccessRightsItem;

    private MenuAction privacySettingsMenu;

    private ActionMenuItem beVisibleItem,

                           beInvisibleItem,

                           sendAddressBookItem;

    private MenuAction writeEmailItem,

                        callContactItem;

    private ActionMenuItem changeHandleItem;

    private ActionMenuItem setupProfilesItem,

                           newContactSidebarItem,

                           refreshSidebarItem;

    ActionMenuItem newGroupSidebarItem;

    private MenuAction sortContactsSidebarMenu,

                        sortContactsGroupMenu;

    /**
     * Package-visible, like newGroupSidebarItem and the three popups, so other classes in the
     * package can reach them directly.
     */
    com.uvc.ui.CheckMenuItem showPicturesItem;

    /**
     * Created by initMenus and null before it runs, which refreshLookAndFeel and setOrientation
     * check for.
     */
    JPopupMenu mainPopup,

              sidebarPopup,

              groupPopup;

    /**
     * sortOnlineItem belongs to the group popup's sort submenu and displayNameItem to the main
     * popup's display-name submenu; their partner choices are sortGroupsItem and
     * displayNameUserHandleItem.
     */
    private RadioMenuItem sortOnlineItem,

                           displayNameItem;

    private RadioMenuItem sortByOnlineItem,

                           displayNameUserHandleItem;

    private RadioMenuItem sortGroupsItem,

                           sortByGroupsItem;

    private MenuAction displayNameMenu;

    /**
     * Creates the two action listeners and the shared ContactMenu but no menus; initMenus must be
     * called before anything that touches the popups or item fields.
     */
    ContactMenus(Frame parentFrame, AccessService app, com.uvc.AppContext session)
    {
        this.extraItems = new ArrayList();

        this.groupActionHandler = new GroupActionListener(this);

        this.visibilityActionHandler = new ContactActionListener(this);

        this.app = app;

        this.parentFrame = parentFrame;

        this.session = session;

        this.menuHandler = new ContactMenu(app, session, null);
    }

    ContactMenu getMenuHandler()
    {
        return this.menuHandler;
    }

    /**
     * Takes the module components and the leading separator that addModuleLinks appended to the
     * main popup back out of it, then empties the list, so a later addModuleLinks call starts from
     * nothing. Components that went into the menu-bar list are not touched. Requires initMenus to
     * have run, since mainPopup is dereferenced for each entry.
     */
    void clearExtraItems()
    {
        Iterator iterator = this.extraItems.iterator();

        while (iterator.hasNext())
        {
            JComponent ai = (JComponent)iterator.next();

            this.mainPopup.remove(ai);
        }

        this.extraItems.clear();
    }

    /**
     * Re-applies the current look and feel to each popup and to every submenu and item inside it;
     * a popup that is still null is skipped, so calling this before initMenus does nothing.
     */
    public void refreshLookAndFeel()
    {
        if (this.mainPopup != null)
        {
            SwingUtilities.updateComponentTreeUI(this.mainPopup);
        }

        if (this.sidebarPopup != null)
        {
            SwingUtilities.updateComponentTreeUI(this.sidebarPopup);
        }

        if (this.groupPopup != null)
        {
            SwingUtilities.updateComponentTreeUI(this.groupPopup);
        }
    }

    /**
     * Applies the given left-to-right or right-to-left layout to each existing popup and all its
     * children; popups not yet built are skipped.
     */
    public void setOrientation(ComponentOrientation orientation)
    {
        if (this.mainPopup != null)
        {
            this.mainPopup.applyComponentOrientation(orientation);
        }

        if (this.sidebarPopup != null)
        {
            this.sidebarPopup.applyComponentOrientation(orientation);
        }

        if (this.groupPopup != null)
        {
            this.groupPopup.applyComponentOrientation(orientation);
        }
    }

    /**
     * Prepares the group popup for the given node and returns it for showing; node must not be
     * null. sessionOK only gates move up and move down. An empty display name disables move,
     * rename and delete, and every item set here except Send_Message is off while working offline.
     * Example: online, sessionOK false, name "Friends" leaves move up and down off but rename and
     * delete on. The sort submenu in this popup is not touched.
     */
    JPopupMenu updateGroupPopupState(boolean sessionOK, ContactNode node)
    {
        this.sendMessagePopupItem.setEnabled(node.getAccount() instanceof ChatContactList && node.getListType() != 2);

        this.moveGroupUpItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && sessionOK && node.getDisplayName().length() > 0);

        this.moveGroupDownItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && sessionOK && node.getDisplayName().length() > 0);

        this.newContactPopupItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline());

        this.newGroupPopupItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline());

        this.renameGroupItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && node.getDisplayName().length() > 0);

        this.deleteGroupItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && node.getDisplayName().length() > 0);

        return this.groupPopup;
    }

    /**
     * Prepares the main popup for nodes selected entries, with node as the single entry to judge
     * or null, and returns it. Most single-contact actions require newContactSelection, which
     * means exactly one selectable node. After the fields are set, every messenger module link is
     * asked to update its own components in the popup for the current selection.
     */
    JPopupMenu updateMainPopupState(int nodes, ContactNode node)
    {
        boolean newContactSelection = nodes == 1 && node != null && node.isSelectable();

        this.openChatLineItem.setEnabled(newContactSelection && node.getListType() != 2);

        this.sendFileItem.setEnabled(newContactSelection && node.getAccount().supportsEncryption() && node.getListType() == 0);

        // Send_Message is off only for one selectable node whose account is not a ChatContactList
        // or whose list type is 2; with no selection, a non-selectable node or several nodes it
        // stays on. Example: nodes 3 gives true at once, and nodes 1 with a selectable node of
        // list type 2 gives false.
        this.sendMessageItem.setEnabled(nodes > 1 || !newContactSelection || newContactSelection && node.getAccount() instanceof ChatContactList && node.getListType() != 2);

        this.callContactItem.setEnabled(newContactSelection && node.hasPhoneEntries);

        this.newContactMainItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline());

        this.removeContactItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection);

        this.renameContactItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection);

        this.historyItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection);

        this.chatHistoryItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection);

        // Several nodes count as privacy-capable without their accounts being checked; a single
        // node needs an account that supports status. Example: nodes 1 with a selectable node
        // whose account lacks status support gives false, so both visibility items are off.
        boolean supportsPrivacy = nodes > 1 || newContactSelection && node.getAccount().supportsStatus();

        this.beVisibleItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && supportsPrivacy && (nodes > 1 || newContactSelection));

        this.beInvisibleItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && supportsPrivacy && (nodes > 1 || newContactSelection));

        this.editAccessRightsItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection && node.getAccount() instanceof ChatContactList);

        // With the contact module inactive the address book item is taken out of the privacy
        // submenu; nothing here adds it back, so it stays out of this popup even if the module
        // later becomes active.
        if (!this.session.isModuleActive(com.uvc.core.ApplicationInterface.ModuleType.CONTACT))
        {
            this.privacySettingsMenu.remove(this.sendAddressBookItem);
        }
        else
        {
            this.sendAddressBookItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection && node.getAccount() instanceof ChatContactList && node.getListType() != 2);
        }

        if (newContactSelection)
        {
            this.app.findTransfer(node.getUserId());
        }

        this.newGroupMainItem.setEnabled(!this.session.getGlobalPool().isWorkingOffline() && this.app.userPrefs.sortMode == 0);

        // The module links get the selection from app.getSelectedContacts, converted one for one
        // to UserInfoData, not the nodes and node arguments; an empty selection gives an empty
        // array.
        ContactNode[] nodes2 = this.app.getSelectedContacts();

        UserInfoData[] userInfoData = new UserInfoData[nodes2.length];

        for (int i = 0; i < nodes2.length; ++i)
        {
            userInfoData[i] = nodes2[i].toUserInfo();
        }

        // Every messenger link gets the main popup itself with the POPUPMENU type and the user ID
        // code, so each can update the components it supplied through addModuleLinks.
        ModuleActionComponentLinkInterface[] moduleUILinks = this.session.getModuleUILinks(com.uvc.core.ApplicationInterface.ModuleType.MESSENGER);

        ModuleActionComponentLinkInterface[] links = moduleUILinks;
        int linkCount = moduleUILinks.length;

        for (int linkIndex = 0; linkIndex < linkCount; ++linkIndex)
        {
            ModuleActionComponentLinkInterface macli = links[linkIndex];

            macli.updateModuleUILinkItems(com.uvc.module.ModuleActionComponentLinkInterface.ItemType.POPUPMENU, this.mainPopup, this.session.getGlobalPool().getUserIDCode(), userInfoData);
        }

        return this.mainPopup;
    }

    /**
     * Builds a fresh item list for one contact, with its own ContactMenu created for just that
     * node serving as action target and menu listener in place of the shared menuHandler. The
     * items vary by node: Open_Chat_Line, Send_File_or_Photo and a separator only for a selectable
     * node of list type 0, Call_Contact only with phone entries, and a separator plus access
     * rights only while online. Example: offline, not selectable, no phone entries gives two
     * items, Send_Message and Write_an_e-mail.
     */
    List buildContactMenuItems(ContactNode node)
    {
        ContactMenu itemContext = new ContactMenu(this.app, this.session, new ContactNode[]
        {
            node
        });

        ArrayList items = new ArrayList();

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message", "Send_Message...", "SendMessageAction", itemContext, true, false, false), true));

        if (node.isSelectable() && node.getListType() == 0)
        {
            items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Open_Chat_Line...", "Open_Chat_Line...", "NewChatLineAction", itemContext)));

            items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_File_or_Photo...", "SendFileAction", itemContext)));

            items.add(new MenuSeparator());
        }

        MenuAction emailMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Write_an_e-mail", "EMailAction", false);

        emailMenu.addMenuListener(itemContext);

        items.add(emailMenu);

        if (node.hasPhoneEntries)
        {
            MenuAction callMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Call_Contact", "CallToAction", false);

            callMenu.addMenuListener(itemContext);

            items.add(callMenu);
        }

        if (!this.session.getGlobalPool().isWorkingOffline())
        {
            items.add(new MenuSeparator());

            // Here access rights go to the per-node context, not to visibilityActionHandler as in
            // the popups and the menu-bar list.
            items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Edit/View_Access_Rights...", "EditAccessRightsAction", itemContext)));
        }

        return items;
    }

    /**
     * Creates the three popups and every field-held item, then fills them. Items are bound to one
     * of four targets: menuHandler for messaging, app for contact, history, sort, display-name and
     * profile actions, groupActionHandler for group actions and visibilityActionHandler for
     * privacy actions. Calling it again replaces all popups and items with new ones, so module
     * components added to the old main popup and the listeners createMenuItems attached to the old
     * submenus do not carry over.
     */
    void initMenus()
    {
        this.mainPopup = new ContextPopupMenu();

        this.sidebarPopup = new ContextPopupMenu();

        this.groupPopup = new ContextPopupMenu();

        this.sendMessageItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message", "Send_Message...", "SendMessageAction", this.menuHandler, true, false, false), true);

        this.openChatLineItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Open_Chat_Line...", "Open_Chat_Line...", "NewChatLineAction", this.menuHandler));

        this.sendFileItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_File_or_Photo...", "SendFileAction", this.menuHandler));

        // The e-mail and call submenus get no menu listener here; createMenuItems attaches
        // menuHandler to them.
        this.writeEmailItem = new MenuAction("Resources/Messenger/LocaleInfo", "Write_an_e-mail", "EMailAction", false);

        this.callContactItem = new MenuAction("Resources/Messenger/LocaleInfo", "Call_Contact", "CallToAction", false);

        this.newContactMainItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Contact...", "NewMessengerContactAction", this.app));

        this.removeContactItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Remove_Contact...", "RemoveMessengerContactAction", this.app));

        this.renameContactItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Rename_Contact...", "RenameMessengerContactAction", this.app));

        this.historyItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction", this.app));

        this.chatHistoryItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Chat_History", "ChatHistoryAction", this.app), true);

        this.newGroupMainItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Group...", "NewGroupAction", this.groupActionHandler));

        this.refreshMainItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Refresh/Reconnect", "RefreshAction", this.app));

        this.privacySettingsMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Privacy_Settings", null, false);

        this.beVisibleItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Be_Visible_To_User(s)", "BeVisibleAction", this.visibilityActionHandler));

        this.beInvisibleItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Be_Invisible_To_User(s)", "BeInvisibleAction", this.visibilityActionHandler));

        this.editAccessRightsItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Edit/View_Access_Rights...", "EditAccessRightsAction", this.visibilityActionHandler));

        this.sendAddressBookItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Address_Book_Contact...", "SendAddressBookAction", this.visibilityActionHandler));

        this.newContactPopupItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Contact...", "NewMessengerContactAction", this.app));

        this.sendMessagePopupItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message", "Send_Message...", "SendMessageAction", this.menuHandler, true, false, false), true);

        this.newGroupPopupItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Group...", "NewGroupAction", this.groupActionHandler));

        this.renameGroupItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Rename_Group...", "EditGroupAction", this.groupActionHandler));

        this.deleteGroupItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Delete_Group...", "DeleteGroupAction", this.groupActionHandler));

        this.moveGroupUpItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_Group_Up", "MoveUpGroupAction", this.groupActionHandler));

        this.moveGroupDownItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_Group_Down", "MoveDownGroupAction", this.groupActionHandler));

        this.sortContactsGroupMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Sort_Contacts_By", null, false);

        // The group popup and the sidebar each get their own pair of sort radio items with the
        // same action keys, since a Swing component can sit in only one parent menu at a time.
        this.sortGroupsItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Groups", "SortByAction1", this.app));

        this.sortOnlineItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Online_/_Offline", "SortByAction2", this.app));

        this.setupProfilesItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Setup_Instant_Messenger_and_Email_Accounts...", "SetupProfilesAction", this.app));

        this.changeHandleItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Change_Handle_and_Public_Profile...", "ChangeHandleAction", this.app));

        this.newContactSidebarItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Contact...", "NewMessengerContactAction", this.app));

        this.newGroupSidebarItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Group...", "NewGroupAction", this.groupActionHandler));

        this.showPicturesItem = new com.uvc.ui.CheckMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "ShowPicturesInList", "ShowPictureAction", this.app));

        this.sortContactsSidebarMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Sort_Contacts_By", null, false);

        this.sortByGroupsItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Groups", "SortByAction1", this.app));

        this.sortByOnlineItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Online_/_Offline", "SortByAction2", this.app));

        this.refreshSidebarItem = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Refresh/Reconnect", "RefreshAction", this.app));

        this.displayNameMenu = new MenuAction("Resources/Messenger/LocaleInfo", "DisplayNameType", null, false);

        this.displayNameUserHandleItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Display_Name-User_Handle", "DisplayNameTypeAction1", this.app));

        this.displayNameItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Display_Name", "DisplayNameTypeAction2", this.app));

        // Main popup order: messaging items, separator, contact editing and the display-name
        // submenu, separator, the two history items, separator, new group, privacy submenu,
        // separator, refresh; addModuleLinks later appends module components after refresh.
        this.mainPopup.add(this.openChatLineItem);

        this.mainPopup.add(this.sendMessageItem);

        this.mainPopup.add(this.sendFileItem);

        this.mainPopup.add(this.writeEmailItem);

        this.mainPopup.add(this.callContactItem);

        this.mainPopup.add(new MenuSeparator());

        this.mainPopup.add(this.newContactMainItem);

        this.mainPopup.add(this.renameContactItem);

        this.mainPopup.add(this.removeContactItem);

        this.mainPopup.add(this.displayNameMenu);

        this.displayNameMenu.add(this.displayNameUserHandleItem);

        this.displayNameMenu.add(this.displayNameItem);

        this.mainPopup.add(new MenuSeparator());

        this.mainPopup.add(this.historyItem);

        this.mainPopup.add(this.chatHistoryItem);

        this.mainPopup.add(new MenuSeparator());

        this.mainPopup.add(this.newGroupMainItem);

        // Privacy submenu layout, the same as in createMenuItems: access rights, separator, be
        // visible, be invisible, separator, address book; updateMainPopupState may later remove
        // the address book entry.
        this.privacySettingsMenu.add(this.editAccessRightsItem);

        this.privacySettingsMenu.add(new MenuSeparator());

        this.privacySettingsMenu.add(this.beVisibleItem);

        this.privacySettingsMenu.add(this.beInvisibleItem);

        this.privacySettingsMenu.add(new MenuSeparator());

        this.privacySettingsMenu.add(this.sendAddressBookItem);

        this.mainPopup.add(this.privacySettingsMenu);

        this.mainPopup.add(new MenuSeparator());

        this.mainPopup.add(this.refreshMainItem);

        this.sidebarPopup.add(this.setupProfilesItem);

        this.sidebarPopup.add(new MenuSeparator());

        this.sidebarPopup.add(this.changeHandleItem);

        this.sidebarPopup.add(new MenuSeparator());

        this.sidebarPopup.add(this.newContactSidebarItem);

        this.sidebarPopup.add(this.newGroupSidebarItem);

        this.sidebarPopup.add(new MenuSeparator());

        this.sidebarPopup.add(this.showPicturesItem);

        this.sortContactsSidebarMenu.add(this.sortByGroupsItem);

        this.sortContactsSidebarMenu.add(this.sortByOnlineItem);

        this.sidebarPopup.add(this.sortContactsSidebarMenu);

        this.sidebarPopup.add(this.refreshSidebarItem);

        this.groupPopup.add(this.sendMessagePopupItem);

        this.groupPopup.add(this.newContactPopupItem);

        this.groupPopup.add(new MenuSeparator());

        this.groupPopup.add(this.newGroupPopupItem);

        this.groupPopup.add(this.renameGroupItem);

        this.groupPopup.add(this.deleteGroupItem);

        this.groupPopup.add(new MenuSeparator());

        this.groupPopup.add(this.moveGroupUpItem);

        this.groupPopup.add(this.moveGroupDownItem);

        this.groupPopup.add(new MenuSeparator());

        this.groupPopup.add(this.sortContactsGroupMenu);

        // Grouping keeps at most one of the sidebar's two sort choices selected; the group popup's
        // pair gets its own group below.
        this.sortByGroup = new ButtonGroup();

        this.sortByGroup.add(this.sortByGroupsItem);

        this.sortByGroup.add(this.sortByOnlineItem);

        this.sortByGroupSecond = new ButtonGroup();

        this.sortByGroupSecond.add(this.sortGroupsItem);

        this.sortByGroupSecond.add(this.sortOnlineItem);

        this.sortContactsGroupMenu.add(this.sortGroupsItem);

        this.sortContactsGroupMenu.add(this.sortOnlineItem);

        this.displayNameGroup = new ButtonGroup();

        this.displayNameGroup.add(this.displayNameUserHandleItem);

        this.displayNameGroup.add(this.displayNameItem);
    }

    /**
     * Attaches listeners to submenus that initMenus created, so initMenus must run first, then
     * builds a fresh list of items for a main menu. The list's order is fixed and
     * updateMainMenuState addresses it by position. The privacy and Contact_Group submenus use the
     * positions read by updateContactMenuState and updateSortMenuState. Module components are
     * appended last. Each call adds one more set of listeners to the popup submenus.
     */
    public List createMenuItems()
    {
        ContactMenu itemContext = this.menuHandler;

        this.sortContactsSidebarMenu.addMenuListener(new MenuSelectionListener(this, MenuType.SORTBYMENU));

        this.sortContactsGroupMenu.addMenuListener(new MenuSelectionListener(this, MenuType.SORTBYMENU));

        this.writeEmailItem.addMenuListener(itemContext);

        this.callContactItem.addMenuListener(itemContext);

        this.displayNameMenu.addMenuListener(new MenuSelectionListener(this, MenuType.DISPLAYNAMEMENU));

        ArrayList items = new ArrayList();

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Setup_Instant_Messenger_and_Email_Accounts...", "SetupProfilesAction", this.app)));

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Change_Handle_and_Public_Profile...", "ChangeHandleAction", this.app)));

        items.add(new MenuSeparator());

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Open_Chat_Line...", "Open_Chat_Line...", "NewChatLineAction", this.menuHandler)));

        ActionMenuItem itemSendMessage = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message", "Send_Message...", "SendMessageAction", this.menuHandler, true, false, false), true);

        items.add(itemSendMessage);

        ActionMenuItem itemSendFile = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_File_or_Photo...", "SendFileAction", this.menuHandler));

        items.add(itemSendFile);

        // Hidden but kept in the list: it fills slot 6, and removing it would shift every later
        // position that updateMainMenuState reads.
        ActionMenuItem itemSendMediaMessage = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Start_an_Audio_or_Video_Conversation...", "StartMediaAction", this.menuHandler));

        itemSendMediaMessage.setVisible(false);

        items.add(itemSendMediaMessage);

        MenuAction emailMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Write_an_e-mail", "EMailAction", false);

        emailMenu.addMenuListener(itemContext);

        items.add(emailMenu);

        MenuAction callMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Call_Contact", "CallToAction", false);

        callMenu.addMenuListener(itemContext);

        items.add(callMenu);

        items.add(new MenuSeparator());

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Contact...", "NewMessengerContactAction", this.app)));

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Rename_Contact...", "RenameMessengerContactAction", this.app)));

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Remove_Contact...", "RemoveMessengerContactAction", this.app)));

        MenuAction displayNameTypeMenu = new MenuAction("Resources/Messenger/LocaleInfo", "DisplayNameType", null, false);

        displayNameTypeMenu.addMenuListener(new MenuSelectionListener(this, MenuType.DISPLAYNAMEMENU));

        items.add(displayNameTypeMenu);

        items.add(new MenuSeparator());

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction", this.app)));

        items.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Chat_History", "ChatHistoryAction", this.app), true));

        items.add(new MenuSeparator());

        // Slots 18 and 19, also hidden; updateMainMenuState still sets their enabled state.
        ActionMenuItem itemReceiveBroadcast = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Receive_Broadcast", "ReceiveBroadcastAction", this.app));

        itemReceiveBroadcast.setVisible(false);

        items.add(itemReceiveBroadcast);

        ActionMenuItem itemAttendeeList = new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Request_Broadcast_Attendee_List", "AttendeeListAction", this.app));

        itemAttendeeList.setVisible(false);

        items.add(itemAttendeeList);

        // Positions inside: 0 access rights, 1 separator, 2 and 3 visibility, 4 separator, 5
        // address book, matching what updateContactMenuState enables.
        MenuAction privacyMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Privacy_Settings", null, false);

        privacyMenu.addMenuListener(new MenuSelectionListener(this, MenuType.OTHERMENU));

        items.add(privacyMenu);

        // Positions inside: 0 New_Group, 1 Rename_Group, 2 Delete_Group, 3 separator, 4 and 5 move
        // up and down, matching what updateSortMenuState enables.
        MenuAction groupMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Contact_Group", null, false);

        groupMenu.addMenuListener(new MenuSelectionListener(this, MenuType.GROUPBYMENU));

        items.add(groupMenu);

        MenuAction sortMenu = new MenuAction("Resources/Messenger/LocaleInfo", "Sort_Contacts_By", null, false);

        sortMenu.addMenuListener(new MenuSelectionListener(this, MenuType.SORTBYMENU));

        items.add(sortMenu);

        privacyMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Edit/View_Access_Rights...", "EditAccessRightsAction", this.visibilityActionHandler)));

        privacyMenu.add(new MenuSeparator());

        privacyMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Be_Visible_To_User(s)", "BeVisibleAction", this.visibilityActionHandler)));

        privacyMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Be_Invisible_To_User(s)", "BeInvisibleAction", this.visibilityActionHandler)));

        privacyMenu.add(new MenuSeparator());

        privacyMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Address_Book_Contact...", "SendAddressBookAction", this.visibilityActionHandler)));

        groupMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New_Group...", "NewGroupAction", this.groupActionHandler)));

        groupMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Rename_Group...", "EditGroupAction", this.groupActionHandler)));

        groupMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Delete_Group...", "DeleteGroupAction", this.groupActionHandler)));

        groupMenu.add(new MenuSeparator());

        groupMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_Group_Up", "MoveUpGroupAction", this.groupActionHandler)));

        groupMenu.add(new ActionMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Move_Group_Down", "MoveDownGroupAction", this.groupActionHandler)));

        // New button groups are made on each call, so the Alt fields hold only the groups of the
        // latest list.
        this.sortByGroupAlt = new ButtonGroup();

        // These locals shadow the fields of the same name; the field items in the group popup and
        // sidebar are left untouched.
        RadioMenuItem sortGroupsItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Groups", "SortByAction1", this.app));

        this.sortByGroupAlt.add(sortGroupsItem);

        sortMenu.add(sortGroupsItem);

        RadioMenuItem sortOnlineItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Online_/_Offline", "SortByAction2", this.app));

        this.sortByGroupAlt.add(sortOnlineItem);

        sortMenu.add(sortOnlineItem);

        this.displayNameGroupAlt = new ButtonGroup();

        RadioMenuItem displayNameUserHandleItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Display_Name-User_Handle", "DisplayNameTypeAction1", this.app));

        this.displayNameGroupAlt.add(displayNameUserHandleItem);

        displayNameTypeMenu.add(displayNameUserHandleItem);

        RadioMenuItem displayNameItem = new RadioMenuItem(com.uvc.ui.ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Display_Name", "DisplayNameTypeAction2", this.app));

        this.displayNameGroupAlt.add(displayNameItem);

        displayNameTypeMenu.add(displayNameItem);

        // Module components land after slot 22, so they never disturb the fixed positions above.
        this.addModuleLinks(items);

        return items;
    }

    /**
     * Enables, by position, entries of the submenu that is the event's source: 0 needs
     * userPrefs.sortMode 0, while 1, 2, 4 and 5 need a selected node of list type 6 with a
     * non-empty display name; 3 is the separator and is skipped. In the Contact_Group layout these
     * are new, rename, delete, move up and move down. Everything is off while offline. The source
     * must have at least six components or getMenuComponent fails.
     */
    void updateSortMenuState(MenuEvent eMenu)
    {
        ContactNode node = this.app.getSelectedContact();

        // Example: a list type 6 node named "Work" gives true; the same node with an empty name,
        // any other list type or no selection gives false.
        boolean isExpanded = node != null && node.getListType() == 6 && node.getDisplayName().length() > 0;

        JMenu menu = (JMenu)eMenu.getSource();

        ((JMenuItem)menu.getMenuComponent(0)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && this.app.userPrefs.sortMode == 0);

        ((JMenuItem)menu.getMenuComponent(1)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && isExpanded);

        ((JMenuItem)menu.getMenuComponent(2)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && isExpanded);

        ((JMenuItem)menu.getMenuComponent(4)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && isExpanded);

        ((JMenuItem)menu.getMenuComponent(5)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && isExpanded);
    }

    /**
     * Enables, by position, the privacy submenu that is the event's source: 0 access rights needs
     * a selectable ChatContactList contact, 2 and 3 visibility need more than one selected entry
     * or a selectable contact, and 5 address book also excludes list type 2; 1 and 4 are
     * separators. All are off while offline.
     */
    final void updateContactMenuState(MenuEvent eMenu)
    {
        int nodes = this.app.getSelectionCount();

        ContactNode node = this.app.getSelectedContact();

        // Unlike updateMainPopupState, this does not require exactly one selected entry; the
        // contact from getSelectedContact alone decides.
        boolean newContactSelection = node != null && node.isSelectable();

        JMenu menu = (JMenu)eMenu.getSource();

        ((JMenuItem)menu.getMenuComponent(0)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection && node.getAccount() instanceof ChatContactList);

        ((JMenuItem)menu.getMenuComponent(2)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && (nodes > 1 || newContactSelection));

        ((JMenuItem)menu.getMenuComponent(3)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && (nodes > 1 || newContactSelection));

        ((JMenuItem)menu.getMenuComponent(5)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection && node.getAccount() instanceof ChatContactList && node.getListType() != 2);
    }

    /**
     * Appends messenger module components. MENU items whose parent is DEFAULT go into the given
     * list after a separator; every POPUPMENU item goes into extraItems, which is then appended to
     * the main popup. Each AbstractButton among them gets one shared listener. With no links
     * nothing is added, not even the separator, and menuItemsList keeps its earlier value.
     */
    private void addModuleLinks(ArrayList items)
    {
        ModuleActionComponentLinkInterface[] moduleUILinks = this.session.getModuleUILinks(com.uvc.core.ApplicationInterface.ModuleType.MESSENGER);

        if (moduleUILinks.length == 0)
        {
            return;
        }

        // Stored before the links are asked, since the same reference is passed to
        // getModuleUILinkItems here and to updateModuleUILinkItems in updateMainMenuState.
        this.menuItemsList = items;

        items.add(new MenuSeparator());

        // extraItems starts with its own separator, which sets the module section apart from
        // refresh and is removed by clearExtraItems along with the components.
        this.extraItems.add(new MenuSeparator());

        // Forwards actions of module supplied items to every module link
        ActionListener sl = event -> {
            // The selection is read when an item fires, not when the items are built, so it holds
            // the contacts selected at click time.
            ContactNode[] nodes = this.app.getSelectedContacts();

            UserInfoData[] userInfoData = new UserInfoData[nodes.length];

            for (int i = 0; i < nodes.length; ++i)
            {
                userInfoData[i] = nodes[i].toUserInfo();
            }

            // The links array captured at build time is used, so every link receives the event,
            // including events from components supplied by other links.
            ModuleActionComponentLinkInterface[] moduleUILinks1 = moduleUILinks;

            int count = moduleUILinks1.length;

            for (int index = 0; index < count; ++index)
            {
                ModuleActionComponentLinkInterface macli = moduleUILinks1[index];

                macli.moduleUILinkActionPerformed(event, this.session.getGlobalPool().getUserIDCode(), userInfoData, null);
            }

        };

        ModuleActionComponentLinkInterface[] links = moduleUILinks;

        int linkCount = moduleUILinks.length;

        for (int linkIndex = 0; linkIndex < linkCount; ++linkIndex)
        {
            ModuleActionComponentLinkInterface macli = links[linkIndex];

            // A link may return null instead of an array, which skips it for that item type.
            ModuleActionComponentData[] moduleUILinkItems = macli.getModuleUILinkItems(com.uvc.module.ModuleActionComponentLinkInterface.ItemType.MENU, this.menuItemsList);

            if (moduleUILinkItems != null)
            {
                ModuleActionComponentData[] linkItems = moduleUILinkItems;

                int itemCount = moduleUILinkItems.length;

                for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex)
                {
                    ModuleActionComponentData item = linkItems[itemIndex];

                    if (item.getComponent() instanceof AbstractButton)
                    {
                        ((AbstractButton)item.getComponent()).addActionListener(sl);
                    }

                    // Only DEFAULT-parent items are placed by this code; items with another parent
                    // still get the listener but are not added to the list here.
                    if (item.getParentID() == com.uvc.module.ModuleActionComponentInterface.ParentType.DEFAULT)
                    {
                        items.add(item.getComponent());
                    }
                }
            }

            ModuleActionComponentData[] moduleUILinkItems1 = macli.getModuleUILinkItems(com.uvc.module.ModuleActionComponentLinkInterface.ItemType.POPUPMENU, this.mainPopup);

            if (moduleUILinkItems1 != null)
            {
                ModuleActionComponentData[] popupItems = moduleUILinkItems1;

                int popupCount = moduleUILinkItems1.length;

                for (int popupIndex = 0; popupIndex < popupCount; ++popupIndex)
                {
                    ModuleActionComponentData item1 = popupItems[popupIndex];

                    if (item1.getComponent() instanceof AbstractButton)
                    {
                        ((AbstractButton)item1.getComponent()).addActionListener(sl);
                    }

                    // Popup items are all collected, whatever their parent ID.
                    this.extraItems.add(item1.getComponent());
                }
            }
        }

        // Appended after the main popup's last item, refresh, starting with the separator added
        // above.
        Iterator iterator = this.extraItems.iterator();

        while (iterator.hasNext())
        {
            JComponent ai = (JComponent)iterator.next();

            this.mainPopup.add(ai);
        }
    }

    /**
     * Sets, by position, the enabled state of a menu that holds the list from createMenuItems in
     * order, then lets each messenger module link update its own items in menuItemsList. Slots
     * used: 3 Open_Chat_Line, 5 Send_File_or_Photo, 6 the hidden media item, 8 the Call_Contact
     * submenu, 10 to 12 new, rename and remove contact, 15 and 16 the two history items, 18 and 19
     * the hidden broadcast items.
     */
    public void updateMainMenuState(JMenu menu, int menuType)
    {
        // Only the contact menu (type 0) has state to update
        if (menuType != 0)
        {
            return;
        }

        int nodes = this.app.getSelectionCount();

        ContactNode node = this.app.getSelectedContact();

        // Slot 8 is cast to JMenu because it holds a submenu. Open_Chat_Line and file sending are
        // not gated on offline state here, while rename and remove also need exactly one selected
        // entry.
        boolean newContactSelection = node != null && node.isSelectable();

        ((JMenuItem)menu.getMenuComponent(3)).setEnabled(newContactSelection && node.getListType() != 2);

        ((JMenuItem)menu.getMenuComponent(5)).setEnabled(newContactSelection && node.getAccount().supportsEncryption() && node.getListType() == 0);

        ((JMenuItem)menu.getMenuComponent(6)).setEnabled(newContactSelection && node.getAccount().supportsHistory() && node.getListType() == 0 && !this.session.getGlobalPool().isWorkingOffline());

        ((JMenu)menu.getMenuComponent(8)).setEnabled(newContactSelection && node.hasPhoneEntries);

        ((JMenuItem)menu.getMenuComponent(10)).setEnabled(!this.session.getGlobalPool().isWorkingOffline());

        ((JMenuItem)menu.getMenuComponent(11)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && nodes == 1 && newContactSelection);

        ((JMenuItem)menu.getMenuComponent(12)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && nodes == 1 && newContactSelection);

        ((JMenuItem)menu.getMenuComponent(15)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection);

        ((JMenuItem)menu.getMenuComponent(16)).setEnabled(!this.session.getGlobalPool().isWorkingOffline() && newContactSelection);

        // findTransfer decides between slots 18 and 19: with no entry for the user, 18 can be
        // enabled if the node has media counts; with an entry whose connection is set, 19 can be.
        // So they are never both enabled. Both also need a window handler and a selectable node of
        // list type 0.
        PresenceInfo presence = null;

        if (newContactSelection)
        {
            presence = this.app.findTransfer(node.getUserId());
        }

        ((JMenuItem)menu.getMenuComponent(18)).setEnabled(this.app.getWindowHandler() != null && newContactSelection && node.getListType() == 0 && node.hasMediaCounts() && presence == null);

        ((JMenuItem)menu.getMenuComponent(19)).setEnabled(this.app.getWindowHandler() != null && newContactSelection && node.getListType() == 0 && presence != null && presence.connection != null);

        // Same selection conversion as in updateMainPopupState, but the links get the MENU type
        // and menuItemsList instead of the main popup.
        ContactNode[] nodes2 = this.app.getSelectedContacts();

        UserInfoData[] userInfoData = new UserInfoData[nodes2.length];

        for (int i = 0; i < nodes2.length; ++i)
        {
            userInfoData[i] = nodes2[i].toUserInfo();
        }

        ModuleActionComponentLinkInterface[] moduleUILinks = this.session.getModuleUILinks(com.uvc.core.ApplicationInterface.ModuleType.MESSENGER);

        ModuleActionComponentLinkInterface[] links = moduleUILinks;

        int linkCount = moduleUILinks.length;

        for (int linkIndex = 0; linkIndex < linkCount; ++linkIndex)
        {
            ModuleActionComponentLinkInterface macli = links[linkIndex];

            macli.updateModuleUILinkItems(com.uvc.module.ModuleActionComponentLinkInterface.ItemType.MENU, this.menuItemsList, this.session.getGlobalPool().getUserIDCode(), userInfoData);
        }
    }

    /**
     * Syncs a two-choice radio submenu, the event's source, to the selected contact: component
     * protocolType & 1 is selected, so an even type picks 0 and an odd type picks 1. Both choices
     * are enabled only when the contact has a non-empty nickname; otherwise, including with no
     * selection, component 1 is forced on and both are disabled. Example: protocolType 3 with a
     * non-empty nickname selects 1 and enables both.
     */
    final void updateSortMenuSelection(MenuEvent eMenu)
    {
        JMenu menu = (JMenu)eMenu.getSource();

        boolean exportOK = false;

        ContactNode node = this.app.getSelectedContact();

        if (node != null)
        {
            if (node.getNickname() != null && node.getNickname().length() > 0)
            {
                exportOK = true;
            }

            // The cast requires the first two components of the source to be RadioMenuItems.
            RadioMenuItem itemNodeType = (RadioMenuItem)menu.getMenuComponent(node.getProtocolType() & 1);

            if (!itemNodeType.isSelected())
            {
                itemNodeType.setSelected(true);
            }
        }

        // For a node with an empty or null nickname, this overrides the choice made just above.
        if (!exportOK)
        {
            ((RadioMenuItem)menu.getMenuComponent(1)).setSelected(true);
        }

        menu.getMenuComponent(0).setEnabled(exportOK);

        menu.getMenuComponent(1).setEnabled(exportOK);
    }

    /**
     * Selects the choice at position userPrefs.sortMode & 1 in the event's source menu: 0 selects
     * component 0, which is Display_Name-User_Handle in the menus built here, and 1 selects
     * component 1. Only the lowest bit counts, so 2 also selects component 0. Nothing is enabled
     * or disabled here.
     */
    final void updateDisplayNameSelection(MenuEvent eMenu)
    {
        JMenu menu = (JMenu)eMenu.getSource();

        RadioMenuItem itemNodeType = (RadioMenuItem)menu.getMenuComponent(this.app.userPrefs.sortMode & 1);

        if (!itemNodeType.isSelected())
        {
            itemNodeType.setSelected(true);
        }
    }
}
