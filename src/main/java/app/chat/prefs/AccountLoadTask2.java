/*
 * Loads the rows of the account setup panel and then refreshes the panel. run fills the shared
 * table model unless the global pool is offline. runSwingUpdate shows the offline notice and
 * disables adding, redraws the table, clears the wait cursor and honours a positive startMode.
 */
package app.chat.prefs;

import com.uvc.gui.MessageBox;
import com.uvc.utils.LocaleUtils;

import java.awt.Cursor;

class AccountLoadTask2 implements com.uvc.gui.BackgroundTask {
   final AccountSetupPanel panel;

   AccountLoadTask2(AccountSetupPanel panel) {
      this.panel = panel;
   }

   public void run() {
      if(!this.panel.globalPool.isWorkingOffline()) {
         this.panel.tableModel.loadDomains(false);
      }

   }

   public void runSwingUpdate() {
      if(this.panel.globalPool.isWorkingOffline()) {
         MessageBox.show(this.panel, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
         this.panel.addButton.setEnabled(false);
      }

      this.panel.tableModel.fireTableDataChanged();
      this.panel.setCursor((Cursor)null);
      // Open the editor for the email account requested at start, if any
      if(this.panel.startMode > 0) {
         for(int row = 0; row < this.panel.accountTable.getRowCount(); ++row) {
            DomainAccount domainAccount = this.panel.tableModel.getRow(row);
            // Email rows store their mail type plus 10, so a row of type 11 opens the editor with
            // mail type 1.
            if(domainAccount.accountType >= 10 && domainAccount.accountId == this.panel.startMode) {
               this.panel.editAccountRow(domainAccount, domainAccount.accountType - 10);
            }
         }
      }

   }
}
