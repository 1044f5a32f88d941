// A user as the lists show it: the user's code and the name shown for them.
package com.uvc.data;

public class UserInfoData implements Comparable<UserInfoData> {

    private final int type;
    private final int userCode;
    private String name;
    private String fullName;
    private String handle;
    private String nickname;
    private int protocolType;
    private String uvAddress;
    private int accessType;
    private int status;

    public UserInfoData(int type, int userCode, String name) {
        this.type = type;
        this.userCode = userCode;
        this.name = name;
    }

    /** A user with the details the contact lists keep: handle, address on the server, access and status. */
    public UserInfoData(int type, int userCode, String name, String fullName, String handle, String nickname,
            int protocolType, String uvAddress, int accessType, int status) {
        this(type, userCode, name);
        this.fullName = fullName;
        this.handle = handle;
        this.nickname = nickname;
        this.protocolType = protocolType;
        this.uvAddress = uvAddress;
        this.accessType = accessType;
        this.status = status;
    }

    private int iconIndex;
    private int unreadCount;
    private javax.swing.Icon icon;

    /** A contact-list user with, in addition, the index of its status icon and its count of unread messages. */
    public UserInfoData(int type, int userCode, String name, String fullName, String handle, String nickname,
            int protocolType, String uvAddress, int accessType, int status, int iconIndex, int unreadCount) {
        this(type, userCode, name, fullName, handle, nickname, protocolType, uvAddress, accessType, status);
        this.iconIndex = iconIndex;
        this.unreadCount = unreadCount;
    }

    /** A copy of the user's record (the lists hand out copies of the records they keep). */
    public UserInfoData(UserInfoData other) {
        this(other.type, other.userCode, other.name, other.fullName, other.handle, other.nickname, other.protocolType,
                other.uvAddress, other.accessType, other.status, other.iconIndex, other.unreadCount);
        this.icon = other.icon;
        this.privateKey = other.privateKey;
    }

    /** The user's access right (as the contact lists keep it). */
    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getAccessType() {
        return accessType;
    }

    /** The user's handle (may be null). */
    public String getHandle() {
        return handle;
    }

    /** The key of this user's encrypted messages (0, the default key, until set). */
    private int privateKey;

    public int getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(int privateKey) {
        this.privateKey = privateKey;
    }

    /** The user's full name (may be null). */
    public String getFullName() {
        return fullName;
    }

    /** Sets the name the lists show for the user. */
    public void setName(String name) {
        this.name = name;
    }

    /** The user's online status code (as the contact list keeps it). */
    public int getStatus() {
        return status;
    }

    /** The icon the lists show for the user (null: none set). */
    public javax.swing.Icon getIcon() {
        return icon;
    }

    public void setIcon(javax.swing.Icon icon) {
        this.icon = icon;
    }

    /** The user's address on the server (user@server), or null. */
    public String getUVAddress() {
        return uvAddress;
    }

    public int getUserCode() {
        return userCode;
    }

    public int getType() {
        return type;
    }

    /** The name the lists show for the user; a contact's record (ContactNode.toUserInfo) has only its full name. */
    public String getPreferredDisplayName() {
        return name != null ? name : fullName;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Lists of users sort by the name they show, ignoring case. */
    @Override
    public int compareTo(UserInfoData other) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(other.name));
    }
}
