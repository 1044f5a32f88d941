// A view that can be told to show fresh data: after a preference save, a reconnect, a cache reload.
package com.uvc.core;

public interface RefreshScreenInterface {

    enum RefreshType {
        NORMAL, UPDATEPREF2, UPDATEPREFFOLDERS, REFRESHCACHE, REFRESHUSERCACHE, REFRESHFILES,
        REFRESHBUDDYLISTGROUPS, RECONNECTNOTIFY, ACCOUNTMAINTENANCE
    }

    void refreshScreen(RefreshType type, Object data);
}
