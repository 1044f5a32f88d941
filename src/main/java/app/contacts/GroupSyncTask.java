/*
 * Loads contact address records in run, then in runSwingUpdate copies each record onto the
 * matching contact in the owner's id map and refreshes that contact's status. Only contacts that
 * are selectable and lack the online flag are updated. Matched records are removed, and the scan
 * stops once none remain.
 */
package app.contacts;

import app.contacts2.ChatContactList;
import app.contacts2.ContactRecord;
import com.uvc.gui.BackgroundTask;

import java.util.ArrayList;
import java.util.Collection;

class GroupSyncTask implements BackgroundTask {
   private ArrayList pendingItems;
   final AccessService owner;

   GroupSyncTask(AccessService owner) {
      this.owner = owner;
   }

   public void run() {
      this.pendingItems = ChatContactList.loadContactAddresses(this.owner.moduleContext, 0);
   }

   public void runSwingUpdate() {
      for(ContactNode contact : (Collection<ContactNode>)this.owner.contactsById.values()) {
         if(this.pendingItems.isEmpty()) {
            break;
         }

         if(contact.isSelectable() && !contact.hasFlagOnline()) {
            for(int index = 0; index < this.pendingItems.size(); index++) {
               ContactRecord address = (ContactRecord)this.pendingItems.get(index);
               if(address.getContactCode() == contact.getUserId()) {
                  address.copyTo(contact, this.owner.session.getUserIDCode());
                  this.pendingItems.remove(index);
                  // Steps back so that the element shifted into this slot is not skipped.
                  index--;
               }
            }

            // Runs for every eligible contact, whether or not a record matched it.
            contact.updateStatus(-1, -1);
         }
      }
   }
}
