// Online status of a messenger user with the status text and detail shown next to it.
package com.uvc.data;

import javax.swing.Icon;

import com.uvc.ui.icons.IconLoader;

public class UserAvailabilityData {

    /** Online states of a messenger user. */
    public enum OnlineStatus {
        USERSTATUSUNKNOWN, USEROFFLINE, USERACTIVE, USERAWAY, USERBUSY, USERINVISIBLE
    }

    private final OnlineStatus onlineStatus;
    private final Object statusText;
    private final Object statusDetail;

    public UserAvailabilityData(OnlineStatus onlineStatus, Object statusText, Object statusDetail) {
        this.onlineStatus = onlineStatus;
        this.statusText = statusText;
        this.statusDetail = statusDetail;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    /** Icon of the status: available, away or busy; offline for every other state. */
    public Icon getOnlineStatusIcon() {
        switch (onlineStatus) {
            case USERACTIVE:
                return IconLoader.getIcon("available");
            case USERAWAY:
                return IconLoader.getIcon("away");
            case USERBUSY:
                return IconLoader.getIcon("busy");
            default:
                return IconLoader.getIcon("offline");
        }
    }
}
