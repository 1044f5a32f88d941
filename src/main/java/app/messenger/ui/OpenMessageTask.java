/*
 * Background task that readies a history row's message for preview and then shows it. For source 0
 * rows it loads missing recipients and content in place. For other visible rows that need
 * recipients it reloads the message through the mailbox controller and replaces the row's message;
 * in all remaining cases it only updates flags.
 */
package app.messenger.ui;

import com.uvc.gui.BackgroundTask;

class OpenMessageTask
implements BackgroundTask
{
   final HistoryRow message;
   final HistoryDialog dialog;


   OpenMessageTask(HistoryDialog dialog, HistoryRow row)
   {
      this.dialog = dialog;
      this.message = row;
   }

   @Override
   public void run()
   {
      MessageData mailMessage;
      if(this.message.source ==0) {
         if(this.message.message.needsRecipientLoad()) {
            this.message.message.refreshRecipients();
         }

         if(this.message.message.isContentPending(0, false)) {
            this.message.message.loadContent(0, false, true);
         }
      } else if(this.message.visible && this.message.message.needsRecipientLoad()) {
         mailMessage = MessageData.loadMessage(this.dialog.detailHost, this.message.message.getDBCode(), this.message.message.getFolderUserCode());
         // When the reload finds nothing, the row keeps its old message with an empty body.
         if(mailMessage == null) {
            this.message.message.setBody("", false);
            this.message.message.refreshRecipients();
         } else {
            this.message.message = mailMessage;
            this.dialog.detailHost.updateMessageFlags(this.message.message, 0, false);
         }
      } else {
         this.dialog.detailHost.updateMessageFlags(this.message.message, 0, false);
      }

   }

   @Override
   public void runSwingUpdate()
   {
      this.dialog.messagePanel.showMessage(this.message.message);
      // An uncached message gets its body rebuilt from its message string after it is shown.
      if(!this.message.message.isMessageCached()) {
         this.message.message.setBody(this.message.message.getMessageString(0), true);
      }

      this.dialog.setCursor(null);
   }
     
} // end OpenMessageTask class
