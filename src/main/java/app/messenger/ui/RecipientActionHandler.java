/*
 * Acts on the user's answer to the message window's dialogs, choosing the step by the dialog kind
 * and the option picked; each constructor fills only the fields its kind needs.
 */
package app.messenger.ui;

import com.uvc.data.MessageRecipientData;
import com.uvc.gui.DialogCallback;
import com.uvc.gui.MessageDialog;

import java.util.Date;

class RecipientActionHandler implements DialogCallback {
   static final int KIND_CLOSE = 1;
   static final int KIND_SHOW_CONTACT = 3;
   static final int KIND_ADD_ADDRESS = 4;
   static final int KIND_SHOW_RECIPIENTS = 5;
   static final int LIMIT = 100;
   MessageData message;
   MessageRecipientData recipient;
   boolean bcc;
   boolean self;
   boolean revert;
   Date date;
   final MessageDetailPanel composeMessage;

   RecipientActionHandler(MessageDetailPanel composeMessage) {
      this.composeMessage = composeMessage;
   }

   RecipientActionHandler(MessageDetailPanel composeMessage, MessageData message, boolean bcc, boolean self, boolean revert, Date date) {
      this.composeMessage = composeMessage;
      this.message = message;
      this.bcc = bcc;
      this.self = self;
      this.revert = revert;
      this.date = date;
   }

   RecipientActionHandler(MessageDetailPanel composeMessage, MessageRecipientData recipient) {
      this.composeMessage = composeMessage;
      this.recipient = recipient;
   }

   public void onResult(int kind, int option) {
      // For kind 1, option 2 or -1 leaves the window open; option 0 saves the message and lets the
      // save close the window, or closes it at once when sendMessage returns false; any other
      // option closes it without saving.
      if (kind == 1) {
         if (option == 2 || option == -1) {
            return;
         }

         if (option == 0) {
            // the window closes once the draft is stored (MessageSendTask)
            this.composeMessage.closeAfterSave = true;
            if (this.composeMessage.sendMessage(false, false, false, null, false, false)) {
               return;
            }
         }

         this.composeMessage.closeWindow(false);
      } else if (kind == 3 && option == 0) {
         this.composeMessage.messageActions.showPreferencePanel(MessageDialog.getFrameForComponent(this.composeMessage), 0);
      } else if (kind == 4 && option == 0) {
         (new RecipientAction(this.recipient, "AddEmailToAddressBookAction", this.composeMessage.appContext)).addToAddressBook();
      } else if (kind == 5) {
         // For kind 5, option 0 replaces the recipient names; option 1 turns off the
         // mixed-recipient warning and sends again with the stored bcc, self, revert and date.
         if (option == 0) {
            this.composeMessage.replaceRecipientNames();
         } else if (option == 1) {
            this.composeMessage.warnMixedRecipients = false;
            this.composeMessage.sendMessage(this.bcc, this.self, this.revert, this.date, false, false);
         }
      }

   }
}
