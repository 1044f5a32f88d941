package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The signed-in user's preferences, kept as a properties file in the data folder. */
public class UserPreferences implements com.uvc.services.UserPreferenceDataInterface {

    private final File file;
    private final Properties properties = new Properties();

    public UserPreferences(File dataFolder) {
        file = new File(dataFolder, "preferences.properties");
        dataDirectory = dataFolder.getPath();
        attachmentRoot = new File(dataFolder, "Attachments").getPath();
        attachmentDir = attachmentRoot;
        storageDir = attachmentRoot;
        reload();
    }

    public void reload() {
        properties.clear();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        readSettings();
    }

    /** Media page: first port of the 20 that calls use (fixed ports), and whether they are fixed. */
    public int mediaStartPort;
    public boolean useFixedMediaPorts;
    /** Media page: whether calls announce forcedMediaIp instead of this machine's address. */
    public boolean forceMediaIp;
    public String forcedMediaIp;
    /** Media page: index of the connection speed (ConnectionSpeedText). */
    public int connectionSpeed;

    /** Message page: seconds until a shown message is marked read (-1: never). */
    public int markAsReadDelay;
    /** Message page: option bits; bits 0-1 = 1 composes plain text instead of rich text. */
    public int messageOptions;
    /** Message page: the compose font as formatFont wrote it ("" for none). */
    public String messageFontSpec;
    /** Message page: user whose shared address book completes addresses (0: none). */
    public int autoCompleteUserCode;
    /** Message page: whether the "add recipient to the address book" notice is hidden. */
    public boolean hideAddRecipient;
    /** Message page: 1 asks a read receipt for new messages by default. */
    public int defaultReadReceipt;
    /** Message page: index of the message body font size (FontSizeText). */
    public int messageBodyFontSize;

    /** Chat page: the chat colors and fonts as BubbleStyle.toStyleString wrote them ("" for the default look). */
    public String chatStyle;
    /** Chat page: 0 shows emoticons as pictures. */
    public int emoticonMode;
    /**
     * Chat page: option bits; 1 time stamps, 2 name on the message's line, 4 a header on every message
     * (lines not merged), 8 no sound on a message, 16 no bubbles.
     */
    public int chatFlags;
    /** Chat page: emoticons scale with the text. */
    public boolean autoScale;
    /** Chat page: the chat uses the user's own font sizes instead of the sender's. */
    public boolean overrideFont;
    /** Chat page: spell check bits; 2 turns spell checking of the input off. */
    public int spellFlags;
    /** Chat page: window bits; 1 opens chats as tabs of one window. */
    public int tabFlags;
    /** Chat page: files sent to the user are accepted without asking. */
    public boolean autoApprove;
    /** Chat page: the folder received files are stored in. */
    public String directory;

    /** Messenger alerts: pop-up notices (messages, chats, contacts coming online, sent messages) and sounds. */
    public boolean showMessagePopup, showChatPopup, showOnlinePopup, showSentPopup;
    public boolean playAlertSound, playBeepSound, playChatSound, playInstantMessageSound, playNewMessagesSound,
            playOnlineSound, playRequestSound, playSentSound;
    /** Messenger alerts: no notices at all; option bits; mute bits of the away (56) and busy (57) states for pop-ups and sounds. */
    public boolean suppressNotifications;
    public int optionFlags, popupMuteFlags56, popupMuteFlags57, soundMuteFlags56, soundMuteFlags57;
    /** Contact list: view type, view mode, sort mode, font size index, whether other IM accounts are hidden, messenger bits. */
    public int viewType, viewMode, sortMode, fontSizeIndex, messengerFlags;
    public boolean hideOffline;
    /** Contact list: minutes without input until the status turns idle (0: never); chat window mode (0: separate windows). */
    public int idleMinutes;
    /** Accounts page: the user may not add, edit or delete accounts (set by an administrator). */
    public boolean accountsLocked;
    /** The handle the user signed in with (messages the user sends carry it); null until signed in. */
    public volatile String myName;
    /** The signed-in user's key for encrypted messages (0, the default key, until set at sign-in). */
    public volatile int encryptionKey;

    public int getEncryptionKey() {
        return encryptionKey;
    }
    /** The user's name as the server gave it at sign-in; null until signed in. */
    public volatile String displayName;

    /** The signed-in user's first and last name and mail address (empty until sign-in fills them). */
    public volatile String firstName = "", lastName = "", emailAddress = "";

    /** The name the mail view gives the messages of no mail account (the user's own inbox). */
    public final String defaultLabel = com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "My_Inbox");

    /** The font families the message views offer, and the index of the one the user chose. */
    public final String[] fontFamilies = {"Dialog", "SansSerif", "Serif", "Monospaced"};
    public int fontIndex;

    /** The module item handlers and message view hosts that follow these preferences (the mail view). */
    private final java.util.List<Object> prefHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<Object> viewHosts = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void registerHandler(com.uvc.module.ModuleItemHandlerInterface handler) {
        if (!prefHandlers.contains(handler)) {
            prefHandlers.add(handler);
        }
    }

    public void removeListener(Object handler) {
        prefHandlers.remove(handler);
    }

    public void registerViewHost(shared.view.MessageViewHost host) {
        if (!viewHosts.contains(host)) {
            viewHosts.add(host);
        }
    }

    public void removeWatcher(Object host) {
        viewHosts.remove(host);
    }

    /** The registered handlers and view hosts, in the order they registered. */
    public java.util.List<Object> getHandlers() {
        return java.util.List.copyOf(prefHandlers);
    }

    public java.util.List<Object> getViewHosts() {
        return java.util.List.copyOf(viewHosts);
    }
    /** Contact list: the user may not add or delete contacts (set by an administrator). */
    public boolean restrictedAccess;

    /** The data folder; the root of the accounts' attachment folders; where attached and locally kept files go. */
    public final String dataDirectory;
    public final String attachmentRoot;
    public final String attachmentDir;
    public final String storageDir;

    /** Message list: grid lines, 0 none, 1 vertical, 2 horizontal, 3 both. */
    public int gridLineStyle;
    /** Message body bits: 1 turns off the automatic formatting of the text, 2 also while typing. */
    public int themeFlags;
    /** Message list tooltips: 0 the standard tooltip of the cell, other values the row's detail bubble. */
    public int tooltipStyle;
    /** Opening a message shows it in a window of its own (desktop runs). */
    public boolean openMessageWindows;
    /** Message toolbar: show the "claim ticket" button. */
    public boolean showClaimTicketButton;
    /** Users whose shared address books also complete addresses when composing (0: none). */
    public int extraAddressBookId, otherAddressBookId;
    /** User whose mail the user handles as a delegate (0: none): the inbox then also lists it. */
    public int delegateUserCode;
    /** Country calling code put in front of numbers without one when calling ("" for none). */
    public String countryCode;
    /**
     * Message list colors: rrggbb texts separated by commas, read by getColor; slot 1 is the rows'
     * background, slot 2 the grid lines (an empty slot keeps the look's color).
     */
    public String colors;

    /** Takes the settings the preference pages show from the file's properties (defaults for those missing). */
    private void readSettings() {
        mediaStartPort = intSetting("MediaStartPort", 6970);
        useFixedMediaPorts = Boolean.parseBoolean(properties.getProperty("UseFixedMediaPorts", "false"));
        forceMediaIp = Boolean.parseBoolean(properties.getProperty("ForceMediaIP", "false"));
        forcedMediaIp = properties.getProperty("ForcedMediaIP");
        connectionSpeed = intSetting("ConnectionSpeed", 0);
        markAsReadDelay = intSetting("MarkAsReadDelay", 5);
        messageOptions = intSetting("MessageOptions", 0);
        messageFontSpec = properties.getProperty("MessageFont", "");
        autoCompleteUserCode = intSetting("AutoCompleteUserCode", 0);
        hideAddRecipient = Boolean.parseBoolean(properties.getProperty("HideAddRecipient", "false"));
        defaultReadReceipt = intSetting("DefaultReadReceipt", 0);
        messageBodyFontSize = intSetting("MessageBodyFontSize", 2);
        chatStyle = properties.getProperty("ChatStyle", "");
        emoticonMode = intSetting("EmoticonMode", 0);
        chatFlags = intSetting("ChatFlags", 0);
        autoScale = Boolean.parseBoolean(properties.getProperty("AutoScaleEmoticons", "false"));
        overrideFont = Boolean.parseBoolean(properties.getProperty("OverrideFontSize", "false"));
        spellFlags = intSetting("SpellFlags", 0);
        tabFlags = intSetting("TabFlags", 0);
        autoApprove = Boolean.parseBoolean(properties.getProperty("AutoApproveFiles", "false"));
        directory = properties.getProperty("DownloadDirectory", System.getProperty("user.home"));
        showMessagePopup = Boolean.parseBoolean(properties.getProperty("ShowMessagePopup", "true"));
        showChatPopup = Boolean.parseBoolean(properties.getProperty("ShowChatPopup", "true"));
        showOnlinePopup = Boolean.parseBoolean(properties.getProperty("ShowOnlinePopup", "true"));
        showSentPopup = Boolean.parseBoolean(properties.getProperty("ShowSentPopup", "true"));
        playAlertSound = Boolean.parseBoolean(properties.getProperty("PlayAlertSound", "true"));
        playBeepSound = Boolean.parseBoolean(properties.getProperty("PlayBeepSound", "true"));
        playChatSound = Boolean.parseBoolean(properties.getProperty("PlayChatSound", "true"));
        playInstantMessageSound = Boolean.parseBoolean(properties.getProperty("PlayInstantMessageSound", "true"));
        playNewMessagesSound = Boolean.parseBoolean(properties.getProperty("PlayNewMessagesSound", "true"));
        playOnlineSound = Boolean.parseBoolean(properties.getProperty("PlayOnlineSound", "true"));
        playRequestSound = Boolean.parseBoolean(properties.getProperty("PlayRequestSound", "true"));
        playSentSound = Boolean.parseBoolean(properties.getProperty("PlaySentSound", "true"));
        suppressNotifications = Boolean.parseBoolean(properties.getProperty("SuppressNotifications", "false"));
        optionFlags = intSetting("OptionFlags", 0);
        popupMuteFlags56 = intSetting("PopupMuteFlags56", 0);
        popupMuteFlags57 = intSetting("PopupMuteFlags57", 0);
        soundMuteFlags56 = intSetting("SoundMuteFlags56", 0);
        soundMuteFlags57 = intSetting("SoundMuteFlags57", 0);
        viewType = intSetting("ViewType", 0);
        viewMode = intSetting("ViewMode", 0);
        sortMode = intSetting("SortMode", 0);
        fontSizeIndex = intSetting("FontSizeIndex", 0);
        messengerFlags = intSetting("MessengerFlags", 0);
        idleMinutes = intSetting("IdleMinutes", 10);
        hideOffline = Boolean.parseBoolean(properties.getProperty("HideOffline", "false"));
        accountsLocked = Boolean.parseBoolean(properties.getProperty("AccountsLocked", "false"));
        restrictedAccess = Boolean.parseBoolean(properties.getProperty("RestrictedAccess", "false"));
        gridLineStyle = intSetting("GridLineStyle", 0);
        themeFlags = intSetting("ThemeFlags", 0);
        tooltipStyle = intSetting("TooltipStyle", 0);
        openMessageWindows = Boolean.parseBoolean(properties.getProperty("OpenMessageWindows", "false"));
        showClaimTicketButton = Boolean.parseBoolean(properties.getProperty("ShowClaimTicketButton", "false"));
        extraAddressBookId = intSetting("ExtraAddressBookId", 0);
        otherAddressBookId = intSetting("OtherAddressBookId", 0);
        delegateUserCode = intSetting("DelegateUserCode", 0);
        countryCode = properties.getProperty("CountryCode", "");
        colors = properties.getProperty("ListColors", "");
        transferMode = intSetting("TransferMode", 0);
        proxyEnabled = Boolean.parseBoolean(properties.getProperty("ProxyEnabled", "false"));
        encryptionEnabled = Boolean.parseBoolean(properties.getProperty("EncryptionEnabled", "false"));
        p2pPolicy = intSetting("P2PPolicy", 0);
        readComposeSettings();
    }

    /**
     * Whether the user marked this computer as shared (setting "SharedComputer"): mail is then
     * synchronised by the server rather than fetched to this machine.
     */
    public boolean isSharedComputer() {
        return Boolean.parseBoolean(properties.getProperty("SharedComputer", "false"));
    }

    /** How chat file transfers connect: 0 automatic, 1 direct only, 2 always through the server's relay (client.transfer.TransferHeader). */
    public int transferMode;
    /** This client asks its peers to send files through the server's relay (it cannot be reached directly). */
    public boolean proxyEnabled;
    /** This client asks for encrypted file transfers. */
    public boolean encryptionEnabled;
    /** The peer-to-peer policy this client tells its peers (0: none). */
    public int p2pPolicy;

    /** The largest file (bytes) the server's relay passes on: the setting "TunnelProxySizeLimit", default 50 MB. */
    public long getTunnelProxySizeLimit() {
        try {
            return Long.parseLong(properties.getProperty("TunnelProxySizeLimit", "52428800"));
        } catch (NumberFormatException e) {
            return 52428800L;
        }
    }

    /**
     * The user's categories of a view (setting "Categories.<VIEW>": one category a line,
     * "code<TAB>name<TAB>rrggbb"); none when the user made none.
     */
    public synchronized com.uvc.data.CategoryData[] getCategoryData(com.uvc.data.CategoryData.ViewType type) {
        String text = properties.getProperty("Categories." + type.name(), "");
        java.util.List<com.uvc.data.CategoryData> list = new java.util.ArrayList<>();
        for (String line : text.split("\n")) {
            String[] parts = line.split("\t");
            if (parts.length < 3 || parts[1].isEmpty()) {
                continue;
            }
            java.awt.Color color;
            try {
                color = new java.awt.Color(Integer.parseInt(parts[2], 16));
            } catch (NumberFormatException e) {
                color = java.awt.Color.gray;
            }
            list.add(new com.uvc.data.CategoryData(com.uvc.utils.NumberUtils.parseInt(parts[0], 0), parts[1], color));
        }
        return list.toArray(new com.uvc.data.CategoryData[0]);
    }

    /** Keeps the categories of a view (written by flush()). */
    public synchronized void setCategoryData(com.uvc.data.CategoryData.ViewType type, com.uvc.data.CategoryData[] categories) {
        StringBuilder text = new StringBuilder();
        for (com.uvc.data.CategoryData c : categories) {
            if (text.length() > 0) {
                text.append('\n');
            }
            java.awt.Color color = c.color != null ? c.color : java.awt.Color.gray;
            text.append(c.code).append('\t').append(c.name.replace('\t', ' ').replace('\n', ' '))
                    .append('\t').append(String.format("%06x", color.getRGB() & 0xffffff));
        }
        properties.setProperty("Categories." + type.name(), text.toString());
    }

    /** The text sizes of the message view (factors); zoomIndex (setting "ZoomIndex") picks the one in use. */
    public final float[] zoomFactors = {0.75f, 0.9f, 1.0f, 1.15f, 1.3f, 1.5f, 2.0f};
    public int zoomIndex;

    /** The largest file (bytes) that may be attached to a message being written: setting "MaxAttachmentSize", default 25 MB. */
    public int maxAttachmentSize;

    /** The busy indicator the program shows while it works (setting "BusyStyle", a name of IndicatorStyle). */
    public com.uvc.ui.IndicatorStyle busyStyle;

    /** Reads the settings of the compose window (called from readSettings). */
    private void readComposeSettings() {
        zoomIndex = Math.max(0, Math.min(zoomFactors.length - 1, intSetting("ZoomIndex", 2)));
        maxAttachmentSize = intSetting("MaxAttachmentSize", 26214400);
        try {
            busyStyle = com.uvc.ui.IndicatorStyle.valueOf(properties.getProperty("BusyStyle", "DEFAULT"));
        } catch (IllegalArgumentException e) {
            busyStyle = com.uvc.ui.IndicatorStyle.DEFAULT;
        }
    }

    /**
     * The largest file (bytes) the user may store of a kind (100: mail attachments; -1: any): setting
     * "FileSizeLimit.<kind>", else "FileSizeLimit", default 25 MB.
     */
    public long getFileSizeLimit(int kind) {
        String value = properties.getProperty("FileSizeLimit." + kind, properties.getProperty("FileSizeLimit", "26214400"));
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 26214400L;
        }
    }

    /** The folder received files are stored in (the chat page's directory). */
    public String getDownloadDirectory() {
        return directory;
    }

    private int intSetting(String key, int def) {
        return com.uvc.utils.NumberUtils.parseInt(properties.getProperty(key), def);
    }

    /**
     * A font and color as one text: "family,style,sizeIndex,rrggbb" (sizeIndex 0-6 is the HTML font
     * size minus one); "" for no font.
     */
    public static String formatFont(java.awt.Font font, int sizeIndex, java.awt.Color color) {
        if (font == null)
            return "";
        String rgb = color == null ? "" : String.format("%06x", color.getRGB() & 0xffffff);
        return font.getFamily() + ',' + font.getStyle() + ',' + sizeIndex + ',' + rgb;
    }

    /** The font of a formatFont text, at the point size of its HTML size; null for none. */
    public static java.awt.Font parseFont(String spec) {
        String[] parts = spec == null ? new String[0] : spec.split(",", -1);
        if (parts.length < 3 || parts[0].isEmpty())
            return null;
        int style = com.uvc.utils.NumberUtils.parseInt(parts[1], java.awt.Font.PLAIN);
        int sizeIndex = Math.max(0, Math.min(6, com.uvc.utils.NumberUtils.parseInt(parts[2], 2)));
        int points = Math.round(new javax.swing.text.html.StyleSheet().getPointSize(sizeIndex + 1));
        return new java.awt.Font(parts[0], style, points);
    }

    /** The color in the given slot of a comma-separated list of rrggbb texts; null when the slot is empty or missing. */
    public static java.awt.Color getColor(String colors, int slot) {
        String[] parts = colors == null ? new String[0] : colors.split(",", -1);
        if (slot < 0 || slot >= parts.length || parts[slot].trim().isEmpty())
            return null;
        try {
            return new java.awt.Color(Integer.parseInt(parts[slot].trim(), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The color of a formatFont text; null when it has none. */
    public static java.awt.Color parseColor(String spec) {
        String[] parts = spec == null ? new String[0] : spec.split(",", -1);
        if (parts.length < 4 || parts[3].isEmpty())
            return null;
        try {
            return new java.awt.Color(Integer.parseInt(parts[3], 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A store of the user's properties (both kept in this file, each under its own prefix). */
    public com.uvc.utils.PreferenceProperties getUserProperties(StoreType store) {
        return new com.uvc.utils.PreferenceProperties(properties, store == StoreType.LOCALSTORE ? "local." : "remote.");
    }

    /** The users of the user's account (the session's list) and the signed-in user's code. */
    private volatile java.util.List<com.uvc.data.UserInfoData> users = java.util.List.of();
    private volatile int ownUserCode;

    /** Keeps the users of the account as the session loaded them. */
    public void setUsers(int ownUserCode, java.util.List<com.uvc.data.UserInfoData> users) {
        this.ownUserCode = ownUserCode;
        this.users = java.util.List.copyOf(users);
    }

    /**
     * The access entry of a user for a module's shared folders: the access level the session
     * loaded for that user (UserInfoData.getAccessType, low four bits: 1 read only, 2 full);
     * level 0 for a user not loaded. moduleCode names the module asked about (100: mail);
     * create makes an entry of level 0 rather than null when the user has none.
     */
    public base.AccessEntry getAccessEntry(int moduleCode, int userCode, boolean create) {
        for (com.uvc.data.UserInfoData user : users) {
            if (user.getUserCode() == userCode && user.getAccessType() != 0) {
                return new base.AccessEntry(userCode, user.getAccessType(), null);
            }
        }
        return create ? new base.AccessEntry(userCode, 0, null) : null;
    }

    /** The access entries of every other user who gave access (level not 0), for the module. */
    public base.AccessEntry[] getAccessEntries(int moduleCode) {
        java.util.List<base.AccessEntry> entries = new java.util.ArrayList<>();
        for (com.uvc.data.UserInfoData user : users) {
            if (user.getUserCode() != ownUserCode && user.getAccessType() != 0) {
                entries.add(new base.AccessEntry(user.getUserCode(), user.getAccessType(), null));
            }
        }
        return entries.toArray(new base.AccessEntry[0]);
    }

    /** Whether a folder of the module's kind of that user is known (includeShared: also the shared ones). */
    public boolean hasAccessRecord(com.uvc.data.GroupFolderData.RecordType type, boolean includeShared, int userCode) {
        for (com.uvc.data.GroupFolderData folder : getGroupFolderData(type, includeShared)) {
            if (folder.getUserCode() == userCode) {
                return true;
            }
        }
        return false;
    }

    /** The users of the given type (0: all), with or without the signed-in user, sorted by name if asked. */
    public java.util.List<com.uvc.data.UserInfoData> getUsers(int type, boolean includeSelf, boolean sortByName) {
        java.util.List<com.uvc.data.UserInfoData> list = new java.util.ArrayList<>();
        for (com.uvc.data.UserInfoData user : users) {
            if ((type == 0 || user.getType() == type) && (includeSelf || user.getUserCode() != ownUserCode))
                list.add(user);
        }
        if (sortByName)
            list.sort(java.util.Comparator.comparing(u -> String.valueOf(u.getPreferredDisplayName()), String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** Sets one property of the file (written by the next flush); a null value removes it. */
    public synchronized void setSetting(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /** Writes the settings (as the preference pages left them) and the other properties to the file. */
    public synchronized void flush() {
        properties.setProperty("MediaStartPort", Integer.toString(mediaStartPort));
        properties.setProperty("UseFixedMediaPorts", Boolean.toString(useFixedMediaPorts));
        properties.setProperty("ForceMediaIP", Boolean.toString(forceMediaIp));
        if (forcedMediaIp == null)
            properties.remove("ForcedMediaIP");
        else
            properties.setProperty("ForcedMediaIP", forcedMediaIp);
        properties.setProperty("ConnectionSpeed", Integer.toString(connectionSpeed));
        properties.setProperty("TransferMode", Integer.toString(transferMode));
        properties.setProperty("ProxyEnabled", Boolean.toString(proxyEnabled));
        properties.setProperty("EncryptionEnabled", Boolean.toString(encryptionEnabled));
        properties.setProperty("P2PPolicy", Integer.toString(p2pPolicy));
        properties.setProperty("MarkAsReadDelay", Integer.toString(markAsReadDelay));
        properties.setProperty("MessageOptions", Integer.toString(messageOptions));
        properties.setProperty("MessageFont", messageFontSpec == null ? "" : messageFontSpec);
        properties.setProperty("AutoCompleteUserCode", Integer.toString(autoCompleteUserCode));
        properties.setProperty("HideAddRecipient", Boolean.toString(hideAddRecipient));
        properties.setProperty("DefaultReadReceipt", Integer.toString(defaultReadReceipt));
        properties.setProperty("MessageBodyFontSize", Integer.toString(messageBodyFontSize));
        properties.setProperty("ChatStyle", chatStyle == null ? "" : chatStyle);
        properties.setProperty("EmoticonMode", Integer.toString(emoticonMode));
        properties.setProperty("ChatFlags", Integer.toString(chatFlags));
        properties.setProperty("AutoScaleEmoticons", Boolean.toString(autoScale));
        properties.setProperty("OverrideFontSize", Boolean.toString(overrideFont));
        properties.setProperty("SpellFlags", Integer.toString(spellFlags));
        properties.setProperty("TabFlags", Integer.toString(tabFlags));
        properties.setProperty("AutoApproveFiles", Boolean.toString(autoApprove));
        if (directory != null)
            properties.setProperty("DownloadDirectory", directory);
        properties.setProperty("ShowMessagePopup", Boolean.toString(showMessagePopup));
        properties.setProperty("ShowChatPopup", Boolean.toString(showChatPopup));
        properties.setProperty("ShowOnlinePopup", Boolean.toString(showOnlinePopup));
        properties.setProperty("ShowSentPopup", Boolean.toString(showSentPopup));
        properties.setProperty("PlayAlertSound", Boolean.toString(playAlertSound));
        properties.setProperty("PlayBeepSound", Boolean.toString(playBeepSound));
        properties.setProperty("PlayChatSound", Boolean.toString(playChatSound));
        properties.setProperty("PlayInstantMessageSound", Boolean.toString(playInstantMessageSound));
        properties.setProperty("PlayNewMessagesSound", Boolean.toString(playNewMessagesSound));
        properties.setProperty("PlayOnlineSound", Boolean.toString(playOnlineSound));
        properties.setProperty("PlayRequestSound", Boolean.toString(playRequestSound));
        properties.setProperty("PlaySentSound", Boolean.toString(playSentSound));
        properties.setProperty("SuppressNotifications", Boolean.toString(suppressNotifications));
        properties.setProperty("HideOffline", Boolean.toString(hideOffline));
        properties.setProperty("OptionFlags", Integer.toString(optionFlags));
        properties.setProperty("PopupMuteFlags56", Integer.toString(popupMuteFlags56));
        properties.setProperty("PopupMuteFlags57", Integer.toString(popupMuteFlags57));
        properties.setProperty("SoundMuteFlags56", Integer.toString(soundMuteFlags56));
        properties.setProperty("SoundMuteFlags57", Integer.toString(soundMuteFlags57));
        properties.setProperty("ViewType", Integer.toString(viewType));
        properties.setProperty("ViewMode", Integer.toString(viewMode));
        properties.setProperty("SortMode", Integer.toString(sortMode));
        properties.setProperty("FontSizeIndex", Integer.toString(fontSizeIndex));
        properties.setProperty("MessengerFlags", Integer.toString(messengerFlags));
        properties.setProperty("IdleMinutes", Integer.toString(idleMinutes));
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    /** The product codes ("GOLD1", "CRM01") the server last said the user has paid for; none until it answers. */
    private volatile java.util.Set<String> subscriptions = java.util.Collections.emptySet();

    /** Keeps the server's answer: the product codes the user has paid for. */
    public void setSubscriptions(java.util.Collection<String> codes) {
        subscriptions = java.util.Set.copyOf(codes);
    }

    /**
     * Whether the server said the user has paid for the product code. With prompt an unpaid user is
     * told, in the window owner, that the item needs the subscription.
     */
    public boolean isSubscribedUser(String code, boolean prompt, Object reserved, java.awt.Window owner) {
        boolean subscribed = subscriptions.contains(code);
        if (prompt && !subscribed) {
            com.uvc.gui.MessageBox.show(owner, com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                    "This_item_needs_the_subscription"), com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
        }
        return subscribed;
    }

    /** The folders of each module that the session loaded for the user (not the modules' default folders). */
    private final java.util.Map<com.uvc.data.GroupFolderData.RecordType, java.util.List<com.uvc.data.GroupFolderData>> groupFolders =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** The per-folder settings of this session by kind (UserColorsAndSettingsData.getSettingType). */
    private final java.util.Map<Integer, java.util.List<com.uvc.data.UserColorsAndSettingsData>> folderSettings =
            new java.util.HashMap<>();

    /** Keeps a per-folder setting, replacing the one kept for the same kind, user and folder. */
    public synchronized void applySetting(com.uvc.data.UserColorsAndSettingsData setting) {
        java.util.List<com.uvc.data.UserColorsAndSettingsData> list =
                folderSettings.computeIfAbsent(setting.getSettingType(), k -> new java.util.ArrayList<>());
        list.removeIf(s -> s.getContactUserCode() == setting.getContactUserCode()
                && s.getFolderCode() == setting.getFolderCode());
        list.add(setting);
    }

    /** The per-folder settings of one kind (100: new-item counts), in the order they were kept. */
    public synchronized com.uvc.data.UserColorsAndSettingsData[] getUserColorsAndSettingsData(int settingType) {
        return folderSettings.getOrDefault(settingType, java.util.List.of())
                .toArray(new com.uvc.data.UserColorsAndSettingsData[0]);
    }

    /** Keeps the folders of a module as the session loaded them, replacing those kept before. */
    public void setGroupFolderData(com.uvc.data.GroupFolderData.RecordType type, java.util.List<com.uvc.data.GroupFolderData> folders) {
        groupFolders.put(type, java.util.List.copyOf(folders));
    }

    @Override
    public com.uvc.data.GroupFolderData[] getGroupFolderData(com.uvc.data.GroupFolderData.RecordType type, boolean includeShared) {
        return groupFolders.getOrDefault(type, java.util.List.of()).stream()
                .filter(f -> includeShared || f.getPermissionType() > 0)
                .toArray(com.uvc.data.GroupFolderData[]::new);
    }

    /** The modules in the order of the ModuleNameText names. */
    private static final com.uvc.data.GroupFolderData.RecordType[] MODULES = {
        com.uvc.data.GroupFolderData.RecordType.CALENDAR, com.uvc.data.GroupFolderData.RecordType.TASK,
        com.uvc.data.GroupFolderData.RecordType.CONTACT, com.uvc.data.GroupFolderData.RecordType.NOTE,
        com.uvc.data.GroupFolderData.RecordType.PROJECT, com.uvc.data.GroupFolderData.RecordType.INBOX,
        com.uvc.data.GroupFolderData.RecordType.FILESTORE};

    /**
     * The user's default folder of the module (code 0, named after the module), on which the owner
     * has full rights (2); DEFAULT names no module and gives permission type 0. access, the right a
     * contact is to be given, does not change the folder.
     */
    @Override
    public com.uvc.data.GroupFolderData getDefaultFolder(com.uvc.data.GroupFolderData.RecordType type, int userCode, int access) {
        int index = java.util.Arrays.asList(MODULES).indexOf(type);
        if (index < 0) {
            return new com.uvc.data.GroupFolderData.DefaultGroupFolderData(userCode, "", 0, type);
        }
        String name = resources.BundleLoader.getStringArray("ModuleNameText")[index];
        return new com.uvc.data.GroupFolderData.DefaultGroupFolderData(userCode, name, 2, type);
    }

    /** The application the user's filters are read through (set by AppContext), and the filters read so far. */
    private volatile com.uvc.AppContext application;
    private volatile filters.MessageFilter[] savedFilters;

    public void setApplication(com.uvc.AppContext application) {
        this.application = application;
    }

    /** The user's saved filters of the type, with their conditions, in their order; read once until filtersChanged. */
    public filters.MessageFilter[] getFilters(FilterType type) {
        filters.MessageFilter[] all = savedFilters;
        if (all == null) {
            all = loadFilters();
            savedFilters = all;
        }
        return java.util.Arrays.stream(all == null ? new filters.MessageFilter[0] : all)
                .filter(f -> f.type == type).toArray(filters.MessageFilter[]::new);
    }

    /** The filters were saved: the next getFilters reads them again. */
    public void filtersChanged() {
        savedFilters = null;
    }

    /** All filters of the user with their conditions; null when they cannot be read (no session, or the query failed). */
    private filters.MessageFilter[] loadFilters() {
        com.uvc.AppContext app = application;
        if (app == null || app.getGlobalPool() == null) {
            return null;
        }
        int user = app.getGlobalPool().getUserIDCode();
        com.uvc.database.ResultSetInterface rs = new model.db.ActionQuery(model.db.ActionQuery.FILTERS, user, model.db.ActionQuery.ALL_TYPES, app).execute();
        if (rs == null) {
            return null;
        }
        java.util.Map<Integer, filters.MessageFilter> byCode = new java.util.LinkedHashMap<>();
        while (rs.moveNext()) {
            filters.MessageFilter filter = filters.MessageFilter.fromResultSet(rs);
            if (filter != null) {
                byCode.put(filter.id, filter);
            }
        }
        rs.close();
        rs = new model.db.ActionQuery(model.db.ActionQuery.RULES, user, model.db.ActionQuery.ALL_TYPES, app).execute();
        if (rs == null) {
            return null;
        }
        while (rs.moveNext()) {
            model.FilterRule rule = model.FilterRule.fromResultSet(rs);
            filters.MessageFilter filter = rule == null ? null : byCode.get(rule.filterId);
            if (filter != null) {
                filter.rules.add(rule);
            }
        }
        rs.close();
        return byCode.values().toArray(new filters.MessageFilter[0]);
    }

    /**
     * The code that tells this machine's copy of the user's files from other machines' copies:
     * made once and kept in the file.
     */
    public synchronized String getUserLocalMachineCode() {
        String code = properties.getProperty("MachineCode");
        if (code == null) {
            code = java.util.UUID.randomUUID().toString();
            properties.setProperty("MachineCode", code);
            flush();
        }
        return code;
    }

    /** The built-in sound files under /Sounds, in the order of SoundType. */
    private static final String[] SOUND_FILES = {"chat.wav", "online.wav", "chat-beep.wav", "instant-message.wav",
        "message-sent.wav", "new-messages.wav", "alert.wav", "request.wav"};

    /**
     * The sound the event plays: null when checkSetting and the user turned that sound off; else,
     * unless useDefaults, the theme's sound for it (theme key "Sound." + the type's name, a resource
     * path); the built-in sound when useDefaults or the theme names none.
     */
    public java.net.URL getSoundUrl(settings.SoundType type, Properties theme, boolean useDefaults, boolean checkSetting) {
        boolean[] on = {playChatSound, playOnlineSound, playBeepSound, playInstantMessageSound, playSentSound,
            playNewMessagesSound, playAlertSound, playRequestSound};
        if (checkSetting && !on[type.ordinal()])
            return null;
        String path = theme == null || useDefaults ? null : theme.getProperty("Sound." + type.name());
        if (path == null || path.isEmpty())
            path = "/Sounds/" + SOUND_FILES[type.ordinal()];
        return com.uvc.utils.NetworkUtils.getResourceUrl(false, path, UserPreferences.class);
    }

    /**
     * The account limits the server hands the client at sign-in: the account type, the most messages
     * the user may keep and how many are kept, the file store size and what of it is used. -1 for a
     * limit the server has not given (the stand-in's sign-in answer carries none): the client then
     * refuses nothing itself and the server keeps to its own limits.
     */
    public volatile int accountType;
    private volatile int itemLimit = -1;
    private volatile int itemsUsed;
    private volatile long fileStoreLimit = -1;
    private volatile long fileStoreUsed;

    /** Keeps the limits of the sign-in answer (see accountType). */
    public void setAccountLimits(int accountType, int itemLimit, int itemsUsed, long fileStoreLimit, long fileStoreUsed) {
        this.accountType = accountType;
        this.itemLimit = itemLimit;
        this.itemsUsed = itemsUsed;
        this.fileStoreLimit = fileStoreLimit;
        this.fileStoreUsed = fileStoreUsed;
    }

    /** The signed-in user's message allowance (kind 0: messages); a limit the server did not give reads as no limit. */
    public StorageQuota getStorageQuota(int userCode) {
        int limit = itemLimit < 0 ? Integer.MAX_VALUE : itemLimit;
        return new StorageQuota(new int[] {limit}, new int[] {Math.min(itemsUsed, limit)});
    }

    /** The size (bytes) of the user's file store on the server; no limit while the server gave none. */
    public long getFileStoreLimitOnServer() {
        return fileStoreLimit < 0 ? Long.MAX_VALUE : fileStoreLimit;
    }

    /** The bytes of the user's file store in use, as the sign-in gave them plus the files stored since. */
    public long getFileStoreSpaceUsed() {
        return fileStoreUsed;
    }

    /** Counts files (attachments) that went into the user's file store. */
    public void trackSize(long bytes) {
        if (bytes > 0) {
            fileStoreUsed += bytes;
        }
    }

    /**
     * Whether count more messages fit into the user's allowance; when not and prompt is set, the user
     * is told (showQuotaWarning). userCode other than the signed-in user's is checked against the same
     * allowance (the server gives only the signed-in user's); local is kept for the callers' form.
     */
    public boolean checkAvailableSpace(int count, int userCode, boolean prompt, boolean local) {
        boolean fits = itemLimit < 0 || itemsUsed + count <= itemLimit;
        if (!fits && prompt) {
            showQuotaWarning(getStorageQuota(userCode), true);
        }
        return fits;
    }

    /** Counts messages the user keeps now (saved or received); notify tells the user when the allowance is used up. */
    public synchronized void incrementItemCount(int count, int userCode, boolean notify) {
        itemsUsed += count;
        if (notify && itemLimit >= 0 && itemsUsed >= itemLimit) {
            showQuotaWarning(getStorageQuota(userCode), false);
        }
    }

    /** Messages the user keeps in the deleted-items folder (folder type 5): kind 2 of updateItemCount. */
    private volatile int deletedItemsUsed;

    /**
     * One message more (remove false) or fewer (remove true) of a kind: 1 the messages kept (the
     * allowance, as incrementItemCount counts them), 2 those in the deleted-items folder. Deleting a
     * message online moves it from kind 1 to kind 2; deleting it offline drops it from its kind.
     */
    public synchronized void updateItemCount(int kind, int userCode, boolean remove) {
        int step = remove ? -1 : 1;
        if (kind == 1) {
            itemsUsed = Math.max(0, itemsUsed + step);
        } else if (kind == 2) {
            deletedItemsUsed = Math.max(0, deletedItemsUsed + step);
        }
    }

    /** Set once the user was told that the allowance is used up (told once a session unless always). */
    private volatile boolean quotaWarned;

    /** Tells the user, on the event thread, that the message allowance is used up: what is left of it. */
    public void showQuotaWarning(StorageQuota quota, boolean always) {
        if (quota == null || (quotaWarned && !always)) {
            return;
        }
        quotaWarned = true;
        String text = com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning")
                + "\n" + com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Available") + ' '
                + Math.max(0, quota.getLimit(0) - quota.getUsed(0));
        javax.swing.SwingUtilities.invokeLater(() -> javax.swing.JOptionPane.showMessageDialog(null, text, "",
                javax.swing.JOptionPane.WARNING_MESSAGE));
    }

    /**
     * Folders were added or removed on the server: the listeners of property "groupFolders" (the part
     * that loads the module folders into setGroupFolderData) read them again.
     */
    public void reloadFolders() {
        changes.firePropertyChange("groupFolders", null, Boolean.TRUE);
    }

    /** Set while attachments of received mail wait to be fetched (the server keeps them for a shared computer). */
    public volatile boolean attachmentsPending;

    public void markAttachmentsPending() {
        attachmentsPending = true;
    }

    /**
     * The token by which this machine's copy of a local file is known: the machine code and the file's
     * path (ignoreCase for file systems that ignore letter case) hashed together.
     */
    public int computeFileToken(String path, boolean ignoreCase) {
        String p = ignoreCase ? path.toLowerCase(java.util.Locale.ROOT) : path;
        return (getUserLocalMachineCode() + '|' + p).hashCode();
    }

    /**
     * The upload state of the attachments queued for the server file store, by attachment: true
     * while its upload waits or runs (client.attachments.AttachmentUploader reads it).
     */
    public final java.util.Map<core.attachments.MessageAttachment, Boolean> uploadStatus = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Counts an attachment stored into the file store (local: its local copy is kept too); notify
     * tells the listeners of attachment changes (notifyProgress).
     */
    public void saveAttachment(core.attachments.MessageAttachment attachment, boolean local, boolean notify) {
        trackSize(attachment.getSize());
        if (notify) {
            changes.firePropertyChange("attachmentSaved", null, attachment);
        }
    }

    /** Queues an attachment for upload to the server's file store (pending: its upload waits). */
    public void queueAttachment(core.attachments.MessageAttachment attachment, boolean pending) {
        setAttachmentFlag(attachment, pending);
    }

    /** Marks an attachment's upload as waiting (true) or done (false). */
    public void setAttachmentFlag(core.attachments.MessageAttachment attachment, boolean pending) {
        if (pending) {
            uploadStatus.put(attachment, Boolean.TRUE);
        } else {
            uploadStatus.remove(attachment);
        }
    }

    /**
     * Forgets the attachment's local copy: its file no longer counts in the file store used here and,
     * with deleteFile, the file is removed; notify tells the listeners.
     */
    public void clearAttachmentLocal(core.attachments.MessageAttachment attachment, boolean deleteFile, boolean notify) {
        fileStoreUsed = Math.max(0, fileStoreUsed - attachment.getSize());
        if (deleteFile && attachment.getLocalFile() != null) {
            attachment.getLocalFile().delete();
        }
        if (notify) {
            changes.firePropertyChange("attachmentCleared", null, attachment);
        }
    }

    /**
     * Listeners of changes: "attachmentSaved"/"attachmentCleared" (the attachment), "attachmentProgress"
     * (percent done; the event's propagation id is the user code), "groupFolders" (see reloadFolders).
     */
    public final java.beans.PropertyChangeSupport changes = new java.beans.PropertyChangeSupport(this);

    /** Tells the listeners how far the attachments of userCode are stored (percent; 100: done). */
    public void notifyProgress(int percent, int userCode, boolean local, boolean done) {
        java.beans.PropertyChangeEvent event = new java.beans.PropertyChangeEvent(this, "attachmentProgress", null, percent);
        event.setPropagationId(userCode);
        changes.firePropertyChange(event);
        if (done) {
            attachmentsPending = false;
        }
    }

    /** Whether the user's outbox may send: a user has signed in (myName is filled at sign-in). */
    public boolean isEnabled() {
        return myName != null;
    }

    /** The signed-in user's own entry of the account's users; null until the session has loaded them. */
    public com.uvc.data.UserInfoData getMyUserInfoData() {
        for (com.uvc.data.UserInfoData user : users) {
            if (user.getUserCode() == ownUserCode)
                return user;
        }
        return null;
    }
}
