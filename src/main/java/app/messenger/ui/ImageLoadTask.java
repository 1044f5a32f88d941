/*
 * Loads sender avatar images from the database for a batch of Recipient entries belonging to a
 * SenderImageCache, then turns them into icons. run fills each recipient's buffer: recipients
 * without a code but with an email address are first tried against matching address-book contacts,
 * then the whole batch is fetched in one query by recipient code. runSwingUpdate uses the items
 * that run settled on to build each avatar, fire and drop the callbacks, push loaded images to the
 * front of the cache and, when asked, remove the batch from the cache's pending list. The cache's
 * lists are locked on the same objects that SenderImageCache synchronizes on.
 */
package app.messenger.ui;

import com.uvc.data.ContactInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.UpdateTask;
import com.uvc.utils.UVCLogger;

import db.query.BlobAttachmentQuery;

import java.util.ArrayList;
import java.util.Iterator;

class ImageLoadTask implements UpdateTask {
   Recipient[] items;
   /**
    * When true, runSwingUpdate removes these recipients from the cache's pending list.
    */
   boolean removeFromPending;
   final SenderImageCache cache;

   ImageLoadTask(SenderImageCache cache, Recipient[] items, boolean removeFromPending) {
      this.cache = cache;
      this.items = items;
      this.removeFromPending = removeFromPending;
   }

   public void run() {
      // A null batch means: take everything pending at run time
      if (this.items == null) {
         // The snapshot is taken under the pending lock, so recipients queued later do not change
         // the array being processed.
         synchronized(this.cache.pending) {
            this.items = (Recipient[])this.cache.pending.toArray(new Recipient[this.cache.pending.size()]);
         }
      }

      Recipient[] recipients = this.items;
      int count = recipients.length;

      for(int index = 0; index < count; ++index) {
         Recipient recipient = recipients[index];
         MessageRecipientData data = recipient.data;
         // Only non-UVC recipients with code 0 and a non-empty email address get the contact
         // lookup.
         if (!data.isUVCRecipient() && recipient.code == 0 && data.getEmailAddress().length() > 0) {
            ContactInfoData[] contacts = this.cache.session.getAddressBookModule().getContactsFromEmail(data.getEmailAddress(), true);
            if (contacts != null && contacts.length > 0) {
               for(int contactIndex = 0; contactIndex < contacts.length; ++contactIndex) {
                  ContactInfoData contact = contacts[contactIndex];
                  // Each contact is tried as a probe with source type 0 and the contact's user
                  // code. The buffer takes each probe's result, so it ends up with the first image
                  // found, or null when no contact has one.
                  Recipient probe = new Recipient(data, contact.getCode());
                  this.loadBlobAttachments(new Recipient[]{probe}, 0, contact.getUserCode());
                  recipient.buffer = probe.buffer;
                  if (probe.buffer != null) {
                     break;
                  }
               }
            }
         }
      }

      // Guards the reads of items[0] below.
      if (this.items.length == 0) {
         return;
      }

      // The source type (15 for a UVC recipient, otherwise 0) and the user code are chosen from
      // the first item alone and applied to the whole batch.
      int sourceType = this.items[0].data.isUVCRecipient() ? 15 : 0;
      int userCode = this.items[0].data.isUVCRecipient() ? this.cache.session.getGlobalPool().getUserIDCode() : this.items[0].data.getUserCode();
      this.loadBlobAttachments(this.items, sourceType, userCode);
   }

   /**
    * Builds a comma-separated list of distinct nonzero codes, so codes 5, 0, 5, 9 give "5,9", and
    * runs one query. Each row's blob goes to every recipient with that code whose buffer is still
    * null, so the first matching row wins. Returns how many recipients were filled, or 0 when
    * there are no codes or no result set.
    */
   private int loadBlobAttachments(Recipient[] recipients, int sourceType, int userCode) {
      int found = 0;
      ArrayList codes = new ArrayList();
      StringBuilder codeList = new StringBuilder();

      for(int index = 0; index < recipients.length; ++index) {
         int code = recipients[index].code;
         if (code != 0 && !codes.contains(code)) {
            if (codeList.length() > 0) {
               codeList.append(',');
            }

            codeList.append(code);
            codes.add(code);
         }
      }

      if (codeList.length() == 0) {
         return 0;
      } else {
         BlobAttachmentQuery query = new BlobAttachmentQuery(0, 1, sourceType, codeList.toString(), userCode, this.cache.session);
         ResultSetInterface rs = query.execute();
         if (rs == null) {
            return 0;
         } else {
            while(rs.moveNext()) {
               try {
                  // Columns are read in order; only the second (recipient code) and the fourth
                  // (image bytes) are used.
                  int column = 0;
                  rs.getLong(column++);
                  int recipientCode = rs.getLong(column++);
                  rs.getShort(column++);
                  byte[] blob = rs.getBlob(column++);
                  rs.getShort(column++);

                  for(int index = 0; index < recipients.length; ++index) {
                     Recipient recipient = recipients[index];
                     if (recipient.buffer == null && recipient.code != 0 && recipient.code == recipientCode) {
                        recipient.buffer = blob;
                        ++found;
                     }
                  }
               } catch (Throwable e) {
                  // A failing row is logged and skipped while the remaining rows are still read.
                  UVCLogger.logException(e, "PROCTYPE_SelectBlobAttachment: " + e, false);
               }
            }

            rs.close();
            return found;
         }
      }
   }

   /**
    * Builds an avatar for every item (the default avatar when the buffer is null), runs each
    * callback and then clears it so it cannot fire a second time.
    */
   public void runSwingUpdate() {
      Recipient[] recipients = this.items;
      int count = recipients.length;

      for(int index = 0; index < count; ++index) {
         Recipient recipient = recipients[index];
         this.cache.prepareImage(recipient);
         if (recipient.callback != null) {
            recipient.callback.run();
         }

         recipient.callback = null;
      }

      // Only recipients with a loaded image are cached, so a default avatar is retried on the next
      // request. New entries go to the front, and a full cache drops the last one; since hits also
      // move to the front, that is the least recently used. With cacheSize 2, [A,B] plus a new C
      // gives [C,A].
      if (this.cache.cacheSize != 0) {
         synchronized(this.cache.values) {
            for(int index = 0; index < count; ++index) {
               Recipient recipient = recipients[index];
               if (recipient.buffer != null) {
                  if (this.cache.keys.size() >= this.cache.cacheSize) {
                     this.cache.keys.removeLast();
                     this.cache.values.removeLast();
                  }

                  this.cache.keys.add(0, recipient.data);
                  this.cache.values.add(0, recipient.view);
               }
            }
         }
      }

      if (this.removeFromPending) {
         synchronized(this.cache.pending) {
            for(int index = 0; index < count; ++index) {
               Recipient recipient = recipients[index];
               Iterator iterator = this.cache.pending.iterator();

               // Removes by identity, dropping every occurrence of the recipient.
               while(iterator.hasNext()) {
                  if ((Recipient)iterator.next() == recipient) {
                     iterator.remove();
                  }
               }
            }
         }
      }
   }
}
