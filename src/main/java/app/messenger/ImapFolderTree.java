/*
 * Inbox folder tree that keeps IMAP folders in step with their server. New children of IMAP
 * folders inherit the IMAP flag and URL. Drag, move and delete are restricted for IMAP folders and
 * inboxes. Saves and deletes call EmailSyncManager first and reach the base FolderTree only if the
 * server step succeeds. snapshotImapFolders must run before an existing IMAP folder is saved,
 * because the stored copy is its pre-edit state. Without it, saveFolder refuses the save.
 */
package app.messenger;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.LocaleUtils;

import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.MailboxController;

import com.uvc.mail.MessageContent;

import common.groups.GroupPermissionQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import folders.FolderNode;
import folders.FolderTree;

public class ImapFolderTree extends FolderTree
{
  private final MailboxController window;
  private final EmailSyncManager imapManager;
  /**
   * Maps each IMAP folder to a clone taken at snapshot time. Lookup relies on the folder's equals
   * and hashCode.
   */
  private final HashMap snapshots = new HashMap();

  public ImapFolderTree(MailboxController window, EmailSyncManager imapManager, AppContext app) {
    super(app.getGlobalPool().getUserIDCode(), GroupFolderData.RecordType.INBOX, window, app);
    this.window = window;
    this.imapManager = imapManager;
  }

  protected void snapshotImapFolders(GroupFolderData[] allFolders) {
    for (int i = 0; i < allFolders.length; i++) {
      GroupFolderData folder = allFolders[i];
      // Only IMAP folders are cloned, since saveFolder looks up snapshots only for them.
      if (folder.isIMAPFolder())
        this.snapshots.put(folder, new GroupFolderData(folder));
    }
  }

  @Override
  protected void addFolder(FolderNode parent, GroupFolderData folder)
  {
    if ((parent != null) && (parent.folder.isIMAPFolder())) {
      // The OR keeps the child's existing flags while adding 0x10; the URL is copied from the IMAP
      // parent.
      folder.setBitflags(folder.getBitflags() | 0x10);
      folder.setURL(parent.folder.getURL());
    }

    super.addFolder(parent, folder);
  }

  protected boolean isSameImapTarget(FolderNode dragFolder, FolderNode dropFolder)
  {
    // An IMAP and a non-IMAP folder never match, and two non-IMAP folders always do. Two IMAP
    // folders match only when their URLs are equal ignoring case and the dragged one is not an
    // inbox.
    if (dragFolder.folder.isIMAPFolder() != dropFolder.folder.isIMAPFolder()) {
      return false;
    }
    if (dragFolder.folder.isIMAPFolder()) {
      return (dragFolder.folder.getURL().equalsIgnoreCase(dropFolder.folder.getURL())) && (!dragFolder.folder.isIMAPInboxFolder());
    }

    return true;
  }

  @Override
  protected boolean isActionAllowed(FolderNode node, int dropAction)
  {
    // Only drop action 0 gets the extra rule: it is refused on an IMAP inbox, and everything else
    // goes to the base rules.
    if (dropAction == 0) {
      if (node.folder.isIMAPInboxFolder())
        return false;
    }
    return super.isActionAllowed(node, dropAction);
  }

  protected boolean canDelete(FolderNode node) {
    // Locked nodes and any IMAP folder are refused here, while canMove refuses only locked nodes
    // and IMAP inboxes.
    return (!node.locked) && (!node.folder.isIMAPFolder());
  }
  protected boolean canMove(FolderNode node) {
    return (!node.locked) && (!node.folder.isIMAPInboxFolder());
  }

  @Override
  protected boolean saveFolder(GroupFolderData folder, GroupFolderData parentFolder, boolean isNew)
  {
    if (!isNew) {
      // The account is found from the folder's own data. A null result is treated as a failed
      // server rename below.
      MessageContent imapAccount = MailboxController.findAccountForFolder(this.window.getVisibleAccounts(), folder);
      if (!folder.isIMAPFolder())
      {
        return super.saveFolder(folder, parentFolder, isNew);
      }

      GroupFolderData origFolder = (GroupFolderData)this.snapshots.get(folder);
      // Without a snapshot there is nothing to compare against, so the save is refused without
      // touching the server or the base tree.
      if (origFolder == null) {
        return false;
      }

      if (folder.isIMAPInboxFolder())
        return super.saveFolder(folder, parentFolder, isNew);
      // The server is called only if the name or the parent code differs from the snapshot. For
      // example, moving a folder to a new parent under the same name still renames it on the
      // server. Unchanged folders go straight to the final base save.
      if ((!folder.getDescription().equals(origFolder.getDescription())) || (folder.getParentCode() != origFolder.getParentCode()))
      {
        ArrayList renamed = new ArrayList();
        boolean ok = (imapAccount != null) && (this.imapManager.renameIMAPFolder(imapAccount, folder, parentFolder, folder.getDescription(), false, renamed));

        if (!ok) {
          folder.setDescription(this.snapshots.get(folder).toString());
          PopupMenuUtils.showMessageDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);

          return false;
        }

        for (Iterator it = renamed.iterator(); it.hasNext(); ) {
          GroupFolderData renamedFolder = (GroupFolderData)it.next();

          // Every folder the manager reports as affected is persisted through the shared global
          // pool.
          shared.store.FolderStore.saveFolder(this.globalPool, renamedFolder, false, false);
        }
      }

    }
    else
    {
      // A new folder outside any IMAP parent is purely local.
      if ((parentFolder == null) || (!parentFolder.isIMAPFolder()))
        return super.saveFolder(folder, parentFolder, isNew);
      // The account is found from the parent, because the new folder has no URL until it is set
      // below.
      MessageContent imapAccount = MailboxController.findAccountForFolder(this.window.getVisibleAccounts(), parentFolder);
      if ((imapAccount == null) || (!this.imapManager.renameIMAPFolder(imapAccount, folder, parentFolder, folder.getDescription(), true, null)))
      {
        PopupMenuUtils.showMessageDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);

        return false;
      }

      // Assigning 16 overwrites other bitflags, unlike the OR in addFolder.
      folder.setBitflags(16);
      folder.setURL(imapAccount.getUrl());
    }

    return super.saveFolder(folder, parentFolder, isNew);
  }

  @Override
  protected boolean deleteFolder(GroupFolderData folder) {
    if (folder.isIMAPFolder()) {
      MessageContent imapAccount = MailboxController.findAccountForFolder(this.window.getVisibleAccounts(), folder);
      // With no matching account, the server step is skipped and the local delete still goes
      // ahead.
      if ((imapAccount != null) && (!this.imapManager.deleteIMAPFolder(imapAccount, folder))) {
        PopupMenuUtils.showMessageDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);

        return false;
      }
    }

    return super.deleteFolder(folder);
  }
}
