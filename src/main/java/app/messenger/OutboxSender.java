/*
 * Sends outbox messages on a background thread. run waits on a shared static lock so that only one
 * sender works at a time, and it drops pending items that another active sender already holds. It
 * then makes passes over the pending list: each pass picks an account from the first surviving
 * item and handles only that account's items. Each item goes out over a direct SMTP connection,
 * through an encrypted request whose result arrives later in progressList, and/or as an instant
 * message. Failures are counted per message in local properties to throttle retries. Sent items
 * are flagged, passed to messageStore, and finally acted on in runSwingUpdate.
 */
package app.messenger;

import common.UserPreferences;
import common.mail.AttachmentBatch;
import client.attachments.AttachmentTask;
import client.attachments.AttachmentUploader;
import messaging.store.MailItemStore;
import core.attachments.MessageAttachment;

import com.uvc.AppContext;
import com.uvc.SendLock;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.mail.MessageContent;
import com.uvc.mail.SmtpConnection;
import com.uvc.mail.SmtpConnector;
import com.uvc.records.TableRecord;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.StatusBarInterface.ActionType;
import com.uvc.services.StatusBarInterface.Status;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.gui.MessageDialog;
import com.uvc.gui.BackgroundTask;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import app.mail.ops.EmailAccountCache;
import app.mail.ops.MessageResultSet;
import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.MailboxController;
import app.messenger.ui.MessageData;

import crypto.cipher.MessageCipher;
import client.session.ClientSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public final class OutboxSender implements BackgroundTask {
   private final AppContext appContext;
   private final MailboxController messageStore;
   private final EmailSyncManager sendSettings;
   /**
    * Shared list of ServerResponse objects, read under its own monitor; awaitRealtimeResponses
    * removes the type-1 entries it consumes.
    */
   private final ArrayList progressList;
   /**
    * The caller's list is held by reference, so items removed here as sent, skipped or handled
    * elsewhere also leave the caller's list.
    */
   private final ArrayList pendingItems;
   /**
    * Snapshot taken at construction, so isBeingSentElsewhere and the final item count still see
    * every item after pendingItems shrinks.
    */
   private final MessageData[] initialItems;
   private final boolean forceSend;
   private final GlobalPoolInterface globalPool;
   private final UserPreferences userPrefs;
   /**
    * Server stamps already queued by scheduleAttachmentUpload across all senders, so each stamp is
    * enqueued once until clearUploadedIds.
    */
   private static final ArrayList uploadedAttachmentIds = new ArrayList(5);
   /**
    * Senders that passed the wait in run, guarded by sendLock; other senders check them to drop
    * duplicate items.
    */
   private static final ArrayList activeSenders = new ArrayList(5);
   /**
    * True while one sender is inside its send phase; it is read and written only under sendLock.
    */
   private static boolean sending = false;
   private static final SendLock sendLock = new SendLock();
   /**
    * Incremented once per run and used as the modulus base for retry throttling of failing items.
    */
   private static int runCounter = 0;
   /**
    * Last failure text; when non-empty it triggers the status bar warning and the server-side
    * failure report.
    */
   String errorSummary = "";
   MessageContent failedAccount;
   ArrayList sentItems;
   int failureCount;
   /**
    * Messages handed to the server by encrypted request and still waiting for a ServerResponse.
    */
   private final ArrayList awaitingResponse;
   /**
    * Sent as a flag in the server request; when false, the SMTP path appends a footer to the body.
    */
   private final boolean goldSubscriber;
   private final SmtpConnector smtpConnector;

   public OutboxSender(AppContext appContext, MailboxController ms, EmailSyncManager es, ArrayList progressList, ArrayList pendingItems, boolean sendNow) {
      this.failedAccount = null;
      this.sentItems = new ArrayList();
      this.failureCount = 0;
      this.awaitingResponse = new ArrayList();
      this.appContext = appContext;
      this.messageStore = ms;
      this.sendSettings = es;
      this.progressList = progressList;
      this.pendingItems = pendingItems;
      this.forceSend = sendNow;
      this.initialItems = (MessageData[])pendingItems.toArray(new MessageData[pendingItems.size()]);
      this.globalPool = appContext.getGlobalPool();
      this.userPrefs = (UserPreferences)appContext.getUserPreferenceData();
      this.goldSubscriber = this.userPrefs.isSubscribedUser("GOLD1", false, null, null);
      this.smtpConnector = appContext.getSmtpConnector();
   }

   /**
    * Empties the static stamp list so that attachments can be scheduled for upload again.
    */
   public static void clearUploadedIds() {
      uploadedAttachmentIds.clear();
   }

   /**
    * Shows the busy status first, then runs this task on the thread pool.
    */
   public void start() {
      this.appContext.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, 2, "", Status.BUSY, null);
      this.appContext.getThreadPool().invokeInBackground(this);
   }

   /**
    * A dialog appears only when showError is set; sendMessage passes forceSend for it. With an
    * account, the formatted error becomes errorSummary and failedAccount is set. Without an
    * account only the counters change. The per-message count is what run reads to throttle later
    * retries.
    */
   private void reportFailure(MessageData md, MessageContent emailData, String sendMessageResponse, Throwable t, boolean showError) {
      String errorMessage = sendMessageResponse;
      if(emailData != null) {
         errorMessage = emailData.formatMessage(sendMessageResponse);
      }

      if(showError) {
         new MessageDialog(this.messageStore, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailFailedWarning") + ' ' + errorMessage, sendMessageResponse, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
      }

      if(t != null) {
         UVCLogger.logException(t, null, true);
      }

      if(emailData != null) {
         this.failedAccount = emailData;
         this.errorSummary = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_send_to:") + ' ' + emailData.toString() + ", " + md.getSubject() + ": " + errorMessage;
         SendRecvSummaryPanel.addMessage(emailData, null, this.errorSummary, null, true, true, false);
      }

      // The key is the message's DB code with a fixed prefix, so counts survive across runs until
      // something resets them.
      int errorCount = this.userPrefs.getUserProperties(StoreType.LOCALSTORE).getIntProperty(null, "FailedToSendOutboxItem" + md.getDBCode(), 0);
      this.userPrefs.getUserProperties(StoreType.LOCALSTORE).setIntProperty(null, "FailedToSendOutboxItem" + md.getDBCode(), errorCount + 1);
      ++this.failureCount;
   }

   /**
    * Compares DB codes against the construction-time snapshot rather than the current pending
    * list, so items this sender has already finished still count as its own.
    */
   boolean isBeingSentElsewhere(MessageData m) {
      MessageData[] sentimes = this.initialItems;
      int sentcount = sentimes.length;

      for(int i = 0; i < sentcount; ++i) {
         MessageData item = sentimes[i];
         if(item.getDBCode() == m.getDBCode()) {
            return true;
         }
      }

      return false;
   }

   @Override
   public void run() {
      synchronized(sendLock) {
         // Wait for another running sender, dropping items it already handles.
         while(sending) {
            Iterator discardSync = this.pendingItems.iterator();

            while(discardSync.hasNext()) {
               MessageData discarding = (MessageData)discardSync.next();
               Iterator senders = activeSenders.iterator();

               while(senders.hasNext()) {
                  OutboxSender es = (OutboxSender)senders.next();
                  if(es.isBeingSentElsewhere(discarding)) {
                     discardSync.remove();
                     break;
                  }
               }
            }

            // Stops without sending when every item has been dropped or when waitUpTo(30000)
            // returns false; otherwise the loop re-checks sending after being woken.
            if(this.pendingItems.isEmpty() || !sendLock.waitUpTo(30000)) {
               return;
            }
         }

         // Claims the send phase; the finally block below releases it and wakes waiters even if
         // sending throws.
         sending = true;
         sendLock.setBusy(false);
         activeSenders.add(this);
      }

      ++runCounter;
      ArrayList accountsUsed = new ArrayList();

      try {
         try {
            // A pass that removes nothing ends the loop. Items left for unmatched accounts or
            // failed refreshes therefore cannot spin forever.
            int lastSize = -1;

            while(!this.pendingItems.isEmpty() && this.pendingItems.size() != lastSize) {
               lastSize = this.pendingItems.size();
               MessageContent emailData = null;
               SmtpConnection smtpConnection = null;
               // True only until the first surviving item of this pass; that item's account
               // becomes emailData for every item in the pass.
               boolean instantSend = true;
               Iterator msl = this.pendingItems.iterator();

               try {
               while(msl.hasNext()) {
                  MessageData m = (MessageData)msl.next();
                  // sendMessage sets flag 4096 once the instant part is delivered, so a retried
                  // item does not send it again.
                  boolean instant = MessageRecipientData.hasRecipientType(m.getRecipients(), false) && (m.messageFlags & 4096) == 0;
                  int errorCount = this.userPrefs.getUserProperties(StoreType.LOCALSTORE).getIntProperty(null, "FailedToSendOutboxItem" + m.getDBCode(), 0);
                  // Throttles repeat failures unless forced. Example: errorCount 3 gives modVal 5,
                  // so the item is tried only when runCounter is a multiple of 5. errorCount 11
                  // means every 10th run. Counts of 0 or 1 are always tried.
                  if(!this.forceSend && errorCount > 1) {
                     int modVal = 5;
                     if(errorCount > 10) {
                        modVal = 10;
                     }

                     if(runCounter % modVal != 0) {
                        msl.remove();
                        continue;
                     }
                  }

                  if(instantSend) {
                     instantSend = false;
                     emailData = this.messageStore.findAccountForMessage(m, false);
                     if(emailData != null) {
                        accountsUsed.add(emailData);
                        emailData.sentCount = 0;

                        try {
                           SendRecvSummaryPanel.addMessage(emailData, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailConnectingTo") + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Outgoing_mail_server:") + ' ' + emailData.toString() + " - " + LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()), null, true, false, false);
                           // Opens direct SMTP only for accounts not using the UVC server and
                           // outside a sandbox; otherwise smtpConnection stays null and
                           // sendMessage uses the encrypted server request.
                           if(!emailData.isUvcSmtp() && !this.appContext.isSandboxRestricted()) {
                              if(smtpConnection != null) {
                                 this.smtpConnector.closeConnection(smtpConnection);
                              }

                              smtpConnection = this.smtpConnector.openConnection("smtp", emailData, this.forceSend);
                           }
                        } catch (Throwable t) {
                           UVCLogger.logException(t, null, true);
                           this.failedAccount = emailData;
                           SendRecvSummaryPanel.addMessage(emailData, null, emailData.toString() + ": " + emailData.formatMessage(t.toString()) + '\n' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FallbackSendUsingUVCSMTP"), null, true, true, false);
                        }
                     }

                     // An item with no account and no instant part counts a failure and is
                     // dropped. The break ends the pass, and the next pass starts from the
                     // remaining items.
                     if(emailData == null && !instant) {
                        this.userPrefs.getUserProperties(StoreType.LOCALSTORE).setIntProperty(null, "FailedToSendOutboxItem" + m.getDBCode(), errorCount + 1);
                        msl.remove();
                        break;
                     }
                  }

                  // Handles instant items with no account, or items belonging to this pass's
                  // account; items of other accounts stay for a later pass.
                  if(emailData == null && instant || emailData != null && m.referenceCode == emailData.accountCode) {
                     if(!this.isAlreadySent(m)) {
                        // The realtime argument is true only for non-instant items going over
                        // direct SMTP.
                        boolean fullySyncd = this.prepareAttachments(m, emailData, !instant && smtpConnection != null);
                        this.messageStore.refreshMessage(m);
                        // A true result means the refresh failed; the item stays pending, and the
                        // lastSize check keeps this from looping.
                        if(m.refreshDetails(0, true)) {
                           UVCLogger.log("sendEmails refreshMessageDetails failed for: " + m.getSubject());
                           continue;
                        }
                        m.loadContent(0, false, true);   // the stored message's details from the server: body, send-later date

                        // Messages with a send-later date, or delivery flag 32, leave the pending
                        // list unsent.
                        if(m.scheduledDate != null || (m.deliveryFlags & 32) > 0) {
                           UVCLogger.log("sendEmails skipping message since delayedSendDate: " + m.getSubject());
                           msl.remove();
                           continue;
                        }

                        // Marks the attachment table dirty in the local cache so that the next
                        // read reloads upload state.
                        if(!fullySyncd) {
                           UVCLogger.log("sendEmails skipping message since files have not been fully uploaded yet: " + m.getSubject());
                           msl.remove();
                           if(this.globalPool.isLocalCachingEnabled()) {
                              this.globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(this.globalPool.getUserIDCode(), new String[]{"UserMessageFileAttachments"});
                           }
                           continue;
                        }

                        if(this.sendMessage(m, emailData, smtpConnection, instant)) {
                           // With no account, only the instant part went out, so a message that
                           // also has email recipients is not recorded as sent.
                           if(emailData == null && MessageRecipientData.hasRecipientType(m.getRecipients(), true)) {
                              UVCLogger.log("sendEmails skipping message since emaildata is null but has email recipients: " + m.getSubject());
                           } else {
                              this.sentItems.add(m);
                           }
                        }
                     }

                     // Removed whether it was sent, failed or already sent; each item is handled
                     // once per run.
                     msl.remove();
                  }
               }

               } finally {
               // Each pass opens at most one connection and closes it here, even if an attachment
               // step throws.
               if(smtpConnection != null) {
                  this.smtpConnector.closeConnection(smtpConnection);
               }
               }
            }

            // Confirmations arrive here; failed or timed-out server requests are taken back out of
            // sentItems before the counts are reported.
            this.awaitRealtimeResponses();
            Iterator accountIt = accountsUsed.iterator();

            while(accountIt.hasNext()) {
               MessageContent account = (MessageContent)accountIt.next();
               SendRecvSummaryPanel.addMessage(account, null, Integer.toString(account.sentCount) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "messages_sent"), null, true, false, true);
            }

            if(this.sentItems.size() > 0) {
               MessageData[] sentArray = (MessageData[])this.sentItems.toArray(new MessageData[this.sentItems.size()]);
               int count = sentArray.length;

               for(int i = 0; i < count; ++i) {
                  MessageData md = sentArray[i];
                  // Flag value 1 makes isAlreadySent treat the message as sent if a later run sees
                  // it still in the outbox.
                  this.userPrefs.getUserProperties(StoreType.LOCALSTORE).setIntProperty(null, "PendingSentItem" + md.getDBCode(), 1);
               }

               this.messageStore.onMessagesSent(sentArray);
            }
         } catch (Throwable t) {
            UVCLogger.logException(t, null, true);
         }
      } finally {
         synchronized(sendLock) {
            sending = false;
            activeSenders.remove(this);
            sendLock.wakeAll();
         }
      }

      // The server report is made only when a failure with a known account happened; counts are
      // initial items, sent items and failures.
      if(this.errorSummary != null && this.errorSummary.length() > 0 && this.failedAccount != null) {
         int itemCount = this.initialItems.length;
         EmailAccountCache cache = new EmailAccountCache(this.globalPool.getUserIDCode(), this.appContext, false);
         cache.runUpdateProcedure((short)2, itemCount, new TableRecord(this.failedAccount.accountCode), null, this.sentItems.size(), 0, this.failureCount, this.errorSummary, true);
      }

   }

   /**
    * Returns true for message type 2 with a warning. Returns true for a PendingSentItem flag of 1:
    * after a 2-second wait, if the flag is still 1 the message is re-queued in sentItems so that
    * it gets moved again. Otherwise returns false.
    */
   private boolean isAlreadySent(MessageData md) {
      int i = this.userPrefs.getUserProperties(StoreType.LOCALSTORE).getIntProperty(null, "PendingSentItem" + md.getDBCode(), 0);
      if(md.getMessageType() == 2) {
         UVCLogger.logAtLevel(UVCLogger.WARNING, "WARNING: sendEmails called on message in Sent Items - " + md.getSubject());
         return true;
      } else if(i == 1) {
         SystemUtils.sleep(2000L);
         if(this.userPrefs.getUserProperties(StoreType.LOCALSTORE).getIntProperty(null, "PendingSentItem" + md.getDBCode(), 0) == 1) {
            this.sentItems.add(md);
         }

         UVCLogger.logAtLevel(UVCLogger.WARNING, "WARNING: sendEmails called on message in Outbox but was already sent - " + md.getSubject());
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns false only after reporting a failure. Server requests count as sent here and are
    * undone later by awaitRealtimeResponses if the server rejects them.
    */
   private boolean sendMessage(MessageData m, MessageContent emailData, SmtpConnection smtp_connection, boolean realtime) {
      try {
         if(realtime) {
            // The 4096 flag is set on the server and locally before delivery; a failed instant
            // send is only logged and does not fail the message.
            if(!MessageResultSet.updateFlags(this.appContext, new MessageData[]{m}, true, true, 4096, true)) {
               throw new Exception("Failed to update Message Flags for message: " + m.getSubject());
            }

            m.messageFlags |= 4096;

            try {
               if(!m.sendInstantMessage((ClientSession)this.globalPool, this.userPrefs, 0)) {
                  UVCLogger.logAtLevel(UVCLogger.ERROR, "sendInstantMessage failed in sendEmails!");
               }
            } catch (Throwable t) {
               UVCLogger.logException(t, null, true);
            }
         }

         if(emailData != null) {
            if(smtp_connection == null) {
               int header = this.sendSettings.nextRequestId(false);
               // Fields are separated by carriage returns: V1, account code, DB code, gold flag,
               // locale, SSL flag, port, auth mode, client version, request id and the account's
               // last-modified date.
               StringBuilder cipherMessage = new StringBuilder("V1\r");
               cipherMessage.append(emailData.accountCode).append('\r').append(m.getDBCode()).append('\r');
               cipherMessage.append(this.goldSubscriber?1:0).append('\r').append(Locale.getDefault().toString()).append('\r');
               cipherMessage.append(emailData.outgoingSsl?1:0).append('\r').append(emailData.outgoingPort).append('\r').append(emailData.outgoingAuthMode).append('\r');
               cipherMessage.append(this.sendSettings.getClientVersion()).append('\r').append(header).append('\r');
               cipherMessage.append(DatabaseUtils.getDbDateString(emailData.lastModified, true));
               String encResponse = MessageCipher.encrypt(cipherMessage.toString(), this.globalPool.getUserIDCode(), 0, 4);
               this.appContext.getMessengerModule().sendMessageCmd(309374, 300, MessageFlags.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", encResponse, null, 0, true);
               this.awaitingResponse.add(m);
            } else {
               // HTML is detected by MIME prefix only, and picks which localized footer non-gold
               // users get.
               boolean isHtml = m.getMimeString() != null && m.getMimeString().startsWith("text/html");
               String messageText = m.getMessageString(0);
               if(!this.goldSubscriber) {
                  if(isHtml) {
                     messageText = messageText + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessageSentUsingUVC_HTML");
                  } else {
                     messageText = messageText + "\n\n\n" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailMessageSentUsingUVC");
                  }
               }

               // sendMail fills this with the header lines it wrote.
               ArrayList lines = new ArrayList();
               this.smtpConnector.sendMail(smtp_connection, m.getRecipients(), m.getSubject(), messageText, isHtml, m.getFileAttachments(), m.getDBCode(), m.deliveryFlags, (byte)m.getPriority(), (m.statusFlags & 2) > 0, (m.messageFlags & 512) > 0, null, lines, emailData);
               StringBuilder buf = new StringBuilder();

               for(Iterator i = lines.iterator(); i.hasNext(); ) {
                  String line = (String)i.next();
                  // Drops X-Mailer, Subject and Bcc from the stored headers and reads Message-ID
                  // case-insensitively. Example: "Message-ID: <a@b>" yields "<a@b>".
                  if(!line.startsWith("X-Mailer:") && !line.startsWith("Subject:") && !line.startsWith("Bcc:")) {
                     buf.append(line).append('\n');
                     if(line.toLowerCase().startsWith("message-id: ")) {
                        m.messageIdHeader = line.substring("message-id: ".length());
                     }
                  }
               }

               m.setHeaders(buf.toString(), true);
               // The same filtered header text is stored on the message and on the server.
               this.updateOutgoingHeaders(m, buf.toString(), m.messageIdHeader);
            }

            // Per-account count shown in the summary after the run; awaitRealtimeResponses
            // decrements it for failed requests.
            ++emailData.sentCount;
         }

         return true;
      } catch (Throwable t) {
         this.reportFailure(m, emailData, t.toString(), t, this.forceSend);
         return false;
      }
   }

   /**
    * Calls the remote procedure with five parameters: a zero, the DB code, the folder user code,
    * the message id and the header text. It executes and then closes it.
    */
   private void updateOutgoingHeaders(MessageData m, String headerValue, String messageId) {
      RemoteProcedureInterface rp = this.globalPool.getRemoteProcedure("GV_UpdateOutgoingMessageHeaders_750", 5, null);
      rp.setParamValue(0, (short)0);
      rp.setParamValue(1, m.getDBCode());
      rp.setParamValue(2, m.getFolderUserCode());
      rp.setParamValue(3, messageId);
      rp.setParamValue(4, headerValue);
      rp.executeSql(2);
      rp.close();
   }

   /**
    * Messages without flag 4096 pass at once. Otherwise attachments are reloaded locally, and a
    * null list throws, which ends run's send loop for this run. Returns false if any attachment is
    * not yet usable on the server.
    */
   private boolean prepareAttachments(MessageData m, MessageContent emailData, boolean realtime) throws Exception {
      boolean fullySyncd = true;
      if((m.getMessageFlags() & 4096) == 0) {
         return true;
      } else {
         m.setFileAttachments((MessageAttachment[])null);
         this.messageStore.ensureAttachmentsLocal(m, emailData);
         MessageAttachment[] attachments = m.getFileAttachments();
         if(attachments == null) {
            throw new Exception("Failed to retrieve attachments.");
         } else {
            MessageAttachment[] mal = attachments;
            int attachmentCount = attachments.length;

            for(int i = 0; i < attachmentCount; ++i) {
               MessageAttachment attachment = mal[i];
               // In realtime mode the local link is cleared, so the file is taken from the server
               // rather than the local copy.
               if(realtime && attachment.isOnServer() && attachment.hasLocalCopy()) {
                  UVCLogger.log("Outbox email local file link has a different version stamp than server: " + attachment.isOnServer() + " LocalStamp: " + attachment.hasLocalCopy() + " ServerStamp: " + attachment.isOnServer());
                  attachment.setLocalPath(null);
                  fullySyncd = false;
               }

               // Without a server record, up to two upload routes are tried. The first is the
               // uploader when flag 32 is set; the second is a temp copy when flag 64 is set.
               if(attachment.getServerRecord() == null) {
                  if(!attachment.isOnServer()) {
                     if((attachment.getFlags() & 32) > 0) {
                        // Upload details are filled in only before the first attempt.
                        if(attachment.getUploadAttempts() == 0) {
                           attachment.initFrom(m.getSubject(), m.getFolderUserCode(), m.getFolderUserCode(), m.messageIdHeader);
                        }

                        AttachmentUploader uploader = new AttachmentUploader(this.appContext, this.userPrefs, "");
                        if(uploader.upload(attachment)) {
                           if(realtime) {
                              this.scheduleAttachmentUpload(attachment);
                              fullySyncd = false;
                           }
                           continue;
                        }
                     }

                     if((attachment.getFlags() & 64) > 0) {
                        // The temp file name is built from the attachment's two state values; it
                        // is used only if that file exists.
                        File tempCopy = new File(FileUtils.getTempDirectory(), "uvcupload-" + attachment.hasLocalCopy() + "-" + attachment.isOnServer());
                        if(tempCopy.exists()) {
                           UVCLogger.logAtLevel(UVCLogger.WARNING, "Using templocalcopy for: " + tempCopy.getName());
                           MailItemStore.uploadLocalCopy(attachment, this.appContext, this.userPrefs.getUserLocalMachineCode(), tempCopy.getAbsolutePath(), MailItemStore.checksum(tempCopy), 0, 4, true, true);
                           this.userPrefs.clearAttachmentLocal(attachment, false, false);
                           this.userPrefs.setAttachmentFlag(attachment, true);
                           if(!realtime) {
                              int progress = 0;
                              // Waits about 1 second per check while the upload is pending, at
                              // most 31 checks, since progress runs from 0 to 30.
                              do {
                                 SystemUtils.sleep(1000L);
                              } while(AttachmentUploader.isStillPending(attachment, this.userPrefs.uploadStatus) && progress++ < 30);

                              MailItemStore.completeUpload(attachment, this.appContext, true);
                              if(!attachment.isOnServer()) {
                                 fullySyncd = false;
                              }
                           }
                           continue;
                        }
                     }

                     // Neither route worked, so the message cannot be sent yet.
                     fullySyncd = false;
                     UVCLogger.logAtLevel(UVCLogger.ERROR, "Attachment was not uploaded to server. Path is not valid: " + attachment.hasLocalCopy());
                  }

                  if(realtime) {
                     this.scheduleAttachmentUpload(attachment);
                     fullySyncd = false;
                  }
               } else if(attachment.getAvailability() == 0 && !realtime) {
                  UVCLogger.logAtLevel(UVCLogger.ERROR, "Attachment is not marked as available on server: " + attachment.hasLocalCopy());
                  fullySyncd = false;
               }

               // The attachment flag is cleared when availability is set but the file is not yet
               // on the server.
               if(attachment.getAvailability() != 0 && !attachment.isOnServer()) {
                  this.userPrefs.setAttachmentFlag(attachment, false);
                  fullySyncd = false;
               }
            }

            return fullySyncd;
         }
      }
   }

   /**
    * Polls every 500 ms, up to 240 polls (about 120 seconds) while connected. A code-0 reply sends
    * confirmation command 302 with the DB code. Any other non-100 code undoes the sent count and
    * reports a failure.
    */
   private void awaitRealtimeResponses() throws Exception {
      int interval = 0;

      while(!this.awaitingResponse.isEmpty()) {
         if(interval < 240 && !this.globalPool.isDisconnected()) {
            ++interval;
            Thread.sleep(500L);
            Iterator pending = this.awaitingResponse.iterator();

            while(pending.hasNext()) {
               MessageData m = (MessageData)pending.next();
               ServerResponse response = null;
               boolean found = false;
               synchronized(this.progressList) {
                  Iterator responses = this.progressList.iterator();

                  while(responses.hasNext()) {
                     response = (ServerResponse)responses.next();
                     if(response.responseType == 1 && response.dbCode == m.getDBCode()) {
                        responses.remove();
                        found = true;
                        break;
                     }
                  }
               }

               if(found) {
                  // 100 means the server is still working on it; restart the timeout.
                  if(response.resultCode == 100) {
                     interval = 0;
                     continue;
                  }

                  if(response.resultCode != 0) {
                     pending.remove();
                     this.sentItems.remove(m);
                     MessageContent emailData = this.messageStore.findAccountForMessage(m, false);
                     if(emailData != null) {
                        --emailData.sentCount;
                     }

                     this.reportFailure(m, emailData, "Error code: " + response.resultCode, null, this.forceSend);
                     continue;
                  }

                  pending.remove();
                  this.appContext.getMessengerModule().sendMessageCmd(309374, 302, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", "V1\r" + m.getDBCode(), null, 0, true);
               }
            }
         } else {
            // On timeout or disconnect, every request still waiting is reported without a dialog
            // and removed from sentItems, and polling stops.
            Iterator remaining = this.awaitingResponse.iterator();

            while(remaining.hasNext()) {
               MessageData m = (MessageData)remaining.next();
               this.sentItems.remove(m);
               MessageContent emailData = this.messageStore.findAccountForMessage(m, false);
               if(emailData != null) {
                  --emailData.sentCount;
               }

               this.reportFailure(m, emailData, "Failed to receive response.", null, false);
            }
            break;
         }
      }

   }

   /**
    * Enqueues an upload task at most once per server stamp. The local path is resolved in the
    * user's storage directory.
    */
   private void scheduleAttachmentUpload(MessageAttachment attachment) {
      if(attachment.isOnServer() && !uploadedAttachmentIds.contains(Integer.valueOf(attachment.getServerStamp()))) {
         uploadedAttachmentIds.add(Integer.valueOf(attachment.getServerStamp()));
         AttachmentTask syncTask = new AttachmentTask(attachment, 0);
         AttachmentBatch b = AttachmentBatch.getInstance(this.appContext);
         b.enqueue(syncTask, true, false, FileUtils.resolveFile(this.userPrefs.storageDir, attachment.getFileName(), true).getAbsolutePath());
      }

   }

   /**
    * Raises a warning with a callback for the failed account. It then returns the status bar to
    * connected and applies action 1 to sent messages, marking the tables dirty so they reload.
    */
   @Override
   public void runSwingUpdate() {
      if(this.errorSummary != null && this.errorSummary.length() > 0) {
         this.appContext.getStatusBar().updateStatusBar(ActionType.NOTIFYWARNINGMESSAGE, 2, this.errorSummary, Status.NOCHANGE, new StatusCallback(this.messageStore, this.failedAccount));
      }

      this.appContext.getStatusBar().updateStatusBar(ActionType.BUSYSTATUS, 2, "", Status.CONNECTED, null);
      if(this.sentItems.size() > 0) {
         this.messageStore.performMessageActionOnMessages(1, (MessageData[])this.sentItems.toArray(new MessageData[this.sentItems.size()]), this.globalPool.getUserIDCode(), 0, 0, 0, 0, 2);
         MessageResultSet.markTablesDirty(this.globalPool, this.globalPool.getUserIDCode());
      }

   }
}
