/*
 * Acts on the answer to a confirmation dialog. The action code picks the branch, and either result
 * 0 or 100 counts as a yes; any other pair does nothing. Each constructor fills only the fields
 * that one branch reads: action 1 needs the contact and its tree path, and action 6 needs a group
 * id. A yes to action 1 takes the contact's node out of the tree, drops the contact from the
 * owner's lookup state under the contactsById lock and marks the cached tables dirty. It may then
 * open a second confirm, whose callback handles action 6 for the same user id.
 */
package app.contacts;

import app.contacts2.ChatContactList;
import app.mail.ops.ChatContactCache;
import com.uvc.ui.DialogResultListener;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import messenger.protocol.ChannelRequest;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class ContactActionCallback implements DialogResultListener {
   ChannelRequest target;
   String message;
   ArrayList userIds;
   int groupId;
   Runnable onSuccess;
   ContactNode contact;
   TreePath contactPath;
   static final int ACTION_REMOVE_CONTACT = 1;
   static final int ACTION_REMOVE_GROUP = 6;
   static final int SUCCESS_CODE = 100;
   final AccessService owner;

   ContactActionCallback(AccessService owner) {
      this.owner = owner;
   }

   ContactActionCallback(AccessService owner, int groupId, Runnable onSuccess) {
      this.owner = owner;
      this.groupId = groupId;
      this.onSuccess = onSuccess;
   }

   ContactActionCallback(AccessService owner, ContactNode contact, TreePath contactPath) {
      this.owner = owner;
      this.contact = contact;
      this.contactPath = contactPath;
   }

   ContactActionCallback(AccessService owner, ArrayList userIds) {
      this.owner = owner;
      this.userIds = userIds;
   }

   ContactActionCallback(AccessService owner, ChannelRequest target, String message) {
      this.owner = owner;
      this.target = target;
      this.message = message;
   }

   public void onDialogResult(int action, int result) {
      // Action 1 matches ACTION_REMOVE_CONTACT, and 100 matches SUCCESS_CODE.
      if(action == 1) {
         if(result == 0 || result == 100) {
            // The parent is captured before the node is removed, because the tree reload needs it
            // afterwards.
            DefaultMutableTreeNode node = this.owner.contactTree.getNodeForPath(this.contactPath);
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
            this.contact.getAccount().addContact(this.contact.getUserIdText(), this.contact.getDisplayName(), this.contact.getListType() == 3);
            parent.remove(node);
            this.owner.treeModel.reload(parent);
            // Locks the same map that the refresh and conversation tasks lock while they rebuild
            // contactsById and reverseList.
            synchronized(this.owner.contactsById) {
               // During a refresh, list type 3 entries are kept only in reverseList and never in
               // contactsById, so they are removed from that list here, and a reply message is
               // sent to their user.
               if(this.contact.getListType() == 3) {
                  String reply = "V2" + '\r' + Integer.toString(100) + '\r' + "0" + '\r' + this.owner.session.getUserIDCode() + '\r' + "11111111" + '\r';
                  ChatContactList.sendMessageVia(new ChannelRequest("", this.owner.userPrefs.myName, this.owner.session.getUserIDCode(), this.contact.getUserId(), 150), reply, false, this.owner.session.getSender());
                  this.owner.reverseList.remove(this.contact);
               } else {
                  // The map is keyed by boxed user ids, as the refresh stores them;
                  // staticListCache can be null after a refresh has reset it.
                  ContactNode removed = (ContactNode)this.owner.contactsById.remove(Integer.valueOf(this.contact.getUserId()));
                  if(this.owner.staticListCache != null && removed != null) {
                     this.owner.staticListCache.remove(removed.toUserInfo());
                  }
               }
            }

            ChatContactCache.markTablesDirty(this.owner.session, this.owner.session.getUserIDCode());
            if(this.contact.getListType() != 3) {
               this.owner.moduleContext.fireEvent(100, this.contact.getUserId(), null);
               // Passes the contact's user id as the group id and no success action, so a yes on
               // this dialog reaches the action 6 branch below with nothing run afterwards.
               if(AccessService.findGroupWindow(this.owner, this.contact.getUserId()) != null) {
                  DialogUtils.showConfirm(DialogUtils.getFrameForComponent(this.owner), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RemoveAllSharedUserFolders"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 6, new ContactActionCallback(this.owner, this.contact.getUserId(), null), true);
               }
            }
         }
      } else if(action == 6 && (result == 0 || result == 100)) {
         // Entries are dropped through the iterator, so the list is not changed behind the loop.
         Iterator iterator = this.owner.reverseList.iterator();

         while(iterator.hasNext()) {
            ContactNode pending = (ContactNode)iterator.next();
            if(pending.getUserId() == this.groupId) {
               pending.getAccount().addContact(pending.getUserIdText(), pending.getDisplayName(), true);
               iterator.remove();
            }
         }

         String reply = "V2" + '\r' + Integer.toString(100) + '\r' + "0" + '\r' + this.owner.session.getUserIDCode() + '\r' + "11111111" + '\r';
         ChatContactList.sendMessageVia(new ChannelRequest("", this.owner.userPrefs.myName, this.owner.session.getUserIDCode(), this.groupId, 150), reply, false, this.owner.session.getSender());
         ChatContactCache.markTablesDirty(this.owner.session, this.owner.session.getUserIDCode());
         // onSuccess is null when the callback came from the chained confirm above.
         if(this.onSuccess != null) {
            this.onSuccess.run();
         }
      }

   }
}
