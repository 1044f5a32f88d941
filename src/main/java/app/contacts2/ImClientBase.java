/*
 * Serves as the base for one chat-network account client, holding its identity, connection
 * settings, presence icons and the window and session it reports to. Every capability method
 * returns a default "not done" value or does nothing until a concrete client overrides it, and
 * only approveContact and denyContact must be written. The static methods look up concrete client
 * classes by name through the caller's class loader, so a network whose library is absent is
 * simply reported as missing. Construct, then call initialize before showDialog, which needs the
 * frame and session set there.
 */
package app.contacts2;

import core.api.ChatPlugin;
import app.contacts.AccessService;
import app.contacts.ContactTreeController;
import app.contacts.ContactRequestDialog;
import app.model.ContactRecord;

import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.UVCLogger;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;

public abstract class ImClientBase implements ChatPlugin {
    /**
     * Network codes run 1 to 5. Only 1 to 4 are recognised by isLibraryAvailable, and only 3 and 4
     * by createClient.
     */
    public static final int PROTOCOL_MSN = 1;
    public static final int PROTOCOL_JOSCAR = 2;
    public static final int PROTOCOL_XMPP = 3;
    public static final int PROTOCOL_GOOGLE_TALK = 4;
    public static final int PROTOCOL_UNUSED_5 = 5;
    /**
     * Status codes (10 to 13) and state codes (20 to 27) use separate ranges, so a value from one
     * group never equals one from another.
     */
    public static final int STATUS_ONLINE = 10;
    public static final int STATUS_AWAY = 11;
    public static final int STATUS_BUSY = 12;
    public static final int STATUS_OFFLINE = 13;
    public static final int STATE_CONTACT = 20;
    public static final int STATE_ACTIVE = 21;
    public static final int STATE_IDLE = 22;
    public static final int STATE_BUSY = 23;
    public static final int STATE_AWAY = 24;
    public static final int STATE_INVISIBLE = 25;
    public static final int STATE_OTHER_26 = 26;
    public static final int STATE_OTHER_27 = 27;
    /**
     * Presence icons filled by loadIcons, except defaultIcon, which the constructor also sets.
     */
    public ImageIcon defaultIcon;
    public ImageIcon contactIcon;
    public ImageIcon activeIcon;
    public ImageIcon offlineIcon;
    public ImageIcon awayIcon;
    public ImageIcon busyIcon;
    public ImageIcon invisibleIcon;

    protected String accountId;
    protected String displayName;
    protected String statusMessage;
    protected AppContext handler;
    /**
     * The network code reported by getProtocolId; the short initialize leaves it 0.
     */
    protected int connectionType;
    protected String groupName;
    /**
     * connectionFlags and details are replaced together by setConnection.
     */
    protected int connectionFlags;
    protected String details;
    protected Frame parentFrame;
    protected AccessService session;

    /**
     * With this constructor accountId and displayName stay null until initialize runs.
     */
    public ImClientBase()
    {
        this(null, null);
    }

    public ImClientBase(String accountId, String statusMessage) {
        this.accountId = accountId;
        this.statusMessage = statusMessage;
        // The display name starts as the account id until setDisplayName changes it.
        this.displayName = accountId;
        this.defaultIcon = new ImageIcon(getClass().getResource("/Icons/Basic/UVBuddy16.png"));
    }

    public void onStart() {}
    public void onStop() {}
    public boolean isConnected() { return false; }
    public int getMaxLength() { return 720; }

    public void initialize(Frame parentFrame, String accountId, String displayName, AccessService session, ContactTreeController treeController, AppContext appContext)
    {
        // Forwards with no group, connection type 0, flags 0 and empty details.
        initialize(parentFrame, null, 0, accountId, displayName, 0, "", session, treeController, appContext);
    }

    public void initialize(Frame parentFrame, String groupName, int connectionType, String accountId, String displayName, int connectionFlags, String statusMessage, AccessService session, ContactTreeController treeController, AppContext appContext) {
        this.parentFrame = parentFrame;
        this.session = session;
        this.handler = appContext;
        this.accountId = accountId;
        this.groupName = groupName;
        this.connectionType = connectionType;
        // The display name is reset to the account id, and the status text argument is stored as
        // details, not as statusMessage.
        this.displayName = accountId;
        this.connectionFlags = connectionFlags;
        this.details = statusMessage;
    }

    public void setStatusMessage(String statusMessage) { this.statusMessage = statusMessage; }
    /** The conversation (chat session id of the protocol) the user's chat window shows now; null for none. */
    protected String activeConversation;
    public void setActiveConversation(String conversationId) { this.activeConversation = conversationId; }
    public String getStatusMessage() { return this.statusMessage; }
    public String getDisplayName() { return this.displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getAccountId() { return this.accountId; }
    public int getConnectionFlags() { return this.connectionFlags; }
    public String getDetails() { return this.details; }
    public void setConnection(int flags, String details) { this.connectionFlags = flags; this.details = details; }
    public int getFeatureFlags() { return 0; }

    /**
     * Returns null when the library check fails, when the code is not XMPP or Google Talk (MSN and
     * JOSCAR included), or when loading or instantiating throws. For example, code 3 loads the
     * XMPP class and calls its no-argument constructor.
     */
    public static ImClientBase createClient(Class source, int protocolType) {
        Class clientClass = null;
        if(!isLibraryAvailable(source, protocolType))
            return null;

        try {
            if (protocolType == PROTOCOL_XMPP) {
                clientClass = source.getClassLoader().loadClass("com.uvc.plugin.im.XMPPClient");
            } else if (protocolType == PROTOCOL_GOOGLE_TALK) {
                clientClass = source.getClassLoader().loadClass("com.uvc.plugin.im.GoogleTalkClient");
            } else {
                return null;
            }

            // newInstance needs an accessible no-argument constructor; any error here is caught
            // below and logged.
            return (ImClientBase)clientClass.newInstance();
        } catch (Throwable ex) {
            // Catching Throwable also covers class-loading errors such as a missing dependency, so
            // a broken library yields null instead of stopping the caller.
            UVCLogger.log(ex, "getIMClient: " + ex, false);
            return null;
        }
    }

    /**
     * True when either network that createClient can build is present; MSN and JOSCAR do not
     * count.
     */
    public static boolean isSupported(Class source) {
        return (isLibraryAvailable(source, PROTOCOL_XMPP) || isLibraryAvailable(source, PROTOCOL_GOOGLE_TALK));
    }

    /**
     * Only checks that the class loads through the caller's class loader, without creating an
     * instance. Any code other than 1 to 4, and any load failure, gives false.
     */
    public static boolean isLibraryAvailable(Class source, int protocolType) {
        try {
            if (protocolType == PROTOCOL_MSN) {
                source.getClassLoader().loadClass("com.uvc.plugin.im.MSNClient");
                return true;
            } else if (protocolType == PROTOCOL_JOSCAR) {
                source.getClassLoader().loadClass("net.kano.joscar.JoscarTools");
                return true;
            } else if (protocolType == PROTOCOL_XMPP) {
                source.getClassLoader().loadClass("com.uvc.plugin.im.XMPPClient");
                return true;
            } else if (protocolType == PROTOCOL_GOOGLE_TALK) {
                source.getClassLoader().loadClass("com.uvc.plugin.im.GoogleTalkClient");
                return true;
            } else {
                return false;
            }
        } catch (Throwable ex) {
            return false;
        }
    }

    protected void showDialog(String title, String message) {
        // parentFrame and session come from initialize; if it has not run, session is null and the
        // next line throws.
        ContactRequestDialog dialog = new ContactRequestDialog(parentFrame, false, session, this, title, message, 0, message);
        // The window is registered with the session before it is shown.
        session.trackWindow(dialog);

        dialog.setVisible(true);
    }

    public void onStateChanged(boolean isActive) {}

    public boolean isAllowed(String protocol) {
        return true;
    }

    /**
     * Reloads all seven icons, passing the properties and size flag to IconLoader for the six
     * presence icons. When i is non-zero the observer is attached to those six, but not to
     * defaultIcon.
     */
    public void loadIcons(Properties props, boolean largeIcons, int i, ImageObserver observer) {
        defaultIcon = new ImageIcon(getClass().getResource("/Icons/Basic/UVBuddy16.png"));
        contactIcon = IconLoader.loadIcon("MessengerIconContact", getClass(), props, largeIcons);
        activeIcon = IconLoader.loadIcon("MessengerIconActive", getClass(), props, largeIcons);
        offlineIcon = IconLoader.loadIcon("MessengerIconOffline", getClass(), props, largeIcons);
        busyIcon = IconLoader.loadIcon("MessengerIconBusy", getClass(), props, largeIcons);
        awayIcon = IconLoader.loadIcon("MessengerIconAway", getClass(), props, largeIcons);
        invisibleIcon = IconLoader.loadIcon("MessengerIconInvisible", getClass(), props, largeIcons);
        if (i != 0) {
            contactIcon.setImageObserver(observer);
            activeIcon.setImageObserver(observer);
            offlineIcon.setImageObserver(observer);
            busyIcon.setImageObserver(observer);
            awayIcon.setImageObserver(observer);
            invisibleIcon.setImageObserver(observer);
        }
    }

    /**
     * Can be null after the no-argument constructor until initialize runs.
     */
    public String toString() { return this.displayName; }

    // Maps a presence code to the matching buddy icon resource.
    public URL getIconUrl(int status) {
        // For example, 56 and 59 both give the away image, while any unlisted value, including
        // STATUS_ONLINE (10), falls to the plain buddy image.
        switch (status) {
            case 51:
                return getClass().getResource("/Icons/Basic/UVBuddyOffline.png");
            case 57:
                return getClass().getResource("/Icons/Basic/UVBuddyBusy.png");
            case 56:
            case 59:
                return getClass().getResource("/Icons/Basic/UVBuddyAway.png");
            default:
                return getClass().getResource("/Icons/Basic/UVBuddy.png");
        }
    }

    public ImageIcon getDefaultIcon() { return this.defaultIcon; }
    public ImageIcon getContactIcon(String iconPath) { return null; }
    public URL getAboutUrl() { return null; }
    public boolean canShowProfile(String contactAddr, Window source) { return false; }
    public UserInfoData getUserInfo(String contactAddr, String source, Window parent) { return null; }

    /**
     * These contact and group operations return false by default, meaning nothing was done; a
     * network client overrides the ones its protocol handles.
     */
    public boolean addContact(String contactAddr, String source, boolean zero) { return false; }
    public boolean renameContact(String oldName, String newName) { return false; }
    public boolean removeContact(String contactAddr, String source) { return false; }
    public boolean addContactToGroup(String contactAddr, String source, String group, String intent) { return false; }
    public boolean moveContactToGroup(String contactAddr, String groupFrom, String groupTo, String intent) { return false; }
    public boolean updateContact(String contactAddr, String source, String sub1, String sub2, String sub3, String sub4) { return false; }
    /**
     * Every concrete client must supply the answers to an incoming contact request.
     */
    public abstract void approveContact(String contactAddr, String name);
    public abstract void denyContact(String contactAddr, String name);
    /**
     * Default true; because canInvite negates this, the base class reports that invitations are
     * not possible.
     */
    public boolean isExternal() { return true; }

    /**
     * The supports* defaults claim groups, status, file transfer, history and encryption, but not
     * avatars; a subclass overrides what its network lacks.
     */
    public boolean supportsGroups() {
        return true;
    }

    public boolean supportsAvatars() {
        return false;
    }

    public boolean supportsStatus() {
        return true;
    }

    public String getStatusText(String handle, int status) {
        return "";
    }

    /**
     * Returns false until a network client provides the transfer.
     */
    public boolean sendFile(String contactAddr, String source, String path, int length) {
        return false;
    }

    public boolean renameGroup(String oldGroup, String newGroup) {
        return false;
    }

    public boolean syncContacts(String[] emails, String[] names, boolean zero) {
        return false;
    }

    public boolean deleteGroup(String groupName, String zero) {
        return false;
    }

    public boolean setContactNote(String contactAddr, String source, String note) {
        return false;
    }

    public void setAwayMessage(String awayMsg) { }

    public boolean requestPresence(String contactAddr, boolean zero) {
        return false;
    }

    public boolean authorizeContact(String entryName, String zero, boolean zero2) {
        return false;
    }

    public boolean supportsFileTransfer() {
        return true;
    }

    public boolean supportsHistory() {
        return true;
    }

   public boolean supportsEncryption() {
       return true;
   }

     public boolean sendFormatted(String message, String imageUrl, AttributeSet smileyDict) {
        return false;
    }

    public boolean appendFormatted(String message, String imageUrl, AttributeSet smileyDict) {
        return false;
    }

    /** The network of the account (PROTOCOL_MSN ... ; 0 for the program's own). */
    public int getProtocolId() { return this.connectionType; }

    /** Sends text with its style into the conversation; false when it could not go (a network client overrides). */
    public boolean sendMessage(String conversation, String text, AttributeSet style) { return false; }

    /** Tells the conversation that the user is typing (stopped: no longer); a network client overrides. */
    public void sendTyping(String conversation, boolean stopped) { }

    /** The chat window closes: the conversation's queued messages go and the user leaves it (a network client overrides). */
    public void sendPending(String conversation) { }

    /** Whether more users can be invited into a chat on this network: the program's own network can. */
    public boolean canInvite() { return !isExternal(); }

    /**
     * These record and file callbacks do nothing here; a subclass overrides the ones it needs to
     * react to.
     */
    public void transferFile(ContactRecord record, File file) {

    }

    public void onRecordAdded(ContactRecord record) {

    }

    public void onRecordUpdated(ContactRecord record) {

    }

    public void onRecordRemoved(ContactRecord record) {

    }

    public void onRecordReceived(ContactRecord record) {

    }

    public void onStatusUpdate(String mediaUrl) {

    }

    public void receiveFile(String path, File preview, String previewType) {

    }
}
