/*
 * Folder edit dialog that mirrors edits to IMAP account folders on the server through
 * EmailSyncManager before the base MessageNavigator saves locally. Editing an inbox, or saving
 * without changing the name, makes no server call. If the server step fails, the original name is
 * restored and an error dialog is shown. An exception then stops the save before the local write.
 */
package app.messenger;

import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.LocaleUtils;

import app.messenger.ui.EmailSyncManager;

import com.uvc.mail.MessageContent;

import common.groups.GroupPermissionQuery;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import folders.MessageNavigator;

public final class ImapFolderEditDialog extends MessageNavigator
{
  private final String source;
  /**
   * Captured once at construction. It is used both to detect a rename and to undo the new name
   * when the server rejects it.
   */
  private final String originalDescription;
  private final EmailSyncManager imapManager;
  private final MessageContent imapAccount;

  public ImapFolderEditDialog(Frame parent, boolean nameEditable, EmailSyncManager imapManager, MessageContent imapAccount, GroupFolderData folder, boolean readOnly, int accessMode, GroupFolderData.RecordType recordType, GroupFolderData parentFolder, List folders, boolean enabled, int folderType, RefreshScreenInterface refresher, AppContext app)
  {
    super(parent, nameEditable, folder, readOnly, accessMode, recordType, parentFolder, folders, enabled, folderType, refresher, app);

    this.source = "";
    this.imapManager = imapManager;
    this.imapAccount = imapAccount;
    // this.folder is set by the base constructor, so this must follow the super call.
    this.originalDescription = this.folder.getDescription();
  }

  @Override
  protected boolean saveFolder(boolean isNew)
  {
    try {
      // Without an IMAP account the dialog skips all server work and falls through to the base
      // save.
      if (this.imapAccount != null)
        if (!isNew) {
          if (this.folder.isIMAPInboxFolder())
            return super.saveFolder(isNew);
          if (this.folder.getDescription().equals(this.originalDescription)) {
            return super.saveFolder(isNew);
          }
          // renameIMAPFolder fills this list with the folders it reports as affected. Each one is
          // then written back through FolderStore.saveFolder.
          ArrayList renamed = new ArrayList();
          boolean ok = this.imapManager.renameIMAPFolder(this.imapAccount, this.folder, this.parentFolder, this.folder.getDescription(), false, renamed);
          if (!ok) {
            this.folder.setDescription(this.originalDescription);
            PopupMenuUtils.showMessageDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);

            throw new Exception("IMAP Rename failed...");
          }

          for (Iterator it = renamed.iterator(); it.hasNext(); ) {
            GroupFolderData renamedFolder = (GroupFolderData)it.next();

            shared.store.FolderStore.saveFolder(this.application.getGlobalPool(), renamedFolder, false, false);
          }

        }
        else
        {
          // With the true flag and no list, the same manager call creates the folder on the server
          // instead of renaming it.
          boolean success = this.imapManager.renameIMAPFolder(this.imapAccount, this.folder, this.parentFolder, this.folder.getDescription(), true, null);

          if (!success) {
            this.folder.setDescription(this.originalDescription);
            PopupMenuUtils.showMessageDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);

            throw new Exception("IMAP folder create failed...");
          }

          // New IMAP folders are marked with bit 16 and take the account's URL; this replaces any
          // other bitflags on the folder.
          this.folder.setBitflags(16);
          this.folder.setURL(this.imapAccount.getUrl());
        }

      return super.saveFolder(isNew);
    }
    catch (Throwable thrown)
    {
      // Any throwable, including the checked exceptions thrown above, reaches the caller
      // unchanged, not wrapped.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
