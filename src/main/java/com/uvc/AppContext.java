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
}
