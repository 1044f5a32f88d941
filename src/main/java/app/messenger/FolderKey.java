/*
 * Matches a mail account, plus an optional group folder, against another key or against a
 * ServerResponse by account and folder codes. When the account has folder support, a null folder
 * and an IMAP inbox folder count as the same place. Both timestamps start at construction time.
 */
package app.messenger;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.MessageContent;

import java.util.Calendar;

public class FolderKey {
   public final MessageContent account;
   protected GroupFolderData folder;
   public Calendar createdTime;
   public Calendar modifiedTime;

   public FolderKey(MessageContent emailData, GroupFolderData gfd) {
      this.createdTime = Calendar.getInstance();
      this.modifiedTime = Calendar.getInstance();
      this.account = emailData;
      this.folder = gfd;
   }

   @Override
   public boolean equals(Object x) {
      // For a response, a null folder counts as code 0, and code 0 also matches an IMAP inbox
      // folder. Example: an inbox folder with code 7 fails 0 == 7 but passes the second test.
      if(x instanceof ServerResponse) {
         int fc = 0;
         if(this.folder != null) {
            fc = this.folder.getFolderCode();
         }

         return ((ServerResponse)x).accountCode == this.account.accountCode && ((ServerResponse)x).folderCode == fc?true:(((ServerResponse)x).folderCode == 0 && ((ServerResponse)x).accountCode == this.account.accountCode && this.folder != null && this.folder.isIMAPInboxFolder());
      } else if(!(x instanceof FolderKey)) {
         return false;
      } else if(!this.account.equals(((FolderKey)x).account)) {
         return false;
      } else if(this.folder == ((FolderKey)x).folder) {
         return true;
      } else if(this.account.hasFolderSupport()) {
         if(this.folder == null && ((FolderKey)x).folder.isIMAPInboxFolder()) {
            return true;
         } else if(((FolderKey)x).folder == null && this.folder.isIMAPInboxFolder()) {
            return true;
         } else {
            return this.folder != null && ((FolderKey)x).folder != null && this.folder.equals(((FolderKey)x).folder);
         }
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      return this.folder == null?this.account.toString():this.account.toString() + " - " + this.folder.toString();
   }
}
