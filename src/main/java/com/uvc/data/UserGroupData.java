// A contact group of the user (row of GV_SelectUserGroups_320: code, messenger address code,
// description, index offset); groups sort by their index offset, then by description.
package com.uvc.data;

public class UserGroupData implements Comparable<UserGroupData> {

    private final int code;
    private final int uvProfileCode;
    private final String description;
    private final int indexOffset;

    public UserGroupData(int code, int uvProfileCode, String description, int indexOffset) {
        this.code = code;
        this.uvProfileCode = uvProfileCode;
        this.description = description;
        this.indexOffset = indexOffset;
    }

    public int getCode() {
        return code;
    }

    /** Code of the messenger address (profile) the group belongs to. */
    public int getUVProfileCode() {
        return uvProfileCode;
    }

    public int getIndexOffset() {
        return indexOffset;
    }

    @Override
    public int compareTo(UserGroupData other) {
        int byOffset = Integer.compare(indexOffset, other.indexOffset);
        return byOffset != 0 ? byOffset : description.compareToIgnoreCase(other.description);
    }

    /** The group's description, as shown in the contact tree. */
    @Override
    public String toString() {
        return description;
    }
}
