/*
 * Background task that deletes the rows tagged in the history dialog's table and then closes the
 * dialog. The work pass splits tagged rows by source: source 0 messages are deleted through the
 * result set in one batch, and the rest are passed to the mailbox controller as a group. The Swing
 * pass refreshes the folder tree only when that second group was non-empty.
 */
package app.messenger.ui;

import app.mail.ops.MessageResultSet;
import com.uvc.gui.BackgroundTask;

import java.util.ArrayList;

class BatchUpdateTask
implements BackgroundTask
{
   /**
    * Filled by run and read by runSwingUpdate, whose folder refresh depends on run having
    * collected the non-local rows first.
    */
   ArrayList pendingMessages;
   final HistoryDialog dialog;


   BatchUpdateTask(HistoryDialog dialog)
   {
      this.dialog = dialog;
      this.pendingMessages = new ArrayList();
   }

   @Override
   public void runSwingUpdate()
   {
      if(!this.pendingMessages.isEmpty()) {
         this.dialog.detailHost.refreshFolderTree();
      }

      this.dialog.closeDialog(false);
   }

   @Override
   public void run()
   {
      ArrayList localMessages = new ArrayList();

      for(int i = 0; i < this.dialog.table.getRowCount(); ++i) {
         HistoryRow row = this.dialog.tableModel.getRow(i);
         if(row.selected) {
            if(row.source ==0) {
               localMessages.add(row.message);
            } else {
               this.pendingMessages.add(row.message);
            }
         }
      }

      if(!localMessages.isEmpty()) {
         MessageResultSet.deleteMessages(this.dialog.globalPool, 1, (MessageData[])localMessages.toArray(new MessageData[localMessages.size()]), true);
      }

      if(!this.pendingMessages.isEmpty()) {
         this.dialog.detailHost.groupMessagesByFolder(this.dialog.globalPool, (MessageData[])this.pendingMessages.toArray(new MessageData[this.pendingMessages.size()]), false, null);
      }

      this.dialog.userPreferences.updateItemCount(100, this.dialog.globalPool.getUserIDCode(), false);
   }
     
} // end BatchUpdateTask class
