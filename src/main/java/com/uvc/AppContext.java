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

    /** Shows the preference pages in a modal dialog over owner; data is handed to each page. */
    public void showPreferenceDialog(java.awt.Window owner, com.uvc.module.PluggablePanelInterface[] panels, Object data) {
        new com.uvc.gui.PreferenceDialog(owner, panels, data).setVisible(true);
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
