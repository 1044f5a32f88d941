// A user as the lists show it: the user's code and the name shown for them.
package com.uvc.data;

public class UserInfoData {

    private final int type;
    private final int userCode;
    private String name;

    public UserInfoData(int type, int userCode, String name) {
        this.type = type;
        this.userCode = userCode;
        this.name = name;
    }

    public int getUserCode() {
        return userCode;
    }

    /** The name the lists show for the user. */
    public String getPreferredDisplayName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
