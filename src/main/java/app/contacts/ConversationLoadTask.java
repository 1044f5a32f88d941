/*
 * Loads one conversation's contacts in run and merges them in runSwingUpdate, which needs run to
 * have finished. With notifyOnly set, new entries join the owner's reverse list and may open a
 * request window with an alert. Otherwise they go into the id map, the group mappings are applied,
 * and the account's subtree is refilled, reloaded and expanded.
 */
package app.contacts;

import app.contacts2.ChatContactList;
import app.contacts2.SortKey;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;

class ConversationLoadTask implements BackgroundTask {
   private ArrayList messages;
   final ChatContactList conversation;
   final int contactId;
   final boolean notifyOnly;
   final int requestMode;
   final ContactNode2 entry;
   final AccessService owner;

   ConversationLoadTask(AccessService owner, ChatContactList conversation, int contactId, boolean notifyOnly, int requestMode, ContactNode2 entry) {
      this.owner = owner;
      this.conversation = conversation;
      this.contactId = contactId;
      this.notifyOnly = notifyOnly;
      this.requestMode = requestMode;
      this.entry = entry;
   }

   public void run() {
      this.messages = this.conversation.loadUserChatContacts(this.contactId, this.notifyOnly, this.owner.userPrefs.sortMode, this.requestMode);
   }

   public void runSwingUpdate() {
      try {
         for(SortKey message : (ArrayList<SortKey>)this.messages) {
            // Entries without an account take this conversation as theirs.
            if(message.getMessage().getAccount() == null) {
               message.getMessage().setAccount(this.conversation);
            }

            // The lock is taken per entry; the refresh task and the action callback use the same
            // lock for these collections.
            synchronized(this.owner.contactsById) {
               if(this.notifyOnly) {
                  // Entries already in the reverse list raise no second window or alert.
                  if(!this.owner.reverseList.contains(message.getMessage())) {
                     this.owner.reverseList.add(message.getMessage());
                     if(message.getMessage().getProtocolSubtype() == 1 && !this.owner.userPrefs.suppressNotifications) {
                        ContactRequestDialog window = this.owner.createContactWindow(message.getMessage());
                        window.setVisible(true);
                        this.owner.statusBar.notifyEvent(AlertType.NEWMESSAGE, message.getMessage().computeHandleText(), message.getMessage(), null, window, null);
                        this.owner.moduleContext.getDesktopExtensions().flashWindow(null);
                     }
                  }
               } else {
                  this.owner.contactsById.put(message.getMessage().getUserId(), message.getMessage());
                  // Reset so that the cache is rebuilt from the changed map.
                  this.owner.staticListCache = null;
               }
            }
         }

         if(!this.notifyOnly) {
            this.owner.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
            ChatContactList.applyGroupMappings(this.messages, this.owner.userGroupMappings);
            this.conversation.updateContacts(this.entry, this.messages);
            this.owner.treeModel.reload(this.entry);
            this.owner.expandAccountNode(this.entry);
            // asked once the contact's row exists, so the answer finds it
            if(this.requestMode == -1) {
               this.conversation.sendPresence(this.contactId);
            }
         }
      } catch (Throwable e) {
         UVCLogger.logError(e, null, true);
      }

      // Signalled even after a failure, so anything waiting on it is released.
      this.owner.forwardListReady.signal();
   }
}
