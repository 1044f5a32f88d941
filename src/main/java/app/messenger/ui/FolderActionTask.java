/*
 * Runs a folder or message command chosen by actionCode in the background and applies its result
 * in runSwingUpdate. Code 25 empties a folder: IMAP folders by issuing command 10 over their
 * messages, others by one deleteMessages call. Code 20 saves folder filters when folderKeys is
 * set, and otherwise deletes the folder, removing an IMAP folder on the server first. Code 10
 * handles the owner's messages: request messages go to approveOrDeclineRequest, flagged cached
 * messages are synchronized in parallel, and groupMessagesByFolder decides success. run fills
 * succeeded, isCached, pendingItems and messages, which runSwingUpdate then reads.
 */
package app.messenger.ui;

import com.uvc.CompletionLatch;
import com.uvc.mail.MessageContent;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.MessageDialogs;
import com.uvc.utils.LocaleUtils;

import store.FilterStore;
import model.db.ActionQuery;
import common.groups.GroupPermissionQuery;

import java.util.ArrayList;
import java.util.List;

class FolderActionTask implements BackgroundTask {

  // Class variables
  boolean succeeded;
  /**
   * True when isDeletedFolder holds for the owner's folder. It changes how messages are processed
   * and suppresses the undo entry.
   */
  boolean isCached;
  /**
   * Filled by groupMessagesByFolder; a non-empty list counts as success for code 10 even when no
   * messages are returned.
   */
  ArrayList pendingItems;
  List messages;

  final int actionCode;

  final MessageCommandHandler owner;

  FolderActionTask(MessageCommandHandler commandHandler, int actionCode) {
    owner = commandHandler;
    this.actionCode = actionCode;
    succeeded = false;
    isCached = false;
    pendingItems = new ArrayList();
    messages = null;
  }

  @Override
  public void run() {

    if (actionCode == 25) {
      if (owner.folder.getData().isIMAPFolder()) {
        // IMAP folder: run action 10 on all of its messages
        List l = owner.folder.getItems();
        if (l == null) {
          // load folder
          owner.owner.messageModel.fetchMessages(owner.folder, null);
          l = owner.folder.getItems();
        }

        if (l == null)
          // couldn't open folder
          return;

        MessageCommandHandler commandHandler = new MessageCommandHandler(owner.owner, owner.folder, (MessageData[]) l.toArray(new MessageData[l.size()]));
        commandHandler.onCommand(10, 100);
      } else {
        // other folders: the messages the folder holds are deleted for good in one call
        List l = owner.folder.getItems();
        if (l == null) {
          owner.owner.messageModel.fetchMessages(owner.folder, null);
          l = owner.folder.getItems();
        }
        if (l != null) {
          messages = new ArrayList(l);
          // An already empty folder counts as success without calling deleteMessages. messages
          // keeps a copy of the list so the Swing step can remove those rows.
          succeeded = l.isEmpty() || app.mail.ops.MessageResultSet.deleteMessages(owner.owner.session, 1,
              (MessageData[]) l.toArray(new MessageData[l.size()]), true);
        }
      }

    } else if (actionCode == 20) {
      if (owner.folder.folderKeys != null) {

        // update folder filters
        RemoteProcedureInterface rp = owner.owner.session.getRemoteProcedure("GV_Filters_470", 10, null);
        FilterStore.saveFilters(owner.folder.folderKeys, owner.owner.session.getUserIDCode(), rp);

        rp.close();

        // After saving, the action cache and folder tree are reloaded from the session.
        ActionQuery.refreshCache(owner.owner.session, owner.owner.session.getUserIDCode());

        owner.owner.reloadFolders();

      } else if (owner.folder.getData().isIMAPFolder()) {
        MessageContent content = MailboxController.findAccountForFolder(owner.owner.getVisibleAccounts(), owner.folder.getData());

        // With no matching account only the local folder is deleted. With one, the server folder
        // must be removed first; if that fails, the local folder is kept and an error dialog is
        // shown.
        if (content == null || owner.owner.commandDispatcher.deleteIMAPFolder(content, owner.folder.getData())) {
          succeeded = shared.store.FolderStore.deleteFolder(owner.owner.session, owner.folder.getData(), true);
        } else {
          MessageDialogs.show(owner.owner, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FailedToDeleteIMAPFolder"),
                          LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
        }
      } else {
        succeeded = shared.store.FolderStore.deleteFolder(owner.owner.session, owner.folder.getData(), true);
      }

    } else if (actionCode == 10) {
      // init
      isCached = owner.owner.isDeletedFolder(owner.folder);

      // One slot per owner message. Slots stay null for messages that are not synchronized, and
      // the wait loop below skips them.
      CompletionLatch[] messageLatches = new CompletionLatch[owner.messages.length];
      for (int ix = 0; ix < owner.messages.length; ix++) {
        if (owner.messages[ix] == null)
          continue;

        // Applies only to messages that are not cached, have a database code, are request messages
        // and have neither bit of 0x30 set. For example, statusFlags 0x10 skips the call.
        if (!isCached && owner.messages[ix].getDBCode() != 0 && owner.messages[ix].isRequestMessage()
            && (owner.messages[ix].statusFlags & 0x30) == 0) {
          RequestMessageHandler.approveOrDeclineRequest(owner.owner.session, owner.messages[ix], true);
        }

        // cached incoming messages flagged with 0x1000 are synchronized in the background
        if (isCached && owner.messages[ix].isIncomingMessage() && (owner.messages[ix].getMessageFlags() & 0x1000) > 0) {
          final int mix = ix;
          messageLatches[mix] = new CompletionLatch();
          // Each runnable gets its own index and counts down only that slot of the shared latch
          // array.
          owner.owner.appContext.getThreadPool().invokeInBackground(new MessageSyncRunnable(this, mix, messageLatches));
        }
      }

      // wait for sync to complete (max. 45 sec)
      for (int ix = 0; ix < messageLatches.length; ix++) {
        // The latches are awaited one after another with 45000 ms each, so a stalled sync delays
        // grouping by up to 45 seconds per stalled message instead of blocking forever.
        if (messageLatches[ix] != null)
          messageLatches[ix].await(45000);
      }

      messages = owner.owner.groupMessagesByFolder(owner.owner.session, owner.messages, isCached, pendingItems);
      succeeded = (messages.size() > 0 || pendingItems.size() > 0);

    }

  }

  @Override
  public void runSwingUpdate() {

    if (actionCode == 25) {
      if (succeeded && messages != null && !messages.isEmpty())
        // the emptied messages leave the folder's list as a delete from Deleted Items does (action 10)
        owner.owner.removeMessages(owner.folder, (MessageData[]) messages.toArray(new MessageData[messages.size()]), true);
      if (succeeded)
        owner.owner.refreshNode(owner.folder);
    } else if (actionCode == 20) {

      // After a filter save the owner is marked for refresh and a normal screen refresh runs.
      // After a folder delete the preference folders are refreshed instead, whether or not the
      // delete succeeded.
      if (owner.folder.folderKeys != null) {
        owner.owner.needsRefresh = true;
        owner.owner.screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
      } else {
        owner.owner.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS, null);
      }

    } else {

      if (!succeeded) {
        // On failure with handled set, the first message is added back as a row at the end of the
        // table, and the insert event covers only that last index.
        if (owner.handled && owner.messages[0] != null) {
          owner.owner.messageModel.getRows().add(new MessageRow(owner.messages[0], null));
          owner.owner.messageModel.fireTableRowsInserted(owner.owner.messageModel.getRows().size() - 1, owner.owner.messageModel.getRows().size() - 1);
          return;
        }
      } else {
        if (messages.size() > 0) {
          // The owner's messages are replaced by the grouped result, so the undo entry and the
          // removal both use it.
          owner.messages = (MessageData[]) messages.toArray(new MessageData[messages.size()]);

          if (!isCached && owner.folder != null && owner.enabled) {
            FolderNode destination = owner.owner.currentFolder;
            // Messages in another user's folder get a new inbox node for that user code as their
            // undo destination, instead of the current folder.
            if (owner.folder.getData().getUserCode() != owner.owner.session.getUserIDCode()) {
              destination = new FolderNode(new GroupFolderData(0, owner.folder.getData().getUserCode(), 5, "", 0,
                              GroupFolderData.RecordType.INBOX));
            }

            owner.owner.appContext.getUndoManager().addEdit(
                            new MoveMessagesEdit(owner.owner, owner.messages, owner.folder, destination, false, false, true));
          }

          // refresh UI
          owner.owner.removeMessages(owner.folder, owner.messages, isCached);
        }
      }
    }

    owner.owner.setCursor(null);

  }

}
