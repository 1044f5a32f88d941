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
    }

    /** The product codes ("GOLD1", "CRM01") the server last said the user has paid for; none until it answers. */
    private volatile java.util.Set<String> subscriptions = java.util.Collections.emptySet();

    /** Keeps the server's answer: the product codes the user has paid for. */
    public void setSubscriptions(java.util.Collection<String> codes) {
        subscriptions = java.util.Set.copyOf(codes);
    }

    /**
     * Whether the server said the user has paid for the product code. prompt asks that an unpaid
     * user be told (no caller in the build asks yet; owner is the window to tell it in).
     */
    public boolean isSubscribedUser(String code, boolean prompt, Object reserved, java.awt.Window owner) {
        return subscriptions.contains(code);
    }

    /** The folders of each module that the session loaded for the user. */
    private final java.util.Map<com.uvc.data.GroupFolderData.RecordType, java.util.List<com.uvc.data.GroupFolderData>> groupFolders =
            new java.util.concurrent.ConcurrentHashMap<>();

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

    /**
     * The user's default folder of the module: the kept folder with code 0, or, when none is kept,
     * one with permission type 0 (nothing to share). access, the right a contact is to be given, does not change it.
     */
    @Override
    public com.uvc.data.GroupFolderData getDefaultFolder(com.uvc.data.GroupFolderData.RecordType type, int userCode, int access) {
        for (com.uvc.data.GroupFolderData f : groupFolders.getOrDefault(type, java.util.List.of())) {
            if (f.getFolderCode() == 0 && f.getUserCode() == userCode) {
                return new com.uvc.data.GroupFolderData.DefaultGroupFolderData(userCode, f.toString(), f.getPermissionType(), type);
            }
        }
        return new com.uvc.data.GroupFolderData.DefaultGroupFolderData(userCode, type.name(), 0, type);
    }
}
