/*
 * Moves a folder under a new parent, or to the top level when the parent is null, in a background
 * thread. On the Swing thread it clears the busy cursor and, only if the move succeeded, refreshes
 * the folder tree and reloads the folders. The parent code is changed on the folder object first
 * and restored when nothing is saved, so the moved flag decides both the rollback and the UI
 * refresh.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;

import common.groups.GroupPermissionQuery;

class FolderMoveTask implements com.uvc.gui.BackgroundTask
{
    boolean moved;
    boolean completed;

    final GroupFolderData folder;
    final GroupFolderData newParent;
    final MailboxController browser;

    /**
     * Creates <code>FolderMoveTask</code> object.
     * @param bph the parent viewer panel.
     * @param folder the folder to move.
     * @param dest the destination.
     */

    FolderMoveTask(MailboxController bph, GroupFolderData folder, GroupFolderData dest)
    {
        this.browser = bph;
        this.folder = folder;
        this.newParent = dest;
        this.moved = false;
        this.completed = false;
    }

    /**
     * Runs background task.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        // Kept so the in-memory parent can be put back if the move is not saved.
        int oldID = this.folder.getParentCode();

        // Zero is used as the parent code when the destination is null.
        this.folder.setParentCode(this.newParent != null ? this.newParent.getFolderCode() : 0);

        // An IMAP folder is renamed on its mail account before being saved; when no account is
        // found or the rename fails, moved stays false and the old parent is restored.
        if(this.folder.isIMAPFolder()) {
            MessageContent mi = MailboxController.findAccountForFolder(this.browser.getVisibleAccounts(), this.folder);

            if(mi != null) {

                // Folders affected by the move are collected in output and
                // saved as well.

                ArrayList output = new ArrayList();

                // Only the result of saving the moved folder sets moved; the save results for the
                // other affected folders collected in output are ignored.
                if(this.browser.commandDispatcher.renameIMAPFolder(mi, this.folder, this.newParent, this.folder.getDescription(), false, output)) {
                    this.moved = shared.store.FolderStore.saveFolder(this.browser.appContext.getGlobalPool(), this.folder, false, true);
                    for(Iterator i = output.iterator(); i.hasNext();) {
                        GroupFolderData tmp = (GroupFolderData) i.next();

                        shared.store.FolderStore.saveFolder(this.browser.appContext.getGlobalPool(), tmp, false, false);
                    }
                }
            }
        }
        else {
            this.moved = shared.store.FolderStore.saveFolder(this.browser.appContext.getGlobalPool(), this.folder, false, true);
        }
        if(!this.moved) {
            this.folder.setParentCode(oldID);
        }
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        // The cursor is reset whether or not the move worked.
        this.browser.setCursor(null);

        if(!this.moved) {
            return;
        }

        this.browser.refreshFolderTree();
        this.browser.reloadFolders();
    }
}

// End of FolderMoveTask.java
