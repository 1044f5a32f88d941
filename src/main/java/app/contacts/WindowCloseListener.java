/*
 * Removes a window from the owner's open-window list once it closes, and unregisters itself from
 * that window.
 */
package app.contacts;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
   final Window window;
   final AccessService owner;

   WindowCloseListener(AccessService owner, Window window) {
      this.owner = owner;
      this.window = window;
   }

   public void windowClosed(WindowEvent event) {
      this.window.removeWindowListener(this);
      this.owner.openWindows.remove(this.window);
   }
}
