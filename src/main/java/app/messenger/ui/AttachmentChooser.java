package app.messenger.ui;

import client.attachments.AttachmentTask;

import com.uvc.CompletionLatch;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.MessageDialog;
import com.uvc.mail.MessageContent;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import common.mail.AttachmentBatch;

import core.attachments.AttachmentListModel;
import core.attachments.AttachmentListener;
import core.attachments.MessageAttachment;

import java.awt.Component;
import java.io.File;

import javax.swing.SwingUtilities;

import javax.swing.event.TableModelEvent;

class AttachmentChooser extends AttachmentListModel implements AttachmentListener {
   private boolean ready = false;
   final MessageDetailPanel composeMessage;
   /** The component the chooser's messages are shown over (the compose window); see setOwner. */
   private Component owner;
   /** Whether the files of a loaded message's attachments are stored on this machine at once; see setOwner. */
   private boolean storeOnLoad;
   /** The latest load started by loadAttachments; a load that is not the latest shows nothing. */
   private CompletionLatch loadLatch;
   /** Set by cancelTasks: running loads show nothing more and waits end. */
   private volatile boolean cancelled;
   /** The message code each attachment's row was stored under by getTransferTask. */
   private final java.util.Map<MessageAttachment, Integer> storedRows = new java.util.HashMap<>();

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

   /**
    * The outgoing body with its pictures embedded: each picture inserted from a file of this machine
    * (an img of a file: address) becomes an inline attachment of the message, and the img refers to it by
    * content id ("cid:"); a file attached this way before keeps its content id.
    */
   String processBody(String html) {
      java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
            "(<img\\b[^>]*\\bsrc\\s*=\\s*\")(file:[^\"]+)(\")", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
      StringBuffer out = new StringBuffer();
      while (matcher.find()) {
         File file;
         try {
            file = new File(java.net.URI.create(matcher.group(2)));
         } catch (IllegalArgumentException e) {
            continue;
         }
         if (!file.isFile()) {
            continue;
         }
         String contentId = null;
         for (MessageAttachment attachment : this.getAttachments()) {
            if (attachment.getContentId() != null && file.getAbsolutePath().equals(attachment.getLocalPath())) {
               contentId = attachment.getContentId();
               break;
            }
         }
         if (contentId == null) {
            contentId = java.util.UUID.randomUUID().toString().replace("-", "") + "@" + file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
            MessageAttachment inline = new MessageAttachment(0, 100, this.getMessageCode(), null, file.getName(), file.length(),
                  null, MessageAttachment.FLAG_UPLOAD, 0, contentId, file.getAbsolutePath(), 0, null, 0, MessageAttachment.TYPE_INLINE);
            this.createAttachmentItem(inline, this.getMessageCode());
         }
         matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(matcher.group(1) + "cid:" + contentId + matcher.group(3)));
      }
      matcher.appendTail(out);
      return out.toString();
   }

   /**
    * The component the chooser's messages are shown over; storeOnLoad: the files of the attachments
    * loadAttachments lists are also stored on this machine (in the account's attachment folder) at once.
    */
   void setOwner(Component owner, boolean storeOnLoad) {
      this.owner = owner;
      this.storeOnLoad = storeOnLoad;
   }

   /**
    * Lists the attachments of the message messageCode (in the folders of userCode) in the background:
    * those the message holds, or, when it holds none yet, those the mailbox loads for it. Only
    * attachments with all the flag bits of flags are listed (0: all). A message code of 0 empties the
    * list at once. The returned latch is released once the list is shown.
    */
   CompletionLatch loadAttachments(final int messageCode, final int userCode, final int flags, final boolean forced) {
      final CompletionLatch latch = new CompletionLatch();
      this.loadLatch = latch;
      if (messageCode == 0) {
         this.setAttachments(0, userCode, null, forced);
         latch.release();
         return latch;
      }

      this.appContext.getThreadPool().invokeInBackground(new BackgroundTask() {
         private MessageAttachment[] found;

         @Override
         public void run() {
            try {
               MessageData message = findMessage(messageCode, userCode);
               MailboxController mailbox = composeMessage.messageActions;
               if (message != null && mailbox != null && (message.getFileAttachments() == null || storeOnLoad)) {
                  mailbox.ensureAttachmentsLocal(message, null);
               }
               if (message != null && message.getFileAttachments() != null) {
                  java.util.List<MessageAttachment> listed = new java.util.ArrayList<>();
                  for (MessageAttachment attachment : message.getFileAttachments()) {
                     if ((attachment.getFlags() & flags) == flags) {
                        listed.add(attachment);
                     }
                  }
                  this.found = listed.toArray(new MessageAttachment[listed.size()]);
               }
            } catch (Throwable t) {
               UVCLogger.logException(t, null, false);
            }
         }

         @Override
         public void runSwingUpdate() {
            if (!cancelled && loadLatch == latch) {
               setAttachments(messageCode, userCode, this.found, forced);
            }
            latch.release();
         }
      });
      return latch;
   }

   /** The message shown or answered in the window when it has the code, else the mailbox's copy of it. */
   private MessageData findMessage(int messageCode, int userCode) {
      if (this.composeMessage.currentMessage != null && this.composeMessage.currentMessage.getDBCode() == messageCode) {
         return this.composeMessage.currentMessage;
      }
      if (this.composeMessage.referencedMessage != null && this.composeMessage.referencedMessage.getDBCode() == messageCode) {
         return this.composeMessage.referencedMessage;
      }
      MailboxController mailbox = this.composeMessage.messageActions;
      return mailbox == null ? null : mailbox.findMessage(-1, userCode, messageCode);
   }

   /**
    * Whether the attachment list may be sent: no load of attachments (e.g. of a forwarded message) is
    * still running. With showMessage the user is told to wait otherwise.
    */
   boolean isReady(boolean showMessage) {
      boolean done = this.loadLatch == null || this.loadLatch.isDone();
      if (!done && showMessage) {
         this.showMessage(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Waiting_for_data..."), 1);
      }
      return done;
   }

   /**
    * Checks the attachments that are still to go out (FLAG_UPLOAD): each needs its file on this machine.
    * When one is missing, the user is told which (showErrors) and false is returned. Otherwise, with
    * queue, a copy of each file is queued for the folder the message's account keeps attachments in
    * (its transfer runs in the session's AttachmentBatch; getTransferTask waits for it).
    */
   boolean confirmUploads(boolean showErrors, boolean queue) {
      StringBuilder missing = new StringBuilder();
      java.util.List<MessageAttachment> outgoing = new java.util.ArrayList<>();
      for (MessageAttachment attachment : this.getAttachments()) {
         if (!attachment.isPendingUpload() || attachment.isPending()) {
            continue;
         }
         File file = attachment.getLocalFile();
         if (file == null || !file.isFile() || !file.canRead()) {
            missing.append('\n').append(attachment.getFileName());
         } else {
            outgoing.add(attachment);
         }
      }
      if (missing.length() > 0) {
         if (showErrors) {
            this.showMessage(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AttachmentFilesMissing") + missing, 0);
         }
         return false;
      }
      MailboxController mailbox = this.composeMessage.messageActions;
      if (queue && mailbox != null && !outgoing.isEmpty()) {
         String folder = mailbox.getAttachmentDirectory((MessageContent) this.composeMessage.accountCombo.getSelectedItem());
         if (folder != null) {
            AttachmentBatch batch = AttachmentBatch.getInstance(this.appContext);
            for (MessageAttachment attachment : outgoing) {
               batch.enqueue(new AttachmentTask(attachment, 0), false, false,
                     new File(folder, com.uvc.utils.FileUtils.toSafeFileName(attachment.getFileName())).getAbsolutePath());
            }
         }
      }
      return true;
   }

   /**
    * A latch for the transfers of the listed attachments: its await returns once none of them is
    * queued or running any more (or the time is up); the outgoing ones were queued by confirmUploads before
    * the message was saved. With start, each attachment with a local file gets its row and kept copy for
    * the saved message (MailItemStore.storeAttachment).
    */
   CompletionLatch getTransferTask(boolean start) {
      for (MessageAttachment attachment : this.getAttachments()) {
         // a forwarded attachment still names the original's row: the saved message gets a copy of its own
         if (start && attachment.getId() != 0 && attachment.getMessageCode() != this.getMessageCode() && this.getMessageCode() != 0) {
            this.removeAttachment(attachment);
            attachment = this.createAttachmentItem(attachment, this.getMessageCode());
         }
         // the saved message's attachment rows and kept copies, which the Outbox reads back before sending
         if (start && attachment.getId() == 0 && attachment.getLocalFile() != null && this.getMessageCode() != 0
               && !Integer.valueOf(this.getMessageCode()).equals(this.storedRows.put(attachment, this.getMessageCode()))) {
            attachment.setMessageCode(this.getMessageCode());
            messaging.store.MailItemStore.storeAttachment(attachment, this.appContext,
                  ((common.UserPreferences) this.appContext.getUserPreferenceData()).getUserLocalMachineCode(), true, false, false);
         }
      }
      return new TransferLatch(this.getAttachments());
   }

   /** Ends the chooser's work when its window closes: a load still running shows nothing and its latch is released. */
   void cancelTasks() {
      this.cancelled = true;
      if (this.loadLatch != null) {
         this.loadLatch.release();
      }
   }

   /** Shows text over the owner on the event thread (type as MessageDialog: 0 error, 1 information). */
   private void showMessage(final String text, final int type) {
      final Component parent = this.owner != null ? this.owner : this.composeMessage;
      Runnable show = () -> MessageDialog.show(parent, text,
            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", type == 0 ? "Error" : "Info"), type, true);
      if (SwingUtilities.isEventDispatchThread()) {
         show.run();
      } else {
         SwingUtilities.invokeLater(show);
      }
   }

   /** Done once no attachment of the list is queued or running in the session's AttachmentBatch. */
   private final class TransferLatch extends CompletionLatch {
      private final MessageAttachment[] attachments;

      TransferLatch(MessageAttachment[] attachments) {
         this.attachments = attachments;
      }

      private boolean pending() {
         for (MessageAttachment attachment : this.attachments) {
            if (attachment.isPending()) {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean isDone() {
         return super.isDone() || !this.pending();
      }

      @Override
      public boolean waitFor(int millis) {
         AttachmentBatch batch = AttachmentBatch.getInstance(appContext);
         long end = System.currentTimeMillis() + millis;
         synchronized (batch) {
            while (this.pending() && !cancelled) {
               long left = end - System.currentTimeMillis();
               if (left <= 0) {
                  return false;
               }
               try {
                  batch.wait(Math.min(left, 500));
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  return false;
               }
            }
         }
         this.signal();
         return !this.pending();
      }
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
            // taken before the message is shown again: showing it sets the attachments, which calls back here
            this.composeMessage.lastAttachmentOwner = this.composeMessage.currentMessage;
            if (this.composeMessage.bodyEditor.getEditorKit() == this.composeMessage.editorKit) {
               if (!this.composeMessage.currentMessage.isContentPending(0, false) && (!this.composeMessage.bodyEditor.isEditable() || forced)) {
                  if (this.composeMessage.currentMessage.getFileAttachments() == null) this.composeMessage.currentMessage.setFileAttachments(attachments);
                  this.composeMessage.showMessageDetails((MessageContent)this.composeMessage.accountCombo.getSelectedItem());
                  this.composeMessage.showAttachments((MessageContent)this.composeMessage.accountCombo.getSelectedItem(), false);
               }
            } else if (!this.composeMessage.bodyEditor.isEditable()) {
               this.composeMessage.renderer.insertImages(attachments);
            }
         }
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
