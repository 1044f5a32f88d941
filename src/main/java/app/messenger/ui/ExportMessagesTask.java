/*
 * Exports the messages of one folder, within an optional date range, into a single file. Each
 * message is preceded by a "From - " line and followed by a blank line. run does the writing and
 * sets success; runSwingUpdate reports completion and restores the wizard's cursor and controls.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;

class ExportMessagesTask implements BackgroundTask {

  // Class variables
  boolean success;
  /**
   * Ensures the attachment warning dialog appears at most once per export.
   */
  boolean warned;

  final ExportWizard owner;
  final GroupFolderData folder;
  final File target;
  final Date startDate;
  final Date endDate;

  ExportMessagesTask(ExportWizard parent, GroupFolderData folder, File attachmentDir, Date startDate, Date endDate) {
    owner = parent;
    this.folder = folder;
    target = attachmentDir;
    this.startDate = startDate;
    this.endDate = endDate;
    success = false;
    warned = false;

  }

  @Override
  public void run() {
    Iterator iter = owner.parentPanel.getMessagesInFolder(folder, false).iterator();

    Date sentDate;
    BufferedOutputStream bos = null;

    try {
      // Open file for writing messages
      bos = new BufferedOutputStream(new FileOutputStream(target));

      while (iter.hasNext()) {
        MessageData message = (MessageData) iter.next();

        // Check message date range
        sentDate = message.getSentDate();
        // A null bound leaves that side open. A date equal to a bound is kept, since only dates
        // before or after are skipped.
        if ((startDate != null && sentDate.before(startDate)) || (endDate != null && sentDate.after(endDate)))
          continue;

        MessageData msg = owner.parentPanel.resolveContactNames(message, true);

        // When checkAttachments returns false a warning is shown, but the message is still
        // written.
        if (!owner.parentPanel.checkAttachments(msg, true) && !warned) {
          warned = true;
          PopupMenuUtils.showMessage(owner,
                          LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailAttachmentsNotAvailableForExportDueToLoginPermissions"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0);
        }

        // Errors for a single message are logged and the loop moves on, so one bad message neither
        // stops the export nor clears success.
        try {
          // write delimiter
          bos.write("From - \r\n".getBytes());

          // write message
          owner.application.getMessageExporter().writeMessage(bos, msg);

          // write delimiter
          bos.write("\r\n".getBytes());

          // free content
          msg.releaseContent(null, false);
        } catch (Throwable th) {
          UVCLogger.error(th, null, true);
        }
      }

      success = true;
    } catch (Throwable th) {
      UVCLogger.error(th, null, true);
    } finally {
      try {
        if (bos != null)
          bos.close();
      } catch (Throwable t) {
        // Closing flushes the buffered stream, so a failed close means data may be missing and the
        // export is reported as unsuccessful.
        success = false;
        UVCLogger.error(t, null, true);
      }

    }
  }

  @Override
  public void runSwingUpdate() {

    if (success) {

      MessageDialogs.show(owner.frame,
                      LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Export_completed..."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
    }

    // Cursor and controls are restored whether or not the export succeeded.
    owner.setCursor(null);
    owner.setControlsEnabled(true);
    owner.refreshState();
  }
}
