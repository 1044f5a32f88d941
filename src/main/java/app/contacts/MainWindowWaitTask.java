/*
 * Waits in run for the owner's transferEntries to appear and shows a warning if they never do.
 * runSwingUpdate then opens an attendees dialog with them, or does nothing while they are still
 * null.
 */
package app.contacts;

import app.messenger.broadcast.AttendeesDialog;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;

class MainWindowWaitTask implements BackgroundTask {
   final AccessService owner;

   MainWindowWaitTask(AccessService owner) {
      this.owner = owner;
   }

   public void run() {
      int attempts = 0;

      // poll for the server response every 100 ms, giving up after 100 attempts
      do {
         if(this.owner.transferEntries != null) {
            return;
         }

         // The warning comes on the 101st check, after about 100 sleeps of 100 ms, which is
         // roughly 10 seconds.
         if(++attempts > 100) {
            PopupMenuUtils.showMessage(this.owner, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Failed_to_receive_response_from_server"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0);
            break;
         }
      } while(SystemUtils.sleep(100L));

   }

   public void runSwingUpdate() {
      if(this.owner.transferEntries == null) {
         return;
      }

      (new AttendeesDialog(this.owner.frame, false, this.owner.transferEntries)).showDialog(this.owner.moduleContext.getDesktopExtensions().getGlassPaneParent(this.owner), false);
   }
}
