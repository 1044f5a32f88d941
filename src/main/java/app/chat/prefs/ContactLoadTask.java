/*
 * Fetches the contact list through the thread pool and then hands it to the table model. run
 * stores the loaded rows; runSwingUpdate installs them, fills the empty-table notice and clears
 * the wait cursor that was set when loading began.
 */
package app.chat.prefs;

import com.uvc.gui.BackgroundTask;
import com.uvc.gui.MessageBox;
import com.uvc.utils.LocaleUtils;

import java.util.List;

class ContactLoadTask
  implements BackgroundTask
{
  List contacts;
  final PrivacyPanel owner;

  ContactLoadTask(PrivacyPanel panel)
  {
    this.owner = panel;
  }

  public void run()
  {
    this.contacts = this.owner.model.loadContacts();
  }

  public void runSwingUpdate() {
    // Being offline only adds a notice; the rows are still installed.
    if (this.owner.pool.isWorkingOffline()) {
      MessageBox.showMessage(this.owner, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
    }

    this.owner.model.setRows(this.contacts);
    this.owner.model.fireTableDataChanged();

    if (this.owner.model.getRowCount() == 0) {
      this.owner.emptyLabel.setText("<html>" + this.owner.strings.getString("You_don't_have_any_UVC_contacts/buddies_to_share_your_information_with...") + "</html>");
    }

    this.owner.parentDialog.setCursor(null);
  }
}
