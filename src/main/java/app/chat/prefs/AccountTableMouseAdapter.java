/*
 * Passes every mouse click on the account table to the panel, which acts only on double clicks.
 */
package app.chat.prefs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AccountTableMouseAdapter extends MouseAdapter {
   final AccountSetupPanel panel;

   AccountTableMouseAdapter(AccountSetupPanel panel) {
      this.panel = panel;
   }

   public void mouseClicked(MouseEvent event) {
      this.panel.handleTableClick(event);
   }
}
