// A folder of a user's data (mail folders and the other modules' folders): its code, owner,
// kind, name and, for a folder of an IMAP account, the account's server URL and the folder's path there.
package com.uvc.data;

import java.util.Objects;

public class GroupFolderData implements Comparable<GroupFolderData> {

    /** The module a folder belongs to. */
    public enum RecordType {
        DEFAULT, INBOX, CALENDAR, CONTACT, TASK, NOTE, PROJECT, FILESTORE;

        /** The module's number as the server stores it (its table reference); -1 for DEFAULT. */
        public int dbValue() {
            switch (this) {
                case CONTACT:
                    return 0;
                case CALENDAR:
                    return 1;
                case TASK:
                    return 2;
                case PROJECT:
                    return 3;
                case INBOX:
                    return 5;
                case FILESTORE:
                    return 10;
                case NOTE:
                    return 100;
                default:
                    return -1;
            }
        }

        /** The module a stored number stands for; DEFAULT for an unknown number. */
        public static RecordType fromDbValue(short value) {
            for (RecordType type : values()) {
                if (type.dbValue() == value) {
                    return type;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * The default folder of a module of a user (folder code 0): what a contact is given when
     * granted the module as a whole rather than chosen folders.
     */
    public static class DefaultGroupFolderData extends GroupFolderData {

        /** A default folder made from a copy of another folder's data. */
        public DefaultGroupFolderData(GroupFolderData other) {
            super(other);
        }

        public DefaultGroupFolderData(int userCode, String description, int permissionType, RecordType recordType) {
            super(0, userCode, 0, description, 0, recordType);
            setPermissionType(permissionType);
        }
    }

    /** The owner's right on the folder (0 none, 1 read, 2 full); only a folder with one can be shared. */
    private int permissionType;

    private int folderCode;
    private int userCode;
    private int type;
    private String description;
    private int parentCode;
    private RecordType recordType;
    private String url = "";
    private String relativePath = "";
    private javax.swing.ImageIcon icon;
    /** Folder bits, e.g. 0x10 set on IMAP folders, 0x40 keeps a folder off the folder buttons and out of moves. */
    private int bitflags;

    public GroupFolderData(int folderCode, int userCode, int type, String description, int parentCode,
            RecordType recordType) {
        this.folderCode = folderCode;
        this.userCode = userCode;
        this.type = type;
        this.description = description;
        this.parentCode = parentCode;
        this.recordType = recordType;
    }

    /** A copy of another folder's data. */
    public GroupFolderData(GroupFolderData other) {
        this(other.folderCode, other.userCode, other.type, other.description, other.parentCode, other.recordType);
        this.url = other.url;
        this.relativePath = other.relativePath;
        this.permissionType = other.permissionType;
        this.bitflags = other.bitflags;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    private java.awt.Color color;
    private int userAccess;

    /** The color the user gave the folder, or null (the default look). */
    public java.awt.Color getColor() {
        return color;
    }

    public void setColor(java.awt.Color color) {
        this.color = color;
    }

    /**
     * Takes the folder's color from the user's folder settings: the entry of this folder's user
     * and folder code (a top-level folder, code 0, is matched by its type), whose value is a color
     * "#rrggbb" or "r,g,b". No such entry leaves the color unchanged.
     */
    public void applyColorSettingsToFolder(UserColorsAndSettingsData[] settings) {
        if (settings == null) {
            return;
        }
        for (UserColorsAndSettingsData setting : settings) {
            if (setting == null || setting.getContactUserCode() != userCode) {
                continue;
            }
            boolean mine = folderCode == 0 ? setting.getFolderCode() == type : setting.getFolderCode() == folderCode;
            String value = setting.getValue() == null ? "" : setting.getValue().trim();
            if (!mine || !(value.startsWith("#") || value.indexOf(',') > 0)) {
                continue;
            }
            java.awt.Color parsed = util.ColorUtils.parseColor(value);
            if (parsed != null) {
                color = parsed;
            }
        }
    }

    /**
     * The rights the folder's owner gave the signed-in user on a shared folder (low four bits:
     * 1 read only, 2 full access); 0 for an own folder or while unknown.
     */
    public int getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(int userAccess) {
        this.userAccess = userAccess;
    }

    public int getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    public int getFolderCode() {
        return folderCode;
    }

    public void setFolderCode(int folderCode) {
        this.folderCode = folderCode;
    }

    public int getUserCode() {
        return userCode;
    }

    public void setUserCode(int userCode) {
        this.userCode = userCode;
    }

    public int getType() {
        return type;
    }

    /** The folder's name. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The code of the parent folder: 0 at the root, 1-4 under a system folder, else a folder code. */
    public int getParentCode() {
        return parentCode;
    }

    public void setParentCode(int parentCode) {
        this.parentCode = parentCode;
    }

    public int getBitflags() {
        return bitflags;
    }

    public void setBitflags(int bitflags) {
        this.bitflags = bitflags;
    }

    /** The icon the folder is shown with; null until one is set. */
    public javax.swing.ImageIcon getIcon() {
        return icon;
    }

    public void setIcon(javax.swing.ImageIcon icon) {
        this.icon = icon;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url == null ? "" : url;
    }

    /** The folder's parent among folders (same user, folder code = this parent code); null for a top-level folder. */
    public GroupFolderData getParentFolder(java.util.List<GroupFolderData> folders) {
        if (parentCode == 0 || folders == null) {
            return null;
        }
        for (GroupFolderData folder : folders) {
            if (folder != null && folder.getFolderCode() == parentCode && folder.getUserCode() == userCode) {
                return folder;
            }
        }
        return null;
    }

    /** When the folder's content last changed as far as this client knows (null: unknown, ask for all). */
    private java.util.Date lastModifiedDate;

    public java.util.Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(java.util.Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath == null ? "" : relativePath;
    }

    /** A folder of an IMAP account: it carries the account's server URL. */
    public boolean isIMAPFolder() {
        return !url.isEmpty();
    }

    /** The INBOX folder of an IMAP account. */
    public boolean isIMAPInboxFolder() {
        return isIMAPFolder() && "INBOX".equalsIgnoreCase(relativePath);
    }

    /** Same owner, code, kind and account: folder code 0 names a system folder of the given type. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupFolderData)) {
            return false;
        }
        GroupFolderData f = (GroupFolderData) o;
        return folderCode == f.folderCode && userCode == f.userCode && type == f.type && url.equals(f.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(folderCode, userCode, type, url);
    }

    /** Folders sort by name, ignoring case, then by folder code. */
    @Override
    public int compareTo(GroupFolderData other) {
        int byName = String.valueOf(description).compareToIgnoreCase(String.valueOf(other.description));
        return byName != 0 ? byName : Integer.compare(folderCode, other.folderCode);
    }

    @Override
    public String toString() {
        return description;
    }
}
