/*
 * Saves a composed message in the background, then updates the window and mailbox on the event
 * thread from the result. run first checks that no attachment load is still running and that the
 * outgoing files exist, then checks the available space. Under the mailbox's update lock it saves
 * the message, binds the attachments to the new database code and waits for their transfers. It
 * then sends an instant message when tryAgain is set and looks up the message that extraCode
 * refers to. run releases latch on every path and hands its result to runSwingUpdate through
 * success[0], mesg and display, which re-enables the buttons and then either shows an error or
 * files the message and closes the window or keeps it open.
 */
package app.messenger.ui;

import com.uvc.CompletionLatch;
import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.MessageDialog;
import com.uvc.ui.StyledCheckBox;
import com.uvc.services.ThreadPoolInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import app.mail.ops.MessageResultSet;

import core.AddressFormatter;
import filters.MessageFilter;
import core.attachments.MessageAttachment;
import core.store.RecipientStore;

import fetch.FetchRequest;
import fetch.service.MessageFetcher;

import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

class MessageSendTask implements BackgroundTask {
   final boolean tryAgain;
   /**
    * A one-element array shared with the caller; element 0 turns true only when the save, and the
    * send if one was asked for, succeeded.
    */
   final boolean[] success;
   final MessageDetailPanel composeMessage;
   final boolean revert;
   final CompletionLatch latch;
   final MessageData message;
   final JComponent progressComponent;
   /**
    * Error text for runSwingUpdate; when it is still null on failure, the generic
    * "Add/Update_Failed" text is shown instead.
    */
   private String mesg = null;
   /**
    * False when the error dialog is to be skipped: attachments were still loading, or
    * confirmUploads refused the files and already told the user.
    */
   private boolean display = true;
   /**
    * True when the message had no database code before this save, that is, when it is a new
    * message.
    */
   private boolean reInboxMessage = false;
   private MessageData referenceMessage = null;

   MessageSendTask(MessageDetailPanel composeMessage, CompletionLatch latch, MessageData message, boolean tryAgain, boolean[] success, JComponent progressComponent, boolean revert) {
      this.composeMessage = composeMessage;
      this.latch = latch;
      this.message = message;
      this.tryAgain = tryAgain;
      this.success = success;
      this.progressComponent = progressComponent;
      this.revert = revert;
   }

   @Override
   public void run() {
      // isReady(false) shows nothing, and display is false, so the send ends without any message;
      // only the buttons are enabled again.
      if (!this.composeMessage.attachmentPanel.isReady(false)) {
         this.display = false;
         this.latch.release();
      } else if (this.composeMessage.appContext.isSandboxRestricted() || this.composeMessage.attachmentPanel.confirmUploads(true, true)) {
         if (!this.composeMessage.userSettings.checkAvailableSpace(1, this.composeMessage.globalPool.getUserIDCode(), false, true)) {
            // While disconnected, mesg stays null, so runSwingUpdate falls back to the generic
            // failure text instead of the space warning.
            if (!this.composeMessage.globalPool.isDisconnected()) {
               this.mesg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning");
            }

            this.latch.release();
         } else {
            // The save, the binding of the attachments and the wait for their transfers all run
            // under the mailbox's update lock, and the lock stays held through that wait.
            synchronized(this.composeMessage.messageActions.updateLock) {
               // a message that has not been stored yet has no database code
               this.reInboxMessage = this.message.getDBCode() == 0;
               // A failed save returns with success[0] still false, so runSwingUpdate shows the
               // generic failure text.
               if (!this.message.saveMessage(this.composeMessage.globalPool, null, true, false, this.composeMessage.userSettings.getEncryptionKey())) {
                  this.latch.release();
                  return;
               }

               if (this.message.categoryName != null) {
                  MessageResultSet.updateInPlaceName(this.composeMessage.globalPool, 150, new MessageData[]{this.message}, new String[]{this.message.categoryName}, false);
               }

               // The panel takes the new database code so that getTransferTask stores the
               // attachment rows under the saved message.
               this.composeMessage.attachmentPanel.setMessageCode(this.message.getDBCode());
               MessageAttachment[] attachments = this.composeMessage.attachmentPanel.getAttachments();
               if (this.reInboxMessage) {
                  if (this.message.followUpFlags != 0) {
                     // A new message with follow-up flags gets a fetch request built from its
                     // record, with a MessageFetcher as handler, queued on the app context.
                     FetchRequest forward = this.message.toRecord();
                     forward.setHandler(MessageFetcher.create(this.composeMessage.globalPool, 1, forward, null));
                     this.composeMessage.appContext.queueFetch(forward);
                  }

                  // For a new message with recipients of the type checked here, the recipient list
                  // is stored both as plain address text and as HTML under its code, account and
                  // folder user.
                  if (MessageRecipientData.hasRecipientType(this.message.getRecipients(), true)) {
                     String addressHTML = AddressFormatter.formatHtml(this.composeMessage.recipients, true);
                     String addressText = AddressFormatter.formatText(this.composeMessage.recipients);
                     RecipientStore.addEmailRecipients(this.composeMessage.globalPool, 100, this.message.getDBCode(), this.message.getFolderUserCode(), this.message.getAccountCode(), 0, addressText, addressHTML);
                  }

                  // For a resend edit, the list returned by assignAttachments, bound to the new
                  // code and the user, replaces the panel's list.
                  if (this.composeMessage.isResendEdit && attachments.length > 0) {
                     attachments = this.composeMessage.attachmentPanel.assignAttachments(this.message.getDBCode(), this.composeMessage.globalPool.getUserIDCode(), attachments, false);
                  }
               }

               this.message.setFileAttachments(attachments);
               // getTransferTask(true) stores rows and kept copies for the saved message; the
               // result of await(30000) is not checked, so a transfer still running after 30
               // seconds does not fail the save.
               if (attachments.length > 0 || this.composeMessage.attachmentPanel.hasPendingChanges()) {
                  this.composeMessage.attachmentPanel.getTransferTask(true).await(30000);
               }
            }

            // The second argument marks the message as new; the third is 1 only for a new message
            // that is unread.
            this.composeMessage.messageActions.updateMessageState(this.message, this.reInboxMessage, this.reInboxMessage && this.message.isUnread() ? 1 : 0, false);
            // Messages of type 1 are not sent here; for the others a failed sendInstantMessage
            // sets the network error text. Without tryAgain the save alone counts as success.
            if (this.tryAgain && this.message.getMessageType() != 1) {
               boolean sent = this.message.sendInstantMessage(this.composeMessage.globalPool, this.composeMessage.userSettings, 0);
               if (sent) {
                  this.success[0] = true;
               } else {
                  this.mesg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)");
               }
            } else {
               this.success[0] = true;
            }

            // extraCode is compared with database codes: the referenced message is taken from the
            // window's current message, then from the mailbox, then loaded from the store.
            if (this.tryAgain && this.success[0] && this.message.extraCode != 0) {
               if (this.composeMessage.currentMessage != null && this.message.extraCode == this.composeMessage.currentMessage.getDBCode()) {
                  this.referenceMessage = this.composeMessage.currentMessage;
               } else {
                  this.referenceMessage = this.composeMessage.messageActions.findMessage(0, this.message.getFolderUserCode(), this.message.extraCode);
                  if (this.referenceMessage == null) {
                     this.referenceMessage = MessageData.loadMessage(this.composeMessage.messageActions, this.message.extraCode, this.message.getFolderUserCode());
                  }
               }
            }

            // success[0] and referenceMessage are set before this release, so a thread waiting on
            // the latch sees their final values.
            this.latch.release();
         }
      } else {
         this.display = false;
         this.latch.release();
      }

   }

   @Override
   public void runSwingUpdate() {
      this.progressComponent.setVisible(false);
      this.composeMessage.sendButton.setEnabled(true);
      this.composeMessage.saveDraftButton.setEnabled(true);
      if (!this.success[0]) {
         // On failure the window stays open even if closing after the save was requested.
         this.composeMessage.closeAfterSave = false;
         if (this.display) {
            if (this.mesg == null) {
               this.mesg = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed");
            }

            MessageDialog.show(this.composeMessage, this.mesg, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
         }

      } else {
         this.message.committed = true;
         // Calendar field 5 is DAY_OF_MONTH, so the background refresh fetches the sent message's
         // data from one day back onward.
         if (this.composeMessage.globalPool.isLocalCachingEnabled()) {
            ThreadPoolInterface threadPool = this.composeMessage.appContext.getThreadPool();
            MessageData sentMessage = this.message;
            // refresh the cached message data of the last day in the background
            threadPool.invokeInBackground(() -> {
               Calendar since = Calendar.getInstance();
               since.add(5, -1);
               MessageResultSet.fetchMessageDates(this.composeMessage.globalPool.getUserIDCode(), sentMessage.getFolderUserCode(), this.composeMessage.appContext, new MessageData[]{sentMessage}, since.getTime(), true, false, false, 0, new java.util.ArrayList(), new java.util.HashMap());
            });
         }

         // A copy edit whose type changed moves the message (old removed, new added), a copy or
         // resend edit of the same type is refreshed in place, and anything else is added to its
         // folder.
         if (this.composeMessage.currentMessage != null && this.composeMessage.isCopyEdit && this.composeMessage.currentMessage.getMessageType() != this.message.getMessageType()) {
            this.composeMessage.messageActions.removeMessage(this.composeMessage.currentMessage, false, true);
            this.composeMessage.messageActions.addMessageToFolder(this.message, (FolderNode)null, false, true);
         } else if (this.composeMessage.currentMessage != null && (this.composeMessage.isCopyEdit || this.composeMessage.isResendEdit) && this.composeMessage.currentMessage.getMessageType() == this.message.getMessageType()) {
            this.composeMessage.messageActions.refreshMessage(this.message);
         } else {
            this.composeMessage.messageActions.addMessageToFolder(this.message, (FolderNode)null, false, true);
         }

         if (this.referenceMessage != null) {
            // The referenced message gets bit 8, or bit 32 when status bit 32768 is set; for
            // example, flags 1 with 32768 set become 1 | 32 = 33. The change is then refreshed and
            // passed to changeFlags.
            int bits = 8;
            if ((this.message.statusFlags & 32768) > 0) {
               bits = 32;
            }

            this.referenceMessage.setMessageFlags(this.referenceMessage.getMessageFlags() | bits);
            this.composeMessage.messageActions.refreshMessage(this.referenceMessage);
            this.composeMessage.messageActions.changeFlags(new MessageData[]{this.referenceMessage}, false, true, bits, false, true);
         }

         // Computed before the window may close: the address-book prompt is offered only for a
         // type-1 message with a reference code while the window has a user array.
         boolean recipients = this.composeMessage.userArray != null && this.message.getMessageType() == 1 && this.message.extraCode != 0;
         if (this.message.getMessageType() == 1) {
            MessageFilter filter = (MessageFilter)this.composeMessage.quickActionCombo.getSelectedItem();
            // A selected quick action with a nonzero id runs its rule actions on the message in
            // the folder found for it.
            if (filter != null && filter.id != 0) {
               this.composeMessage.messageActions.runRuleActions(filter, new MessageData[]{this.message}, this.composeMessage.messageActions.findFolderForMessage(this.message), true, null);
            }

            if (!this.revert) {
               boolean allUploaded = true;
               MessageAttachment[] attachments = this.composeMessage.attachmentPanel.getAttachments();
               if (attachments != null && attachments.length > 0) {
                  for(MessageAttachment attachment : attachments) {
                     // Any attachment that has a file code but is neither uploaded nor marked with
                     // bit 32 stops the message from being reloaded.
                     if (attachment.getFileCode() != 0 && !attachment.isUploaded() && (attachment.getFlags() & 32) == 0) {
                        allUploaded = false;
                        break;
                     }
                  }
               }

               if (allUploaded) {
                  this.composeMessage.messageActions.loadMessage(this.message);
               }
            }

            this.composeMessage.closeWindow(false);
         } else if (this.message.getMessageType() == 2 || this.composeMessage.closeAfterSave) {
            this.composeMessage.closeWindow(false);
         } else {
            this.composeMessage.bodyEditor.setModified(false);
            this.composeMessage.currentMessage = this.message;
            this.composeMessage.isReply = this.composeMessage.isForward = this.composeMessage.isDraftCopy = false;
            this.composeMessage.isCopyEdit = this.composeMessage.isResendEdit = false;
            if (this.message.getMessageType() == 3) {
               this.composeMessage.isCopyEdit = true;
            } else if (this.message.getMessageType() == 4) {
               this.composeMessage.isResendEdit = true;
            }
         }

         if (recipients) {
            this.showAddressBookPrompt();
         }

      }
   }

   private void showAddressBookPrompt() {
      // The prompt is skipped when the setting hides it or when the remote property
      // NOSHOW_AddRecipient is nonzero.
      if (!this.composeMessage.userSettings.hideAddRecipient && this.composeMessage.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getInt(null, "NOSHOW_AddRecipient", 0) == 0) {
         if (MessageRecipientData.hasRecipientType(this.message.getRecipients(), true)) {
            MessageRecipientData missing = null;

            for(MessageRecipientData recipient : this.message.getRecipients()) {
               // Only the first recipient that is not a UVC recipient, has user code 0 and matches
               // no EmailInfoData entry is offered; addresses are compared ignoring case.
               if (!recipient.isUVCRecipient() && recipient.getUserCode() == 0) {
                  int index;
                  // look the address up among the address book entries
                  for(index = 0; index < this.composeMessage.userArray.length && (!(this.composeMessage.userArray[index] instanceof EmailInfoData) || !((EmailInfoData)this.composeMessage.userArray[index]).getEmail().equalsIgnoreCase(recipient.getEmailAddress())); ++index) {
                  }

                  if (index >= this.composeMessage.userArray.length) {
                     missing = recipient;
                     break;
                  }
               }
            }

            if (missing != null) {
               String prompt = StringUtils.replace(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RecipientNotInAddressBook_AddIt"), "%1", missing.getEmailAddress());
               StyledCheckBox checkBox = new StyledCheckBox(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Don't_show_this_message_again"));
               // Each toggle of the box stores the setting and saves the preferences at once,
               // whatever answer is given afterwards.
               checkBox.addActionListener((event) -> {
                  this.composeMessage.userSettings.hideAddRecipient = ((JCheckBox)event.getSource()).isSelected();
                  this.composeMessage.appContext.savePreferences();
               });
               Object[] content = new Object[]{prompt + "\n ", checkBox};
               // The answer goes to a RecipientActionHandler holding the missing recipient; its
               // kind-4 branch adds that address to the address book.
               MessageDialog.showOptions(this.composeMessage.messageActions, content, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 4, new RecipientActionHandler(this.composeMessage, missing), true);
            }
         }

      }
   }
}
