/*
 * Rebuilds the contact tree in two phases. run gathers the data: it starts the offline-message
 * query and the contact load on the module thread pool, and reads the account rows itself to
 * create one header item per account or IM client in listItems. It also starts the IM contact
 * settings load, then waits on loadLatch before adding category children and on offlineLatch
 * before marking contacts that have offline messages. runSwingUpdate must come after run, since it
 * reads the contact entries and group data that run leaves in fields. It replaces the root's
 * children, rebuilds the owner's id map and reverse list under the contactsById lock, expands
 * nodes, and restarts or stops IM clients.
 */
package app.contacts;

import app.chat.ChatLinePanel;
import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.contacts2.SortKey;
import app.mail.ops.ChatContactCache;
import com.uvc.CompletionLatch;
import com.uvc.data.UserGroupData;
import com.uvc.data.UserGroupMappingData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.tree.IconTreeNode;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import crypto.cipher.MessageCipher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class ContactListRefreshTask implements BackgroundTask {
   /**
    * Set only when the sort mode is 0. Otherwise it stays null, and each account then gets fixed
    * Online and Offline children instead of group categories.
    */
   private UserGroupData[] userGroups;
   private ArrayList contactEntries;
   ArrayList offlineSenderIds;
   private UserGroupMappingData[] userGroupMappings;
   /**
    * Signalled by the contact load once the entries and group mappings are ready; run waits on it
    * before building categories.
    */
   private CompletionLatch loadLatch;
   /**
    * Signalled by the offline-message query. In offline mode it is flagged with setLoading(true)
    * instead, and offlineSenderIds stays empty, so the marking loop finds nothing.
    */
   private CompletionLatch offlineLatch;
   final ArrayList listItems;
   final AccessService owner;

   ContactListRefreshTask(AccessService owner, ArrayList listItems) {
      this.owner = owner;
      this.listItems = listItems;
      this.contactEntries = null;
      this.offlineSenderIds = new ArrayList();
      this.userGroupMappings = null;
      this.loadLatch = new CompletionLatch();
      this.offlineLatch = new CompletionLatch();
   }

   public void run() {
      if(!this.owner.session.isWorkingOffline()) {
         this.owner.moduleContext.getThreadPool().invokeInBackground(() -> {
            RemoteProcedureInterface procedure = this.owner.session.getRemoteProcedure("GV_SelectUserChatLineOfflineMessages_910", 1, null);
            procedure.setParamValue(0, (short)0);
            procedure.executeQuery(false);
            // Reset here and counted again only at the end of run, once per sender.
            this.owner.offlineMessageCount = 0;

            while(procedure.moveNext()) {
               try {
                  // The first column is read and discarded; only the sender id in the second
                  // column is kept.
                  procedure.getLong(0);
                  int senderId = procedure.getLong(1);
                  // The int is boxed for contains, so equal ids match and each sender is stored
                  // once.
                  if(!this.offlineSenderIds.contains(senderId)) {
                     this.offlineSenderIds.add(Integer.valueOf(senderId));
                  }
               } catch (Throwable e) {
                  // A bad row is logged, and the loop goes on to the next one.
                  UVCLogger.logError(e, "GV_SelectUserChatLineOfflineMessages_910: " + e, false);
               }
            }

            procedure.close();
            this.offlineLatch.signal();
         });
      } else {
         this.offlineLatch.setLoading(true);
      }

      this.owner.moduleContext.getThreadPool().invokeInBackground(() -> {
         // The load is asked for with 1 when the sort mode is 0 and with 0 otherwise.
         this.contactEntries = ChatContactList.loadContacts(this.owner.userPrefs.sortMode == 0?1:0, this.owner.moduleContext, this.owner.userPrefs, 0);
         if(this.owner.userPrefs.sortMode == 0) {
            // Group mappings load on another pool thread while the groups load on this one; the
            // wait for the mappings is bounded at 30 seconds.
            CompletionLatch mappingsLatch = new CompletionLatch();
            this.owner.moduleContext.getThreadPool().invokeInBackground(() -> {
               this.userGroupMappings = this.owner.loadUserGroupMappings();
               mappingsLatch.signal();
            });
            this.userGroups = this.owner.loadUserGroups();
            mappingsLatch.await(30000);
            ChatContactList.applyGroupMappings(this.contactEntries, this.userGroupMappings);
         }

         this.loadLatch.signal();
      });
      // lastProfileCode carries the most recent nonzero profile code from a type 0 row into every
      // IM client created after it. With a row for profile 3 followed by an IM account, that
      // client is initialised with 3, so row order matters.
      boolean hasImClients = false;
      short lastProfileCode = 0;
      boolean showImClients = !this.owner.userPrefs.hideOffline;
      ResultSetInterface accounts = new ChatContactCache(5, 0, 0, 0, this.owner.moduleContext).runQuery();
      if(accounts != null) {
         while(accounts.moveNext()) {
            try {
               int accountId = accounts.getLong(0);
               String accountName = accounts.getString(1);
               short profileCode = accounts.getShort(2);
               short clientType = accounts.getShort(3);
               String credentials = accounts.getString(4);
               String serverAddress = accounts.getString(5);
               // Stored credentials on IM rows that start with V01 are decrypted with the user's
               // id code before use; all others are used as stored.
               if(clientType != 0 && credentials.startsWith("V01")) {
                  credentials = MessageCipher.decrypt(credentials, this.owner.session.getUserIDCode(), 0, 2);
               }

               if(clientType == 0) {
                  ChatContactList contactList = new ChatContactList(this.owner.session, this.owner.session.getUserIDCode(), accountId, accountName, this.owner.userPrefs, profileCode, "", this.owner, this.owner.nodeOrdering);
                  String profileName = "";
                  int index;
                  if((index = accountName.indexOf("@home.uvc")) != -1) {
                     profileName = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Home_Profile");
                     accountName = accountName.substring(0, index);
                  } else if((index = accountName.indexOf("@work.uvc")) != -1) {
                     profileName = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Work_Profile");
                     accountName = accountName.substring(0, index);
                  } else if((index = accountName.indexOf(".uvc")) != -1) {
                     accountName = accountName.substring(0, index);
                     if((index = accountName.lastIndexOf(64)) != -1) {
                        profileName = accountName.substring(index + 1) + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Profile");
                        accountName = accountName.substring(0, index);
                     }
                  }

                  if(profileName.length() > 0) {
                     contactList.setDisplayName(accountName + " - " + profileName);
                  } else {
                     contactList.setDisplayName(accountName);
                  }

                  // The first type 0 account becomes the server connection only if none is set
                  // yet, so an earlier connection is kept across refreshes.
                  if(this.owner.serverConnection == null) {
                     this.owner.serverConnection = contactList;
                  }

                  contactList.loadIcons(this.owner.themeProperties, this.owner.darkTheme, this.owner.animDelay, this.owner.iconCache);
                  ContactNode accountNode = new ContactNode(accountId, this.owner.userPrefs.myName, accountName, profileName, profileCode, contactList);
                  ContactNode2 accountItem = new ContactNode2(accountNode, AccessService.headerColor);
                  this.listItems.add(accountItem);
                  if(profileCode != 0) {
                     lastProfileCode = profileCode;
                  }
               } else if(showImClients && !this.owner.session.isWorkingOffline() && !this.owner.moduleContext.isSandboxRestricted()) {
                  hasImClients = true;
                  ImClientBase client = (ImClientBase)this.owner.activeChats.get(accountName);
                  // A client is rebuilt when a refresh was requested or the stored client is
                  // disconnected; the old client gets onStart first, and the new one replaces it
                  // in activeChats. Without a refresh request, an account name with no stored
                  // client gets no client and no header.
                  if(this.owner.refreshPending || client != null && !client.isConnected()) {
                     if(client != null) {
                        client.onStart();
                     }

                     client = ImClientBase.createClient(this.getClass(), clientType);
                     // createClient can return null, and then this row gets no header item.
                     if(client != null) {
                        int port = 0;
                        if(serverAddress != null && serverAddress.length() > 0) {
                           // the stored address has the form host[:port]
                           String[] parts = StringUtils.split(serverAddress, ':');
                           serverAddress = parts[0];
                           if(parts.length > 1) {
                              // The port stays 0 when the address has no port part.
                              port = NumberUtils.parseInt(parts[1], 0);
                           }
                        }

                        client.initialize(this.owner.frame, serverAddress, port, accountName, credentials, lastProfileCode, "", this.owner, this.owner.nodeOrdering, this.owner.moduleContext);
                        client.loadIcons(this.owner.themeProperties, this.owner.darkTheme, this.owner.animDelay, this.owner.iconCache);
                        this.owner.activeChats.put(accountName, client);
                     }
                  }

                  if(client != null) {
                     ContactNode clientNode = new ContactNode(0, accountName, accountName, "", 51, client);
                     ContactNode2 clientItem = new ContactNode2(clientNode, AccessService.headerColor);
                     this.listItems.add(clientItem);
                  }
               }
            } catch (Throwable e) {
               // A failure on one account row is logged, and the next row is still read.
               UVCLogger.logError(e, null, true);
            }
         }

         accounts.close();
      }

      // Cleared here and then refilled by a background query that holds the pendingUpdates lock
      // for its whole run, so readers that take the lock see the list only once it is complete.
      this.owner.pendingUpdates.clear();
      if(hasImClients) {
         this.owner.moduleContext.getThreadPool().invokeInBackground(() -> {
            synchronized(this.owner.pendingUpdates) {
               RemoteProcedureInterface procedure = this.owner.session.getRemoteProcedure("GV_SelectUserPublicIMChatContactSettings_320", 2, null);
               procedure.setParamValue(0, (short)0);
               procedure.setParamValue(1, 0);
               procedure.executeQuery(false);

               while(procedure.moveNext()) {
                  try {
                     procedure.getLong(0);
                     short imType = procedure.getShort(1);
                     String imAccountName = procedure.getString(2);
                     String contactName = procedure.getString(3);
                     short contactStatus = procedure.getShort(4);
                     this.owner.pendingUpdates.add(new ContactNode(0, 0, "", imAccountName, contactName, contactStatus, 0, 0, 0, 0, 0, 0, 0, 0, 0, imType, 0, null));
                  } catch (Throwable e) {
                     UVCLogger.logError(e, "GV_SelectUserPublicIMChatContactSettings: " + e, false);
                  }
               }

               procedure.close();
            }
         });
      }

      // Waits up to 45 seconds for contactEntries and userGroups, which the loops below and
      // runSwingUpdate read.
      this.loadLatch.await(45000);
      for(ContactNode2 accountItem : (ArrayList<ContactNode2>)this.listItems) {
         ContactNode account = (ContactNode)accountItem.getUserObject();
         // Headers with a group id of 0 get no category children.
         if(account.getGroupId() == 0) {
            continue;
         }

         if(this.userGroups != null) {
            boolean hasGroups = false;
            for(UserGroupData group : this.userGroups) {
               // Each group whose profile code equals the header's group id gets a gray category
               // node with a toggle label. When isCategoryHidden is true, the label uses
               // SHOWOFFLINEBUDDIES and reads Show_Offline; otherwise it uses HIDEOFFLINEBUDDIES
               // and reads Hide_Offline.
               if(group.getUVProfileCode() == account.getGroupId()) {
                  ContactNode groupNode = new ContactNode(Integer.toString(group.getCode()), group.toString(), 6, 0, group.getIndexOffset(), null);
                  groupNode.setAccount(account.getAccount());
                  ContactNode2 groupItem = new ContactNode2(groupNode, AccessService.grayColor);
                  MailCategory category = this.owner.isCategoryHidden(accountItem, groupNode.getDisplayName())?MailCategory.SHOWOFFLINEBUDDIES:MailCategory.HIDEOFFLINEBUDDIES;
                  HtmlTreeLabel label = new HtmlTreeLabel(account.getGroupId(), category == MailCategory.HIDEOFFLINEBUDDIES?LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Hide_Offline"):LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Show_Offline"), null, category);
                  groupItem.add(new IconTreeNode(label, null, null, ContactNode.regularFont));
                  accountItem.add(groupItem);
                  hasGroups = true;
               }
            }

            // The default category takes its second name as soon as at least one group has been
            // added under this header.
            String defaultCategory = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DefaultContactCategory");
            if(hasGroups) {
               defaultCategory = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DefaultContactCategory2");
            }

            ContactNode defaultNode = new ContactNode("", defaultCategory, 6, 0, 0, account.getAccount());
            ContactNode2 defaultItem = new ContactNode2(defaultNode, AccessService.grayColor);
            MailCategory defaultVisibility = this.owner.isCategoryHidden(accountItem, defaultNode.getDisplayName())?MailCategory.SHOWOFFLINEBUDDIES:MailCategory.HIDEOFFLINEBUDDIES;
            HtmlTreeLabel defaultLabel = new HtmlTreeLabel(account.getGroupId(), defaultVisibility == MailCategory.HIDEOFFLINEBUDDIES?LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Hide_Offline"):LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Show_Offline"), null, defaultVisibility);
            defaultItem.add(new IconTreeNode(defaultLabel, null, null, ContactNode.regularFont));
            accountItem.add(defaultItem);
         } else {
            ContactNode2 onlineItem = new ContactNode2(new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Online"), 0, account.getAccount()), null);
            ContactNode2 offlineItem = new ContactNode2(new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Offline"), 1, account.getAccount()), null);
            accountItem.add(onlineItem);
            accountItem.add(offlineItem);
         }

         // runSwingUpdate later removes the child found by findChildNode(accountItem, 2, null)
         // when the account has no pending entries.
         ContactNode waitingNode = new ContactNode(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Waiting_approval"), 2, account.getAccount());
         accountItem.add(new ContactNode2(waitingNode, Color.gray));
      }

      // Waits up to 15 seconds for the offline senders.
      this.offlineLatch.await(15000);
      // mark every contact with offline messages and count each sender once
      for(Integer senderId : (ArrayList<Integer>)this.offlineSenderIds) {
         boolean firstMatch = true;
         for(SortKey entry : (ArrayList<SortKey>)this.contactEntries) {
            if(entry.getMessage().getUserId() == senderId.intValue() && entry.getMessage().getListType() != 3) {
               // Only the first unselected match of a sender adds to the count. A sender with two
               // unselected entries adds 1, and both entries become selected; if the first entry
               // was already selected, the second one is counted instead.
               if(!entry.getMessage().selected && firstMatch) {
                  ++this.owner.offlineMessageCount;
                  firstMatch = false;
               }

               entry.getMessage().setSelected(true);
            }
         }
      }

      // Cleared so that the next refresh rebuilds only IM clients that are disconnected.
      this.owner.refreshPending = false;
   }

   public void runSwingUpdate() {
      try {
         // The old root children are removed before the new headers are attached, so no header
         // appears twice.
         this.owner.resetView(0, 0, false);
         this.owner.rootNode.removeAllChildren();
         this.owner.popupMenus.showPicturesItem.setSelected(ContactNode.useDefaultIcons);
         for(ContactNode2 accountItem : (ArrayList<ContactNode2>)this.listItems) {
            ContactNode account = (ContactNode)accountItem.getUserObject();
            // IM client headers are attached as run built them, with no contact filling and no
            // pending check.
            if(!(account.getAccount() instanceof ChatContactList)) {
               this.owner.rootNode.add(accountItem);
               continue;
            }

            // In offline mode the account is shown with status 51 and a red header.
            if(this.owner.session.isWorkingOffline()) {
               account.getAccount().setConnection(51, "");
               accountItem.setColor(Color.red);
               account.updateStatus(51, -1);
            }

            ((ChatContactList)account.getAccount()).updateContacts(accountItem, this.contactEntries);
            int pendingCount = 0;
            // Skipped in offline mode, so pendingCount stays 0 and the waiting node is removed.
            if(!this.owner.session.isWorkingOffline()) {
               for(SortKey entry : (ArrayList<SortKey>)this.contactEntries) {
                  // A type 3 entry with protocol subtype 1 for this account opens its request
                  // window unless notifications are suppressed, and it is not counted. Type 2
                  // entries of this account are counted as pending.
                  if(entry.getMessage().getListType() == 3 && entry.getMessage().getProtocolSubtype() == 1 && entry.getMessage().getAccount() == account.getAccount() && !this.owner.userPrefs.suppressNotifications) {
                     this.owner.createContactWindow(entry.getMessage()).setVisible(true);
                     continue;
                  }

                  if(entry.getMessage().getListType() == 2 && entry.getMessage().getAccount() == account.getAccount()) {
                     ++pendingCount;
                  }
               }
            }

            if(pendingCount == 0) {
               accountItem.remove(this.owner.findChildNode(accountItem, 2, null));
            }

            this.owner.rootNode.add(accountItem);
         }

         this.owner.treeModel.reload(this.owner.rootNode);
         // Presence and the offline-message notice go out only when online and once a server
         // connection exists.
         if(!this.owner.session.isWorkingOffline() && this.owner.serverConnection != null) {
            this.owner.serverConnection.sendPresence(0);
            if(this.owner.offlineMessageCount > 0) {
               this.owner.nodeOrdering.updateMailNotice(this.owner.serverConnection.getUserCode(), null, this.owner.offlineMessageCount, MailCategory.CHATOFFLINEMESSAGES);
            }
         }

         // The owner's id map, reverse list and group data are replaced together under the
         // contactsById lock, which the action callback and the conversation task also take.
         // staticListCache is reset so that it is rebuilt from the new map.
         synchronized(this.owner.contactsById) {
            this.owner.userGroupMappings = this.userGroupMappings;
            this.owner.userGroups = this.userGroups;
            this.owner.contactsById.clear();
            this.owner.reverseList.clear();
            this.owner.staticListCache = null;
            for(SortKey entry : (ArrayList<SortKey>)this.contactEntries) {
               boolean hasAccount = entry.getMessage().getAccount() != null;
               if(!hasAccount) {
                  // Entries with no account share a ChatContactList kept in activeChats under the
                  // entry index as a string; it is created once and reused on later refreshes.
                  ChatContactList contactList = (ChatContactList)this.owner.activeChats.get(Integer.toString(entry.getIndex()));
                  if(contactList == null) {
                     contactList = new ChatContactList(this.owner.session, this.owner.session.getUserIDCode(), entry.getIndex(), "", this.owner.userPrefs, 0, "", this.owner, this.owner.nodeOrdering);
                     this.owner.activeChats.put(Integer.toString(entry.getIndex()), contactList);
                  }

                  entry.getMessage().setAccount(contactList);
               }

               // Type 3 entries go only to reverseList, without duplicates, and skip the id map.
               if(entry.getMessage().getListType() == 3) {
                  if(!this.owner.reverseList.contains(entry.getMessage())) {
                     this.owner.reverseList.add(entry.getMessage());
                  }
                  continue;
               }

               // An entry with its own account always takes the slot, while one given a fallback
               // account fills only an empty slot. With two entries for one user, a fallback one
               // first and then one with its own account, the second replaces the first; in the
               // reverse order the first is kept.
               if(hasAccount || this.owner.contactsById.get(entry.getMessage().getUserId()) == null) {
                  this.owner.contactsById.put(entry.getMessage().getUserId(), entry.getMessage());
               }

               // Entries selected in run, which are those with offline messages, close any open
               // chat with that user and expand the parents of the user's tree nodes.
               if(entry.getMessage().selected) {
                  ChatLinePanel chat = this.owner.findChatWindowByKey(entry.getMessage().getUserId(), 0, entry.getMessage().getDisplayName(), entry.getMessage().getAccount(), null);
                  if(chat != null) {
                     chat.closeChat(true);
                  }

                  ContactNode2[] nodes = this.owner.findContactNodes(entry.getMessage().getUserId());
                  for(ContactNode2 node : nodes) {
                     TreeNode[] path = ((ContactNode2)node.getParent()).getPath();
                     this.owner.contactTree.expandPath(new TreePath(path));
                  }
               }
            }
         }

         for(ContactNode2 accountItem : (ArrayList<ContactNode2>)this.listItems) {
            if(((ContactNode)accountItem.getUserObject()).getAccount() instanceof ChatContactList) {
               this.owner.expandAccountNode(accountItem);
            }
         }

         // activeChats holds both ChatContactList instances and IM clients, and only the IM
         // clients are handled here. Disconnected ones are stopped, with any error logged, and
         // connected ones get onStateChanged(true).
         for(ImClientBase client : (Collection<ImClientBase>)(Collection)this.owner.activeChats.values()) {
            if(client instanceof ChatContactList) {
               continue;
            }

            if(!client.isConnected()) {
               try {
                  client.onStop();
               } catch (Throwable e) {
                  UVCLogger.logError(e, null, true);
               }
               continue;
            }

            client.onStateChanged(true);
         }

         this.owner.contactTree.setSelectionRow(0);
         this.owner.refreshInBackground();
      } catch (Throwable e) {
         // Any failure is logged, and the steps below still run, so forwardListReady is signalled
         // and the cursors are reset.
         UVCLogger.logError(e, null, true);
      }

      this.owner.forwardListReady.signal();
      this.owner.updateView();
      this.owner.setCursor(null);
      this.owner.frame.setCursor(null);
   }
}
