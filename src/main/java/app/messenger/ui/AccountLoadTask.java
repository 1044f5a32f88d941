/*
 * Refills the owner's user combo box from the contact panel's user list and keeps the previously
 * selected user selected. run fetches the list and raises suppressEvents. runSwingUpdate relies on
 * that list: it rebuilds the combo, then clears suppressEvents and notifies the owner.
 */
package app.messenger.ui;

import com.uvc.data.UserInfoData;
import com.uvc.gui.BackgroundTask;

import java.util.ArrayList;
import java.util.Iterator;

class AccountLoadTask implements BackgroundTask {

  // Class variables
  private java.util.List users;
  final UserSelectPanel owner;

  AccountLoadTask(UserSelectPanel parent) {
    owner = parent;
  }

  @Override
  public void run() {
    owner.suppressEvents = true;
    users = owner.contactPanel.getUserList();
  }

  @Override
  public void runSwingUpdate() {
    UserInfoData last = (UserInfoData) owner.userCombo.getSelectedItem();
    int selindex = 0;

    owner.userCombo.removeAllItems();
    for (Iterator iter = users.iterator(); iter.hasNext();) {
      UserInfoData uid = (UserInfoData) iter.next();

      // The match index is the item count before this user is added. For example, a match found
      // after two items gives 2. With no match the first entry stays selected.
      if (last != null && last.getUserCode() == uid.getUserCode())
        selindex = owner.userCombo.getItemCount();

      owner.userCombo.addItem(uid);
    }
    owner.userCombo.setSelectedIndex(selindex);

    owner.suppressEvents = false;
    owner.contactPanel.setCursor(null);

    owner.notifySelection(false);
  }

}
