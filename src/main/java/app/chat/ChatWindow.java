/*
 * Hosts several chat panels as tabs in one frame and keeps the frame's title, icons, menus and
 * attention state in step with them. Menu and toolbar actions arrive in actionPerformed and are
 * forwarded to the selected chat. Tab selection changes arrive in stateChanged. Incoming messages
 * enter through showChatMessage, which marks the chat in lastActiveChat, swaps in the alert icon
 * and notifies the user; activating the window clears that state again. The chatPanels list tracks
 * every chat the window owns, which can include chats whose tab has been hidden. The window
 * disposes itself once removeChat empties that list.
 */
package app.chat;

import com.uvc.AppContext;
import com.uvc.borders.SideBorder;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.WindowMenuInterface;
import com.uvc.swingext.AdvancedTabbedPaneInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.AppMenuBar;
import com.uvc.ui.BaseFrame;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.MenuAction;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.menu.EmoticonsMenuItem;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.SystemUtils;

import app.contacts.AccessService;
import app.contacts.AlertType;
import app.contacts.ContactNode;
import app.contacts2.ImClientBase;
import app.chat.prefs.ChatPreferencePanel;
import app.messenger.ui.SenderImageCache;
import client.theme.EmoticonTheme;
import settings.AdvancedPreferencesPanel;
import settings.PreferencesPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.UndoManager;

public class ChatWindow extends BaseFrame implements ActionListener, ChangeListener {
    private final AppContext application;
    final AccessService chatManager;
    private final AppMenuBar menuBar;
    private final ContextPopupMenu contextMenu;
    JTabbedPane tabs;
    private final WindowToolBar stayOnTopButton;
    private Image iconImage = null;
    private Image alertIconImage = null;
    /**
     * Every chat owned by this window, kept apart from the tab list: hideChat can drop a tab while
     * the chat stays here. Only removeChat removes entries, and emptying the list disposes the
     * window.
     */
    private final ArrayList chatPanels = new ArrayList();
    /**
     * True until the first onWindowActivated, which installs the menu bar and then clears it.
     */
    private boolean firstActivation = true;
    /**
     * Kept by onWindowActivated and onWindowDeactivated. It decides whether selecting a tab moves
     * keyboard focus and whether an incoming message must notify the user.
     */
    private boolean windowFocused = false;
    /**
     * Set by notifyMessage while the window is unfocused and cleared by any activation after the
     * first. While set, updateTitle flashes the window on each title change.
     */
    private boolean needsAttention = false;
    /**
     * Chat that got a message while another tab was selected. It is cleared when that chat is
     * selected or removed, and by setAllChatsState.
     */
    private ChatLinePanel lastActiveChat = null;
    private Properties properties;
    private EmoticonsMenuItem emoticonsItem = null;
    private EmoticonTheme emoticonTheme;
    /**
     * Created by setVisible(true) and released and nulled by setVisible(false), so it is null
     * whenever the window is hidden.
     */
    WindowMenuInterface windowMenu;
    private ActionMenuItem undoItem;
    private ActionMenuItem redoItem;
    ActionMenuItem inviteItem;
    ActionMenuItem sendFileItem;
    MenuAction fileMenu;
    MenuAction actionsMenu;
    private final WindowAction closeAction = new WindowAction(this, new Object());
    private JPanel contentPanel;

    /**
     * The order of steps matters here. initLayout creates contentPanel, which the tabs are added
     * to further down. createMenus reads the application field, so it must run after that field is
     * assigned. The wait cursor set on the parent frame is cleared again at the end.
     */
    public ChatWindow(Frame frame, AccessService chatManager, AppContext application) {
        frameStyle = 1;
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        initLayout();
        this.application = application;
        this.chatManager = chatManager;
        loadWindowIcons();
        menuBar = new AppMenuBar();
        contextMenu = new ContextPopupMenu();
        createMenus();
        stayOnTopButton = new WindowToolBar(this);
        AdvancedTabbedPaneInterface atpi = SwingPluggableExtensions.createAdvancedTabbedPane();
        tabs = atpi.getTabbedPane();
        atpi.setTabTrailingComponent(stayOnTopButton);
        atpi.setTabStyle(3);
        atpi.setBoldActiveTab(true);
        atpi.setShowCloseButton(true);
        atpi.setRightClickSelect(true);
        atpi.setTabReorderingAllowed(true);
        // On a tab's close button, TabCloseAction receives that tab's index as the event id.
        atpi.setCloseAction(new TabCloseAction(this));
        contentPanel.add(tabs, "Center");
        tabs.addChangeListener(this);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the frame on the screen. On a 1920x1080 screen x = (1920-700)/2 = 610 and y =
        // (1080-560)/2 = 260, and the frame is 700 by 550.
        setBounds((screenSize.width - 700) / 2, (screenSize.height - 560) / 2, 700, 550);
        frame.setCursor(null);
        setUndecorated(false);
        // A window decoration style of 0 is JRootPane.NONE, so the look and feel draws no
        // decorations of its own.
        getRootPane().setWindowDecorationStyle(0);
    }

    /**
     * The 16-pixel image becomes the primary window icon, and all three images are passed as the
     * icon list.
     */
    private void loadWindowIcons() {
        ArrayList list = new ArrayList();
        Image icon16 = new ImageIcon(((Object) this).getClass().getResource("/Icons/Messenger16.png")).getImage();
        Image icon24 = new ImageIcon(((Object) this).getClass().getResource("/Icons/Messenger24.png")).getImage();
        Image iconIn = new ImageIcon(((Object) this).getClass().getResource("/Icons/MessengerIn.png")).getImage();
        list.add(icon16);
        list.add(icon24);
        list.add(iconIn);
        PopupMenuUtils.setWindowIcons(this, icon16, list);
    }

    /**
     * Returns the default avatar when there is no contact or when loadIcon yields nothing yet.
     * Otherwise it returns the loaded icon and, only when updateTab is true, also puts that icon
     * on the chat's tab.
     */
    Icon getTabIcon(ChatLinePanel chat, ContactNode contact, boolean updateTab) {
        SenderImageCache imageCache = chatManager.getRecipientList(false);
        if (contact == null)
            return imageCache.getDefaultAvatar();
        
        // the callback refreshes the tab icon once an asynchronously loaded picture arrives
        Icon icon = contact.loadIcon(imageCache, application.getGlobalPool()
                .getUserIDCode(), false, () -> {
                    // The tab index is looked up when the picture arrives, because the tab may
                    // have been reordered or closed after the request. A result of -1 skips the
                    // update.
                    int tabIndex = tabs.indexOfComponent(chat);
                    if (tabIndex != -1)
                        tabs.setIconAt(tabIndex, contact.getCachedIcon());
                });
        
        if (icon == null)
            icon = imageCache.getDefaultAvatar();

        else if (updateTab) {
            int tabIndex = tabs.indexOfComponent(chat);
            if (tabIndex != -1)
                tabs.setIconAt(tabIndex, icon);
        }
        return icon;
    }

    /**
     * The tab title comes from getChatNames. The contains check stops a chat being listed twice
     * when a chat whose tab was hidden is shown again.
     */
    public void addTab(ChatLinePanel chat, boolean select) {
        chat.refreshStatusBar(false);
        chat.setBorder(new SideBorder(true, false, false, false, null));
        ContactNode contact = chat.getChatTarget();
        tabs.addTab(chat.getChatNames(), getTabIcon(chat, contact, false), chat);
        if (!chatPanels.contains(chat))
            chatPanels.add(chat);
        
        // The first tab needs no explicit selection because JTabbedPane selects it when it is
        // added.
        if (select && tabs.getTabCount() > 1)
            tabs.setSelectedComponent(chat);
    }

    /**
     * Compares components by identity and returns -1 when the component has no tab.
     */
    int indexOfTab(Component component) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getComponentAt(i) == component)
                return i;
        }
        return -1;
    }

    /**
     * setTitleAt is only called when the title really differs. The icon is reloaded with updateTab
     * set, and the window title is rebuilt even when the chat has no tab.
     */
    void renameTab(ChatLinePanel chat, String title) {
        int index = indexOfTab((Component) chat);
        if (index != -1) {
            if (!tabs.getTitleAt(index).equals(title))
                tabs.setTitleAt(index, title);
            getTabIcon(chat, chat.getChatTarget(), true);
        }
        updateTitle();
    }

    boolean isAttentionRequested() {
        return needsAttention;
    }

    final void updateTitle() {
        // With no tabs the current title is left untouched.
        if (tabs.getTabCount() == 0)
            return;
        
        String title = getTitle();
        
        // with several tabs the title lists the chat waiting for attention first, then the selected one, then the rest
        String newTitle;
        // With one tab the title is that tab's title plus the localized word for conversation.
        // With tabs A, B and C, where B is selected and C is lastActiveChat, the result is "C | B
        // | A".
        if (tabs.getTabCount() == 1)
            newTitle = tabs.getTitleAt(0) + " - "
                    + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Conversation");
        
        else {
            newTitle = "";
            if (lastActiveChat != null && indexOfTab((Component) lastActiveChat) != -1)
                newTitle = tabs.getTitleAt(indexOfTab((Component) lastActiveChat));
            
            if (tabs.getSelectedComponent() != null
                    && tabs.getSelectedComponent() != lastActiveChat) {
                if (newTitle.length() > 0)
                    newTitle = newTitle + " | ";
                
                newTitle = newTitle + tabs.getTitleAt(tabs.getSelectedIndex());
            }
            
            for (int i = 0; i < tabs.getTabCount(); i++) {
                ChatLinePanel componentAt = (ChatLinePanel) tabs.getComponentAt(i);
                if (componentAt != tabs.getSelectedComponent()
                        && componentAt != lastActiveChat) {
                    if (newTitle.length() > 0)
                        newTitle = newTitle + " | ";
                    
                    newTitle = newTitle + tabs.getTitleAt(i);
                }
            }
        }
        
        // Returning here means the window menu rename and the flash only happen on a real change
        // of title.
        if (title.equals(newTitle))
            return;
        
        setTitle(newTitle);
        
        if (windowMenu != null)
            windowMenu.updateWindowMenuName();
        
        if (needsAttention)
            application.getDesktopExtensions().flashWindow(this);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // A selected index of -1 means the last tab was removed, and such events are ignored.
        if (event.getSource() == tabs && tabs.getSelectedIndex() != -1) {
            // Selecting the chat that was waiting for attention ends its waiting state, so its tab
            // no longer leads the title.
            if (tabs.getSelectedComponent() == lastActiveChat)
                lastActiveChat = null;

            // Resets any background colour on the newly selected tab.
            tabs.setBackgroundAt(tabs.getSelectedIndex(), null);
            updateTitle();
            // Every tab's chat is deactivated, the selected one included. Input focus then goes to
            // the selected chat only while the window itself has focus.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                ((ChatLinePanel) tabs.getComponentAt(i)).deactivate();
            }
            if (windowFocused)
                getSelectedChat().focusInput();
            
            return;
        }
    }

    /**
     * Returns null when there are no tabs.
     */
    ChatLinePanel getSelectedChat() {
        return (ChatLinePanel) tabs.getSelectedComponent();
    }

    /**
     * The popup menu is not part of the frame's component tree, so look-and-feel changes must be
     * pushed to it separately. It is null until the constructor assigns it.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (contextMenu != null)
            SwingUtilities.updateComponentTreeUI(contextMenu);
    }

    /**
     * The popup menu is outside the component tree, so it gets the orientation separately. It is
     * null until the constructor has run.
     */
    @Override
    public void applyComponentOrientation(ComponentOrientation orientation) {
        super.applyComponentOrientation(orientation);
        if (contextMenu != null)
            contextMenu.applyComponentOrientation(orientation);
    }

    /**
     * Covers every owned chat, including those whose tab is hidden.
     */
    public void deactivateChats() {
        for (ChatLinePanel chat : (ArrayList<ChatLinePanel>) chatPanels) {
            chat.deactivate();
        }
    }

    /**
     * Loops over an array snapshot, so the loop stays valid if closeChat removes the chat from
     * chatPanels through removeChat.
     */
    public void setAllChatsState(boolean state) {
        ChatLinePanel[] chatsCopy = (ChatLinePanel[]) chatPanels
                .toArray(new ChatLinePanel[chatPanels.size()]);
        for (ChatLinePanel chat : chatsCopy)
            chat.closeChat(state);
        
        lastActiveChat = null;
    }

    /**
     * Passes the same contact to every owned chat.
     */
    public void setIconSource(ContactNode contact) {
        for (ChatLinePanel chat : (ArrayList<ChatLinePanel>) chatPanels) {
            chat.updateTarget(contact);
        }
    }

    /**
     * Returns the first chat whose target has the given user id and whose transfer session reports
     * busy, or null when none does.
     */
    public ChatLinePanel findChatById(int id) {
        for (ChatLinePanel chat : (ArrayList<ChatLinePanel>) chatPanels) {
            PeerSession session = chat.getTransferManager();
            if (chat.getChatTarget().getUserId() == id && session.isBusy())
                return chat;
            
        }
        return null;
    }

    boolean hasChat(ChatLinePanel chat) {
        return chatPanels.contains(chat);
    }

    /**
     * The search mode is chosen per call. A nonzero mode matches on the transfer session.
     * Otherwise a non-null alias matches a pending entry, or a chat that cannot send whose peer
     * name equals name ignoring case. Otherwise a chat qualifies by a nonzero id equal to its
     * target's user id, or by its peer name, and is returned only if it has at most one line. For
     * example, with id 0 and name "bob", a chat with peer "Bob" and one line is returned, while
     * one with five lines is passed over.
     */
    public ChatLinePanel findChat(int id, int mode, String name, ImClientBase client, String alias) {
        for (ChatLinePanel chat : (ArrayList<ChatLinePanel>) chatPanels) {
            if (mode != 0) {
                PeerSession session = chat.getTransferManager();
                if (session != null && session.matchesSession(id, mode))
                    return chat;
                
            } else if (alias != null) {
                if (chat.hasPendingFor(client, alias))
                    return chat;
                
                if (!chat.canSend(client) && name != null
                        && name.equalsIgnoreCase(chat.getPeerName(client)))
                    return chat;
                
            } else if ((id == 0 || chat.getChatTarget().getUserId() != id)
                    && (name == null || !name.equalsIgnoreCase(chat.getPeerName(client))))
                continue;  
            else if (chat.getLines().length <= 1)
                return chat;
            
        }
        return null;
    }

    /**
     * Missing or empty icon paths keep the images loaded before. The props are applied to every
     * owned chat. The emoticon item is rebuilt from the application's current theme, and the old
     * one is removed first so repeated calls do not stack items in the context menu.
     */
    public void applyConfig(Properties props, boolean local) {
        this.properties = props;
        String firstIconPath = props.getProperty("ChatLineIcon1");
        String secondIconPath = props.getProperty("ChatLineIcon2");
        if (firstIconPath != null && firstIconPath.length() > 0)
            iconImage = new ImageIcon(
                    NetworkUtils.getResourceUrl(local, firstIconPath, ((Object) this).getClass()))
                            .getImage();
        
        if (secondIconPath != null && secondIconPath.length() > 0)
            alertIconImage = new ImageIcon(
                    NetworkUtils.getResourceUrl(local, secondIconPath, ((Object) this).getClass()))
                            .getImage();
        
        // The alert image is not set here; showChatMessage swaps it in only while the window is
        // unfocused.
        if (iconImage != null)
            setIconImage(iconImage);
        
        for (ChatLinePanel chat : (ArrayList<ChatLinePanel>) chatPanels) {
            chat.applyTheme(props, local);
        }
        if (emoticonsItem != null)
            contextMenu.remove(emoticonsItem);
        
        emoticonTheme = (EmoticonTheme) application.getEmoticonTheme();
        emoticonsItem = new EmoticonsMenuItem(
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Emotions"), 0,
                emoticonTheme.getEmoticons(), emoticonTheme.getEmoticons(), emoticonTheme.getEmoticons(),
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_Emoticon_Theme"));
        
        contextMenu.add(emoticonsItem);
        // index -1 is the entry that opens the emoticon theme preferences
        emoticonsItem.addActionListener(event -> {
            if (emoticonsItem.getSelectedIndex() == -1)
                showGeneralPreferences();
            
            else
                getSelectedChat().insertText(emoticonTheme.getEmoticon(emoticonsItem.getSelectedIndex()));
        });
    }

    /**
     * Does nothing in a sandbox-restricted application; otherwise it shows a dialog with the
     * single panel from createEmoticonTheme.
     */
    void showGeneralPreferences() {
        if (application.isSandboxRestricted())
            return;
        
        PreferencesPanel preferencesPanel = chatManager.createEmoticonTheme((Component) this);
        
        PluggablePanelInterface[] panels = new PluggablePanelInterface[1];
        ((Object[]) panels)[0] = preferencesPanel;
        
        application.showPreferenceDialog(this, panels, null);
    }

    /**
     * When the application is sandbox-restricted the third slot stays null, but the array still
     * has three entries.
     */
    void showAllPreferences() {
        ChatPreferencePanel chatPrefs = new ChatPreferencePanel(application, true);
        AdvancedPreferencesPanel advancedPrefs = new AdvancedPreferencesPanel(application, true);
        
        PreferencesPanel preferencesPanel = null;
        if (!application.isSandboxRestricted())
            preferencesPanel = chatManager.createEmoticonTheme((Component) this);
        
        PluggablePanelInterface[] panels = new PluggablePanelInterface[3];
        ((Object[]) panels)[0] = chatPrefs;
        ((Object[]) panels)[1] = advancedPrefs;
        ((Object[]) panels)[2] = preferencesPanel;
        
        application.showPreferenceDialog(this, panels, null);
    }

    /**
     * Each action is built with this window as its listener, so menu commands end in
     * actionPerformed and reach the selected chat. Cut, copy and paste get separate items for the
     * Edit menu and the context menu because a Swing component can sit in only one parent.
     */
    private void createMenus() {
        fileMenu = new MenuAction("Resources/MainPackage/LocaleInfo", "File",
                "FileMenuAction", true);
        MenuAction editMenu = new MenuAction("Resources/MainPackage/LocaleInfo", "Edit",
                "EditMenuAction", true);
        actionsMenu = new MenuAction("Resources/MainPackage/LocaleInfo", "Actions",
                "ActionsMenuAction", true);
        
        ActionMenuItem saveItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                        "Save", "SaveAction", this));
        
        ActionMenuItem saveAsItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                        "Save_as...", "SaveAsAction", this));
        sendFileItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/Messenger/LocaleInfo",
                        "Send_a_File_or_Photo...", "SendFileAction", this));
        
        ActionMenuItem printItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                        "Print", "PrintAction", this));
        
        ActionMenuItem preferencesItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/LocaleInfo",
                        "Options_and_Preferences...", "PreferencesAction", this));
        
        ActionMenuItem closeItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                        "Close", "CloseAction", this));
        
        saveItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Save16.gif")));
        saveAsItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/empty16.gif")));
        sendFileItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/SendFile.gif")));
        printItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/print16.gif")));
        preferencesItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/properties.gif")));
        closeItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/empty16.gif")));
        
        saveItem.setAccelerator(LocaleUtils.getString("SaveCloseAction", ".MACCELERATOR"));
        printItem.setAccelerator(LocaleUtils.getString("PrintAction", ".MACCELERATOR"));
        
        undoItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo",
                        "Undo", "Undo", "UndoAction", this, true, true, false));
        undoItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/undo_edit.gif")));
        
        redoItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo",
                        "Redo", "Redo", "RedoAction", this, true, true, false));
        redoItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/redo_edit.gif")));
        
        ActionMenuItem cutItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo", "Cut",
                        "Cut", "CutAction", this, true, true, false));
        cutItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/cut_edit.gif")));
        
        ActionMenuItem copyItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo", "Copy",
                        "Copy", "CopyAction", this, true, true, false));
        copyItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/copy_edit.gif")));
        
        ActionMenuItem pasteItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo", "Paste",
                        "Paste", "PasteAction", this, true, true, false));
        pasteItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/paste_edit.gif")));
        
        ActionMenuItem cutEditItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo", "Cut",
                        "Cut", "CutAction", this, true, true, false));
        cutEditItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/cut_edit.gif")));
        
        ActionMenuItem copyEditItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo", "Copy",
                        "Copy", "CopyAction", this, true, true, false));
        copyEditItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/copy_edit.gif")));
        
        ActionMenuItem pasteEditItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo", "Paste",
                        "Paste", "PasteAction", this, true, true, false));
        pasteEditItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/paste_edit.gif")));
        
        ActionMenuItem findItem = new ActionMenuItem(
                ActionFactory.createTextAction("Resources/MainPackage/LocaleInfo",
                        "Find...", "Find...", "FindAction", this, true, true, false));
        findItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/Text/Find16.png")));
        
        inviteItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/Messenger/LocaleInfo",
                        "Invite_to_Chat_Group...", "AddAction", this));
        
        ActionMenuItem historyItem = new ActionMenuItem(
                ActionFactory.createAction("Resources/Messenger/LocaleInfo",
                        "Chat_History...", "HistoryAction", this));
        
        inviteItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/NewItem.gif")));
        historyItem.setIcon(new ImageIcon(((Object) this).getClass().getResource("/Icons/history.gif")));
        
        fileMenu.add(saveItem);
        fileMenu.add(saveAsItem);
        fileMenu.add(new MenuSeparator());
        fileMenu.add(sendFileItem);
        fileMenu.add(printItem);
        fileMenu.add(new MenuSeparator());
        fileMenu.add(preferencesItem);
        fileMenu.add(new MenuSeparator());
        fileMenu.add(closeItem);
        
        menuBar.add(fileMenu);
        
        editMenu.add(undoItem);
        editMenu.add(redoItem);
        editMenu.add(new MenuSeparator());
        editMenu.add(cutEditItem);
        editMenu.add(copyEditItem);
        editMenu.add(pasteEditItem);
        editMenu.add(new MenuSeparator());
        editMenu.add(findItem);
        
        menuBar.add(editMenu);
        
        actionsMenu.add(inviteItem);
        actionsMenu.add(historyItem);
        
        menuBar.add(actionsMenu);
        
        // Only the File and Actions menus get this listener; undo and redo state is set by
        // updateUndoRedo instead.
        MenuEnableListener menuListener = new MenuEnableListener(this);
        fileMenu.addMenuListener(menuListener);
        actionsMenu.addMenuListener(menuListener);
        
        if (!application.isSandboxRestricted())
            menuBar.add(application.getMenuBuilder().getHelpMenu());
        
        // applyConfig later appends the emoticons item after this separator.
        contextMenu.add(cutItem);
        contextMenu.add(copyItem);
        contextMenu.add(pasteItem);
        contextMenu.add(new MenuSeparator());
    }

    JPopupMenu getContextMenu() {
        return contextMenu;
    }

    /**
     * Does nothing without a selected chat. Otherwise undo and redo follow the selected chat's
     * UndoManager, using its presentation names when enabled and the plain localized labels when
     * disabled.
     */
    void updateUndoRedo() {
        if (getSelectedChat() == null)
            return;
        
        UndoManager manager = getSelectedChat().getUndoManager();
        
        if (manager.canUndo()) {
            undoItem.setEnabled(true);
            undoItem.setText(manager.getUndoPresentationName());
        } else {
            undoItem.setEnabled(false);
            undoItem.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                    "Undo"));
        }
        if (manager.canRedo()) {
            redoItem.setEnabled(true);
            redoItem.setText(manager.getRedoPresentationName());
        } else {
            redoItem.setEnabled(false);
            redoItem.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                    "Redo"));
        }
    }

    /**
     * Close operation 0 is DO_NOTHING_ON_CLOSE, so Swing neither hides nor disposes the frame
     * itself, and closing is left to the registered WindowHandler.
     */
    private void initLayout() {
        contentPanel = new GradientHeaderPanel();
        setDefaultCloseOperation(0);
        addWindowListener(new WindowHandler(this));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel, "Center");
    }

    void onWindowDeactivated(WindowEvent event) {
        windowFocused = false;
        if (getSelectedChat() != null)
            getSelectedChat().deactivate();
    }

    void onWindowActivated(WindowEvent event) {
        // the menu bar is installed lazily on the first activation
        if (firstActivation) {
            initializeFrame();
            if (menuBar != null && getJMenuBar() != menuBar) {
                setJMenuBar(menuBar);
                menuBar.applyComponentOrientation(getComponentOrientation());
            }
            validate();
            firstActivation = false;
        } else
            needsAttention = false;

        windowFocused = true;
        // Restores the normal icon in place of the alert icon shown while the window was
        // unfocused.
        if (iconImage != null)
            setIconImage(iconImage);

        if (getSelectedChat() != null)
            getSelectedChat().focusInput();
        
    }

    final void onWindowClosing(WindowEvent event) {
        doClose(true);
    }

    public void closeCurrentChat() {
        getSelectedChat().closeChat(true);
    }

    /**
     * Closes only chats that have a tab. Taking a snapshot first keeps the loop valid if closing a
     * chat removes its tab.
     */
    public void doClose(boolean force) {
        ChatLinePanel[] chats = new ChatLinePanel[tabs.getTabCount()];
        for (int i = 0; i < tabs.getTabCount(); i++)
            chats[i] = (ChatLinePanel) tabs.getComponentAt(i);
        for (ChatLinePanel chat : chats)
            chat.closeChat(true);
        
    }

    /**
     * Is false while the window is hidden, even if the chat still has a tab.
     */
    public boolean containsChat(ChatLinePanel chat) {
        return isVisible() && indexOfTab((Component) chat) != -1;
    }

    /**
     * Records the chat so updateTitle lists it first. The TabBlinker instance is not kept.
     */
    private void setLastActiveChat(ChatLinePanel chat) {
        new TabBlinker(this, chat);
        lastActiveChat = chat;
    }

    /**
     * A message in an unselected tab marks that chat. While unfocused the window shows the alert
     * icon if one differs from the normal icon. The user is notified unless the chat is selected
     * in a focused window.
     */
    public void showChatMessage(ChatLinePanel chat, AlertType alertType, String text, ContactNode contact, String detail) {
        if (tabs.getSelectedComponent() != chat)
            setLastActiveChat(chat);
        
        if (!windowFocused && alertIconImage != null && alertIconImage != iconImage)
            setIconImage(alertIconImage);
        
        updateTitle();
        if (tabs.getSelectedComponent() != chat || !windowFocused)
            notifyMessage(alertType, text, contact, detail, this);
        
    }

    private void notifyMessage(AlertType alertType, String text, ContactNode contact, String detail, Window window) {
        chatManager.getStatusBar().notifyEvent(alertType, text, contact, detail, window, null);
        // When the desktop flash fails and the window is unfocused, the frame is raised with its
        // focusable state turned off for the moment.
        boolean flashWindow = application.getDesktopExtensions().flashWindow(this);
        // bring the window forward without stealing keyboard focus
        if (!windowFocused && !flashWindow) {
            setFocusableWindowState(false);
            toFront();
            setFocusableWindowState(true);
        }
        // Only an unfocused window is marked, so updateTitle then flashes it on title changes.
        if (!windowFocused)
            needsAttention = true;
        
    }

    /**
     * The window menu is created when the frame is shown and inserted at menu position 3, after
     * File, Edit and Actions. It is linked to the stay-on-top button, and that button's pin state
     * is synced. On hide the menu is removed, released and unlinked, so the next show builds a
     * fresh one.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            if (application.isTabbedApplication() && SystemUtils.isMacOS())
                PopupMenuUtils.setFullScreenEnabled(this, true);
            
            if (windowMenu == null) {
                windowMenu = application.getMenuBuilder().getWindowMenuHandler(this, false, true);
                if (windowMenu != null) {
                    menuBar.add(windowMenu.getWindowMenu(), 3);
                    windowMenu.getStayOnTopMenuItem().addActionListener(stayOnTopButton);
                    stayOnTopButton.updatePinState(PopupMenuUtils.isOnTop(this));
                }
            }
        } else if (windowMenu != null) {
            menuBar.remove(windowMenu.getWindowMenu());
            windowMenu.releaseWindowMenu();
            windowMenu.getStayOnTopMenuItem().removeActionListener(stayOnTopButton);
            windowMenu = null;
        }
    }

    /**
     * A missing tab is added, and it is selected only when activate is false. With activate true,
     * a hidden window is shown in the background and the method returns without raising or
     * selecting. A visible window that already has the tab returns at once. With activate false
     * the frame is shown, raised, deiconified and switched to the chat.
     */
    public void showChat(ChatLinePanel chat, boolean activate) {
        int inTabs = indexOfTab((Component) chat) != -1 ? 1 : 0;
        if (!isVisible() || inTabs == 0) {
            if (inTabs == 0)
                addTab(chat, !activate);
            
            if (activate) {
                if (!isVisible())
                    showInBackground(!application.isTabbedApplication()
                            || !SystemUtils.isMacOS());
                
                return;
            }
            setVisible(true);
        } else if (activate)
            return;
        
        toFront();
        // State 1 is Frame.ICONIFIED and 0 is Frame.NORMAL.
        if (getState() == 1)
            setState(0);
        
        tabs.setSelectedComponent(chat);
    }

    /**
     * With keep set the tab stays. The chat remains in chatPanels either way, and the frame is
     * hidden once no tabs are left.
     */
    public void hideChat(ChatLinePanel chat, boolean keep) {
        int index = indexOfTab((Component) chat);
        if (index != -1 && !keep)
            tabs.removeTabAt(index);
        
        if (tabs.getTabCount() == 0)
            setVisible(false);
        
    }

    /**
     * Wraps around: with three tabs and index 2 selected, index 0 is selected next.
     */
    public void selectNextTab() {
        if (tabs.getSelectedIndex() == tabs.getTabCount() - 1)
            tabs.setSelectedIndex(0);
        
        else
            tabs.setSelectedIndex(tabs.getSelectedIndex() + 1);
        
    }

    public AbstractAction getCloseAction() {
        return closeAction;
    }

    /**
     * Removes the tab and the list entry and clears lastActiveChat if it pointed here. The frame
     * is hidden once no tabs are left. Once no chats are owned at all, the position tracker is
     * told and the window is disposed.
     */
    public void removeChat(ChatLinePanel chat) {
        int index = indexOfTab((Component) chat);
        if (index != -1)
            tabs.removeTabAt(index);
        
        chatPanels.remove(chat);
        if (lastActiveChat == chat)
            lastActiveChat = null;
        
        if (tabs.getTabCount() == 0)
            setVisible(false);
        
        if (chatPanels.isEmpty()) {
            chatManager.getChatLineFramePos().windowClosed(this, 0);
            setVisible(false);
            dispose();
        }
    }

    /**
     * Every menu action is handled by the chat in the selected tab.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        getSelectedChat().actionPerformed(event);
    }
}
