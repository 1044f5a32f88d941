// Puts a contact into a group (row of GV_SelectUserChatCategory_380: messenger address code,
// contact user code, group code); two mappings with the same three codes are equal.
package com.uvc.data;

public class UserGroupMappingData {

    public final int parentUVCode;
    public final int userCode;
    public final int categoryCode;

    public UserGroupMappingData(int parentUVCode, int userCode, int categoryCode) {
        this.parentUVCode = parentUVCode;
        this.userCode = userCode;
        this.categoryCode = categoryCode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UserGroupMappingData)) {
            return false;
        }
        UserGroupMappingData mapping = (UserGroupMappingData) other;
        return parentUVCode == mapping.parentUVCode && userCode == mapping.userCode && categoryCode == mapping.categoryCode;
    }

    @Override
    public int hashCode() {
        return (parentUVCode * 31 + userCode) * 31 + categoryCode;
    }
}
