package app.messenger.ui;

import com.uvc.mail.MessageContent;

import core.attachments.AttachmentListModel;
import core.attachments.AttachmentListener;
import core.attachments.MessageAttachment;

import java.io.File;

import javax.swing.event.TableModelEvent;

class AttachmentChooser extends AttachmentListModel implements AttachmentListener {
   private boolean ready = false;
   final MessageDetailPanel composeMessage;

   AttachmentChooser(MessageDetailPanel composeMessage) {
      super(100, true, composeMessage.appContext);
      this.composeMessage = composeMessage;
      this.addAttachmentListener(this);
   }

   @Override
   public boolean canAdd(File file) {
      if (!super.canAdd(file)) {
         return false;
      }

      long totalSize = this.getTotalSize() + file.length();
      return this.composeMessage.checkFileSizeLimit(totalSize, true);
   }

   @Override
   public int getMaxAttachmentSize(String name) {
      return this.composeMessage.isComposing() ? this.composeMessage.userSettings.maxAttachmentSize : super.getMaxAttachmentSize(name);
   }

   public void onModelChanged(TableModelEvent event, boolean forced) {
      if ((this.composeMessage.referencedMessage == null && !this.composeMessage.isForward && !this.composeMessage.isDraftCopy) || this.ready) {
         // ignore changes that belong to neither the current nor the original message
         if (this.composeMessage.attachmentPanel.getMessageCode() != 0 && this.composeMessage.attachmentPanel.getMessageCode() != this.composeMessage.currentMessage.getDBCode() && (this.composeMessage.referencedMessage == null || this.composeMessage.attachmentPanel.getMessageCode() != this.composeMessage.referencedMessage.getDBCode())) {
            return;
         }

         this.composeMessage.updateAttachmentBar();
         MessageAttachment[] attachments = this.composeMessage.attachmentPanel.getAttachments();
         if (this.composeMessage.lastAttachmentOwner != this.composeMessage.currentMessage) {
            if (this.composeMessage.htmlEditor.htmlMode) {
               if (this.composeMessage.htmlEditor.pendingContent == null && (!this.composeMessage.bodyEditor.isEditable() || forced)) {
                  this.composeMessage.currentMessage.setFileAttachments(attachments);
                  this.composeMessage.applyAccount((MessageContent)this.composeMessage.accountCombo.getSelectedItem());
                  this.composeMessage.refreshAccount((MessageContent)this.composeMessage.accountCombo.getSelectedItem(), false);
               }
            } else if (!this.composeMessage.bodyEditor.isEditable()) {
               this.composeMessage.previewPanel.setAttachments(attachments);
            }
         }

         this.composeMessage.lastAttachmentOwner = this.composeMessage.currentMessage;
      } else {
         this.ready = true;
         this.composeMessage.attachmentPanel.setMessageCode(0);
         MessageAttachment[] attachments = this.composeMessage.attachmentPanel.getAttachments();
         if (this.composeMessage.referencedMessage != null) {
            this.composeMessage.referencedMessage.setFileAttachments(attachments);
         }

         this.assignAttachments(0, 0, attachments, true);
      }

   }
}
