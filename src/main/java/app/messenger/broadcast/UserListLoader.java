/*
 * Fetches the UVCREVERSELIST user info in run, off the Swing thread, and keeps it in a field.
 * runSwingUpdate then fills the panel's checkbox list, installs list extensions and clears the
 * wait cursor. run must finish before runSwingUpdate, which reads the users it stored.
 */
package app.messenger.broadcast;

import util.ListItemConverter;

import com.uvc.data.UserInfoData;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.list.CheckBoxList;
import com.uvc.services.MessengerModuleInterface.UserInfoType;
import com.uvc.swingext.SwingPluggableExtensions;

class UserListLoader implements BackgroundTask {

    private UserInfoData[] users;
    final BroadcastRecipientsPanel panel;

    UserListLoader(BroadcastRecipientsPanel broadcastRecipientsPanel) {
        panel = broadcastRecipientsPanel;
    }

    @Override
    public void run() {
        users = panel.application.getMessengerModule().getUserInfoData(UserInfoType.UVCREVERSELIST);
    }

    @Override
    public void runSwingUpdate() {
        ((CheckBoxList)panel.userList).setListData(ListItemConverter.toListItems(users));
        SwingPluggableExtensions.install(panel.userList);
        panel.setCursor(null);
    }
}
