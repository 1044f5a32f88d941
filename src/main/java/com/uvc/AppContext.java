package com.uvc;

import com.uvc.gui.StatusBar;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.ThreadPool;
import com.uvc.services.ThreadPoolInterface;

import common.UserPreferences;

/**
 * The application object that the modules are handed: the session, the thread pool,
 * the user's preferences and the main window's status bar.
 */
public class AppContext {

    private final GlobalPoolInterface globalPool;
    private final UserPreferences preferences;
    private final ThreadPool threadPool = new ThreadPool(4);
    private final StatusBar statusBar = new StatusBar();
    private volatile Object dragObject;

    public AppContext(GlobalPoolInterface globalPool, UserPreferences preferences) {
        this.globalPool = globalPool;
        this.preferences = preferences;
        if (preferences != null) {
            preferences.setApplication(this);
        }
    }

    public GlobalPoolInterface getGlobalPool() {
        return globalPool;
    }

    public ThreadPoolInterface getThreadPool() {
        return threadPool;
    }

    /**
     * Runs a queued follow-up request on a worker thread: its handler (a task made by
     * fetch.service.MessageFetcher.create). A request without a handler is ignored.
     */
    public void queueFetch(fetch.FetchRequest request) {
        if (request != null && request.getHandler() instanceof Runnable) {
            getThreadPool().invokeInBackground((Runnable) request.getHandler());
        }
    }

    public UserPreferences getUserPreferenceData() {
        return preferences;
    }

    public StatusBarInterface getStatusBar() {
        return statusBar;
    }

    private final com.uvc.services.DesktopExtensions desktopExtensions = new com.uvc.services.DesktopExtensions();

    /** Ties to the desktop: attention requests, notices, idle time, native files. */
    public com.uvc.services.DesktopExtensions getDesktopExtensions() {
        return desktopExtensions;
    }

    private volatile com.uvc.services.MessengerModuleInterface messengerModule;

    /** The messenger module (the contact list), once the start has created it. */
    public com.uvc.services.MessengerModuleInterface getMessengerModule() {
        return messengerModule;
    }

    public void setMessengerModule(com.uvc.services.MessengerModuleInterface messengerModule) {
        this.messengerModule = messengerModule;
    }

    private volatile com.uvc.services.AddressBookModuleInterface addressBookModule;

    /** The address-book module, once the start has created it. */
    private core.format.AutoFormatter autoFormatter;

    /** The formatter that turns addresses in message bodies into links (one for the program). */
    public synchronized Object getAutoFormatter() {
        if (autoFormatter == null) {
            autoFormatter = new core.format.AutoFormatter();
        }
        return autoFormatter;
    }

    public com.uvc.services.AddressBookModuleInterface getAddressBookModule() {
        return addressBookModule;
    }

    public void setAddressBookModule(com.uvc.services.AddressBookModuleInterface addressBookModule) {
        this.addressBookModule = addressBookModule;
    }

    /** The object being dragged inside the application (set when a drag starts), or null. */
    public Object getDragObject() {
        return dragObject;
    }

    public void setDragObject(Object dragObject) {
        this.dragObject = dragObject;
    }

    /** The text with each mail-merge field ([FirstName] ...) replaced by the contact's value of it. */
    public String formatForContact(com.uvc.data.ContactInfoData contact, String text) {
        String result = text;
        for (String name : resources.BundleLoader.mergeFieldNames) {
            String value = contact.getFieldValue(name);
            result = result.replace("[" + name + "]", value == null ? "" : value);
        }
        return result;
    }

    private final java.util.Map<Integer, java.util.List<com.uvc.module.ModuleItemHandlerInterface>> itemHandlers =
            new java.util.HashMap<>();

    /** Registers handler as an opener of items of the given type (100: mail messages, 0: contacts). */
    public synchronized void addModuleItemHandler(com.uvc.module.ModuleItemHandlerInterface handler, int itemType) {
        itemHandlers.computeIfAbsent(itemType, k -> new java.util.ArrayList<>()).add(handler);
    }

    /** The openers registered for items of the given type, in the order they registered; empty when none. */
    public synchronized com.uvc.module.ModuleItemHandlerInterface[] getModuleItemHandlers(int itemType) {
        java.util.List<com.uvc.module.ModuleItemHandlerInterface> handlers = itemHandlers.get(itemType);
        return handlers == null ? new com.uvc.module.ModuleItemHandlerInterface[0]
                : handlers.toArray(new com.uvc.module.ModuleItemHandlerInterface[0]);
    }

    /**
     * Whether the program runs under a security manager (as in a browser's sandbox), which keeps it
     * from local files, the desktop and native windows; a desktop run has none.
     */
    @SuppressWarnings("removal")
    public boolean isSandboxRestricted() {
        return System.getSecurityManager() != null;
    }

    private volatile boolean tabbedApplication;

    /** Whether the main window shows the modules and their item windows as tabs (false: separate windows). */
    public boolean isTabbedApplication() {
        return tabbedApplication;
    }

    public void setTabbedApplication(boolean tabbedApplication) {
        this.tabbedApplication = tabbedApplication;
    }

    private final com.uvc.gui.UndoManager undoManager = new com.uvc.gui.UndoManager();

    /** The history of the user's operations that Edit/Undo takes back. */
    public com.uvc.gui.UndoManager getUndoManager() {
        return undoManager;
    }

    private final java.util.Set<com.uvc.core.ApplicationInterface.ModuleType> activeModules =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Whether the module has been started (the user's account includes it). */
    public boolean isModuleActive(com.uvc.core.ApplicationInterface.ModuleType module) {
        return activeModules.contains(module);
    }

    public void setModuleActive(com.uvc.core.ApplicationInterface.ModuleType module, boolean active) {
        if (active) {
            activeModules.add(module);
        } else {
            activeModules.remove(module);
        }
    }

    private final java.util.Map<com.uvc.core.ApplicationInterface.ModuleType, java.util.List<com.uvc.module.ModuleActionComponentLinkInterface>> uiLinks =
            new java.util.HashMap<>();

    /** Registers items that another module puts into the menus of the given module. */
    public synchronized void addModuleUILink(com.uvc.core.ApplicationInterface.ModuleType module,
            com.uvc.module.ModuleActionComponentLinkInterface link) {
        uiLinks.computeIfAbsent(module, k -> new java.util.ArrayList<>()).add(link);
    }

    /** The items other modules put into the given module's menus, in the order they registered; empty when none. */
    public synchronized com.uvc.module.ModuleActionComponentLinkInterface[] getModuleUILinks(
            com.uvc.core.ApplicationInterface.ModuleType module) {
        return uiLinks.getOrDefault(module, java.util.List.of())
                .toArray(new com.uvc.module.ModuleActionComponentLinkInterface[0]);
    }

    private final java.util.Map<String, com.uvc.module.ModuleActionComponentLinkInterface> uiLinksByModule =
            new java.util.HashMap<>();

    /** Registers the items that module puts into the menus of the module into (see getModuleUILink). */
    public synchronized void addModuleUILink(com.uvc.core.ApplicationInterface.ModuleType module,
            com.uvc.core.ApplicationInterface.ModuleType into, com.uvc.module.ModuleActionComponentLinkInterface link) {
        addModuleUILink(into, link);
        uiLinksByModule.put(module + ">" + into, link);
    }

    /** The items module puts into the menus of the module into (e.g. the task module's "new task" in the mail menu), or null. */
    public synchronized com.uvc.module.ModuleActionComponentLinkInterface getModuleUILink(
            com.uvc.core.ApplicationInterface.ModuleType module, com.uvc.core.ApplicationInterface.ModuleType into) {
        return uiLinksByModule.get(module + ">" + into);
    }

    /** Reads mails from files (mail import). */
    public com.uvc.mail.MessageImporter getMessageImporter() {
        return new com.uvc.mail.MessageImporter();
    }

    /** Writes mails as RFC 822 text (mail export). */
    public com.uvc.mail.MessageExporter getMessageExporter() {
        return new com.uvc.mail.MessageExporter();
    }

    private volatile com.uvc.services.CalendarModuleInterface calendarModule;

    /** The calendar module, once the start has created it; null while the program runs without one. */
    public com.uvc.services.CalendarModuleInterface getCalendarModule() {
        return calendarModule;
    }

    public void setCalendarModule(com.uvc.services.CalendarModuleInterface calendarModule) {
        this.calendarModule = calendarModule;
    }

    /** The appointment drawn by the calendar module; null without a calendar module. */
    public java.awt.image.BufferedImage renderImage(calendar.data.ImageDescriptor entry, int width, int height) {
        com.uvc.services.CalendarModuleInterface calendar = calendarModule;
        return calendar == null ? null : calendar.renderImage(entry, width, height);
    }

    /** Whether the user may put the appointment into the calendar; false without a calendar module. */
    public boolean checkPermission(java.awt.Component parent, calendar.data.ImageDescriptor entry, Object data) {
        com.uvc.services.CalendarModuleInterface calendar = calendarModule;
        return calendar != null && calendar.checkPermission(parent, entry, data);
    }

    /** Stores the appointment through the calendar module (see CalendarModuleInterface); false without one. */
    public boolean saveContacts(int mode, com.uvc.data.ContactInfoData[] contacts, calendar.data.ImageDescriptor entry,
            Object extra, calendar.ics.RecurrenceRule rule, boolean notify) {
        com.uvc.services.CalendarModuleInterface calendar = calendarModule;
        if (calendar == null) {
            com.uvc.utils.UVCLogger.log(com.uvc.utils.UVCLogger.WARNING, "No calendar module: appointment not stored");
            return false;
        }
        return calendar.saveContacts(mode, contacts, entry, extra, rule, notify);
    }

    /**
     * Shows the preference pages in a modal dialog over owner; data is handed to each page. What the pages
     * applied is then written to the data folder.
     */
    public void showPreferenceDialog(java.awt.Window owner, com.uvc.module.PluggablePanelInterface[] panels, Object data) {
        new com.uvc.gui.PreferenceDialog(owner, panels, data).setVisible(true);
        savePreferences();
    }

    private final com.uvc.services.BrowserHandler browserHandler = new com.uvc.services.BrowserHandler();

    /** Opens web pages and telephone numbers with the desktop's programs. */
    public com.uvc.services.BrowserHandler getBrowserHandler() {
        return browserHandler;
    }

    private final com.uvc.services.MenuBuilder menuBuilder = new com.uvc.services.MenuBuilder();

    /** Builds the menus that all windows share (the Window menu). */
    public com.uvc.services.MenuBuilder getMenuBuilder() {
        return menuBuilder;
    }

    /** Writes the user's preferences (as the pages left them) to the data folder. */
    public void savePreferences() {
        savePreferences(false);
    }

    /** Writes the user's preferences to the data folder; reload reads them back from it afterwards. */
    public void savePreferences(boolean reload) {
        preferences.flush();
        if (reload) {
            preferences.reload();
        }
    }

    private final java.util.Map<com.uvc.core.ApplicationInterface.PluggablePanelType,
            java.util.List<java.util.function.Supplier<com.uvc.module.PluggablePanelInterface>>> panelFactories = new java.util.HashMap<>();

    /** Registers a maker of a panel that other modules plug into the given place (each window gets its own). */
    public synchronized void addPluggablePanel(com.uvc.core.ApplicationInterface.PluggablePanelType type,
            java.util.function.Supplier<com.uvc.module.PluggablePanelInterface> factory) {
        panelFactories.computeIfAbsent(type, k -> new java.util.ArrayList<>()).add(factory);
    }

    /** New panels for the given place, one of each registered kind; empty when none. */
    public synchronized com.uvc.module.PluggablePanelInterface[] getPluggablePanels(
            com.uvc.core.ApplicationInterface.PluggablePanelType type) {
        return panelFactories.getOrDefault(type, java.util.List.of()).stream()
                .map(java.util.function.Supplier::get).toArray(com.uvc.module.PluggablePanelInterface[]::new);
    }

    /** Brings the application's main window (the frame named "main") to the front, restoring it when iconified. */
    public void activate() {
        for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
            if ("main".equals(frame.getName()) && frame.isDisplayable()) {
                if (frame.getState() == java.awt.Frame.ICONIFIED) {
                    frame.setState(java.awt.Frame.NORMAL);
                }
                frame.toFront();
                frame.requestFocus();
            }
        }
    }

    private final java.util.Map<com.uvc.core.ApplicationInterface.ModuleType, java.util.List<com.uvc.core.RefreshScreenInterface>> screens =
            new java.util.EnumMap<>(com.uvc.core.ApplicationInterface.ModuleType.class);

    /** Registers a view of the module, to be told when the module's data is to be shown afresh. */
    public synchronized void addRefreshScreen(com.uvc.core.ApplicationInterface.ModuleType module,
            com.uvc.core.RefreshScreenInterface screen) {
        screens.computeIfAbsent(module, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(screen);
    }

    public synchronized void removeRefreshScreen(com.uvc.core.ApplicationInterface.ModuleType module,
            com.uvc.core.RefreshScreenInterface screen) {
        java.util.List<com.uvc.core.RefreshScreenInterface> views = screens.get(module);
        if (views != null) {
            views.remove(screen);
        }
    }

    /** Tells the module's registered views to show fresh data of the given kind. */
    public void refreshModule(com.uvc.core.ApplicationInterface.ModuleType module,
            com.uvc.core.RefreshScreenInterface.RefreshType type) {
        java.util.List<com.uvc.core.RefreshScreenInterface> views;
        synchronized (this) {
            views = new java.util.ArrayList<>(screens.getOrDefault(module, java.util.List.of()));
        }
        for (com.uvc.core.RefreshScreenInterface view : views) {
            view.refreshScreen(type, null);
        }
    }

    /** Tells the views of every module to show fresh data (the user's Refresh). */
    public void refresh() {
        for (com.uvc.core.ApplicationInterface.ModuleType module : com.uvc.core.ApplicationInterface.ModuleType.values()) {
            refreshModule(module, com.uvc.core.RefreshScreenInterface.RefreshType.NORMAL);
        }
    }

    /** Shows the print panels in a modal print dialog over owner (OK prints); preview also shows the first pages. */
    public void showPrintDialog(java.awt.Frame owner, com.uvc.module.PluggablePanelInterface[] panels, boolean preview, Object data) {
        new com.uvc.gui.PrintDialog(owner, panels, preview, data).setVisible(true);
    }

    private final com.uvc.mail.ProtocolFactory protocolFactory = new com.uvc.mail.ProtocolFactory();
    private final com.uvc.mail.MailSession mailSession = new com.uvc.mail.MailSession();
    private final com.uvc.mail.SmtpConnector smtpConnector = new com.uvc.mail.SmtpConnector();

    /** The mail sync's IMAP/POP3 access (sessions and IDLE watches). */
    private final java.util.Map<com.uvc.core.ApplicationInterface.SocketType, client.transfer.PeerSocketFactory> peerSockets =
            new java.util.EnumMap<>(com.uvc.core.ApplicationInterface.SocketType.class);
    private client.theme.EmoticonTheme emoticonTheme;

    /**
     * The sockets of the chat's file transfers of one kind. All kinds listen on the address of the
     * link to the server (loopback when not connected); the P2P kind has no engine of its own here.
     */
    public synchronized client.transfer.PeerSocketFactory getP2PSocketFactory(com.uvc.core.ApplicationInterface.SocketType type) {
        return peerSockets.computeIfAbsent(type, t -> new client.transfer.PeerSocketFactory(t, () -> {
            try {
                String address = globalPool instanceof client.session.ClientSession
                        ? ((client.session.ClientSession) globalPool).getLocalInfo().getAddress() : null;
                return address != null ? java.net.InetAddress.getByName(address) : java.net.InetAddress.getLoopbackAddress();
            } catch (java.io.IOException e) {
                return java.net.InetAddress.getLoopbackAddress();
            }
        }));
    }

    /** Whether the peer-to-peer engine is there: this program has none, file transfers go direct or through the relay. */
    public boolean isP2PModuleActive() {
        return false;
    }

    /**
     * Where a peer reaches this client for a file transfer: with host null this client's own
     * transfer listener ("host:port"); else the server's relay ("host:port" of the server host
     * and the setting relay.port, default 7701), through which host is reached.
     */
    public String getMyPeerAddress(String host) {
        if (host == null) {
            return getP2PSocketFactory(com.uvc.core.ApplicationInterface.SocketType.REGULAR).getMyPeerID(null);
        }
        client.session.ClientSession session = (client.session.ClientSession) globalPool;
        return session.getSender().getServerAddress() + ":" + session.getSetting("relay.port", "7701");
    }

    /**
     * Shows a module's detail panel (history, a message) in a window of its own, placed where the
     * position remembers that kind of window (unless the panel, told its window, shows it itself);
     * returns the window.
     */
    public com.uvc.services.WindowInterface showWindowDetailPanel(java.awt.Frame owner, com.uvc.module.AbstractDetailPanel panel,
            com.uvc.ui.support.FramePosition position) {
        com.uvc.ui.DetachedWindow window = new com.uvc.ui.DetachedWindow(owner, panel, position);
        window.pack();
        panel.initialize(window, null);
        if (!window.isVisible()) {
            window.setupWindowLocation(true, 0);
        }
        return window;
    }

    /** The module panel that showed last (e.g. the mail panel of a user, UserSelectPanel); null before any. */
    private volatile java.awt.Component shownModulePanel;

    /** A module's panel came on screen: it becomes the panel the program shows now. */
    public void modulePanelShown(java.awt.Component panel) {
        shownModulePanel = panel;
    }

    public java.awt.Component getShownModulePanel() {
        return shownModulePanel;
    }

    /**
     * Starts the user's audio/video broadcast from a chat line: the user picks its receivers in a
     * BroadcastRecipientsPanel (the chat line's participants recipientIds, all online contacts or
     * chosen users); OK gives the broadcast to the broadcast host (AccessService.getBroadcastController),
     * attached to the chat's window, and makes the chosen users its receivers. Nothing happens on a
     * machine without a broadcast host.
     */
    public void startBroadcast(String recipientIds, app.chat.ChatLinePanel chatLine) {
        if (!(messengerModule instanceof app.contacts.AccessService)) {
            return;
        }
        remote.view.PanelHost host = ((app.contacts.AccessService) messengerModule).getBroadcastController();
        if (host == null) {
            return;
        }
        app.messenger.broadcast.BroadcastRecipientsPanel panel = new app.messenger.broadcast.BroadcastRecipientsPanel(
                globalPool instanceof client.session.ClientSession ? (client.session.ClientSession) globalPool : null,
                recipientIds, chatLine, this);
        int answer = javax.swing.JOptionPane.showConfirmDialog(chatLine, panel.getPanel(), panel.getTitle(),
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE);
        if (answer != javax.swing.JOptionPane.OK_OPTION || !panel.doOk(true)) {
            return;
        }
        host.setActivePanel(panel, javax.swing.SwingUtilities.getWindowAncestor(chatLine));
        // recipients "0" stands for every online contact, who are not listed one by one
        if (panel.getAccessType() != 0) {
            updateBroadcast(panel.getRecipients());
        }
    }

    /**
     * The receivers of the running broadcast become the users of recipientIds (user codes separated
     * by commas, as a chat line lists its participants): each is (re)added to the broadcast host's
     * receivers; users who left are taken off by AccessService.removeRecipient.
     */
    public void updateBroadcast(String recipientIds) {
        if (!(messengerModule instanceof app.contacts.AccessService) || recipientIds == null) {
            return;
        }
        app.contacts.AccessService contacts = (app.contacts.AccessService) messengerModule;
        if (contacts.getBroadcastController() == null || contacts.getBroadcastController().getActivePanel() == null) {
            return;
        }
        for (String id : recipientIds.split(",")) {
            int userCode = com.uvc.utils.NumberUtils.parseInt(id.trim(), 0);
            if (userCode == 0) {
                continue;
            }
            // taken off first, so a user already receiving is not added twice
            contacts.removeRecipient(userCode);
            com.uvc.data.UserInfoData user = contacts.getUserInfoDataFromCode(userCode, null);
            contacts.addTransfer(new app.messenger.broadcast.LabeledValue(userCode,
                    user != null ? user.getHandle() : id.trim(), ""));
        }
    }

    /** Whether this machine can broadcast: outside a sandbox, with a capture device (microphone, line input). */
    public boolean isBroadcastAllowed() {
        if (isSandboxRestricted()) {
            return false;
        }
        javax.sound.sampled.Line.Info capture = new javax.sound.sampled.Line.Info(javax.sound.sampled.TargetDataLine.class);
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            if (javax.sound.sampled.AudioSystem.getMixer(info).isLineSupported(capture)) {
                return true;
            }
        }
        return false;
    }

    private volatile int userStatus;

    /** The user's messenger status as the status buttons set it: 0 online, 1 away, 2 busy, 3 invisible. */
    public void setStatus(int statusIndex) {
        userStatus = statusIndex;
    }

    public int getStatus() {
        return userStatus;
    }

    private static final String[] STATUS_KEYS = {"Online", "Away", "Busy", "Invisible"};

    /** Shows a module's status (0 online, 1 away, 2 busy, 3 invisible) in the status line's slot. */
    public void setModuleStatus(int slot, int statusIndex) {
        String key = STATUS_KEYS[Math.max(0, Math.min(STATUS_KEYS.length - 1, statusIndex))];
        statusBar.updateStatusBar(StatusBarInterface.ActionType.BUSYSTATUS, slot,
                com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", key),
                statusIndex == 0 ? StatusBarInterface.Status.CONNECTED : StatusBarInterface.Status.NOCHANGE, null);
    }

    /**
     * Tells the modules of an event about a user; event 100: the user became a contact (a request
     * was approved), so the folders the user shares may now show, and every module's views are
     * refreshed.
     */
    public void fireEvent(int event, int userCode, Object data) {
        if (event == 100) {
            refresh();
        }
    }

    /**
     * Asks the view to show fresh data of a module (moduleCode, e.g. 100 mail) for a user: its
     * refreshScreen(type, data) runs on the event thread after the events already queued.
     * dataCode names the changed record; the view finds what changed itself.
     */
    public void requestRefresh(int moduleCode, int dataCode, int userCode,
            com.uvc.core.RefreshScreenInterface screen, com.uvc.core.RefreshScreenInterface.RefreshType type, Object data) {
        if (screen == null) {
            return;
        }
        javax.swing.SwingUtilities.invokeLater(() -> screen.refreshScreen(type, data));
    }

    private com.uvc.services.SpellCheck spellCheck;

    /**
     * The spell checker: the word list of the setting spell.dictionary (default
     * /usr/share/dict/words) and the user's words in the data folder (spelling-words.txt).
     */
    public synchronized com.uvc.services.SpellCheck getSpellCheck() {
        if (spellCheck == null) {
            String list = globalPool instanceof client.session.ClientSession
                    ? ((client.session.ClientSession) globalPool).getSetting("spell.dictionary", "/usr/share/dict/words")
                    : "/usr/share/dict/words";
            java.io.File userWords = preferences != null ? new java.io.File(preferences.dataDirectory, "spelling-words.txt") : null;
            spellCheck = new com.uvc.services.SpellCheck(new java.io.File(list), userWords);
        }
        return spellCheck;
    }

    /** The emoticon theme of the chat windows. */
    public synchronized Object getEmoticonTheme() {
        if (emoticonTheme == null) {
            emoticonTheme = new client.theme.EmoticonTheme();
        }
        return emoticonTheme;
    }

    public com.uvc.mail.ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    /** The IMAP folder and message operations. */
    public com.uvc.mail.MailSession getMailSession() {
        return mailSession;
    }

    /** Direct sending over the accounts' SMTP servers. */
    public com.uvc.mail.SmtpConnector getSmtpConnector() {
        return smtpConnector;
    }
}
