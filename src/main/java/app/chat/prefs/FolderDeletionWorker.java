package app.chat.prefs;

import app.messenger.ui.FolderNode;
import common.groups.GroupPermissionQuery;
import com.uvc.gui.BackgroundTask;
import com.uvc.gui.dialogs.GroupMenuHandler;

import com.uvc.mail.MessageContent;

import java.util.Iterator;

/** 
 * Background worker for deleting IMAP folders. 
 * <p/> 
 * The progress dialog should be closed as soon as the deletion is 
 * complete, which is done during the swing update. If a folder has 
 * been deleted, the mail tree is also refreshed. 
 */ 
class FolderDeletionWorker implements BackgroundTask 
{ 
    /** 
     * Creates a new <code>FolderDeletionWorker</code>. 
     * 
     * @param owner the owner of this object
     * @param action the chosen action
     * @param progress the progress dialog
     */ 
    FolderDeletionWorker(FolderDeletionHandler owner, int action, GroupMenuHandler progress) 
    { 
        this.owner = owner; 
        this.action = action; 
        this.progress = progress;

        foldersDeleted = false; 
    } 
 
 
    @Override
    public void run() 
    { 
        if (action == FolderDeletionHandler.ACTION_DELETE_FOLDERS)
        {
            // delete corresponding folders 
            Iterator iterAccts = owner.accounts.iterator(); 
            while (iterAccts.hasNext())
            { 
                MessageContent content = (MessageContent) iterAccts.next(); 
                Iterator iterFolders = owner.folders.iterator(); 
                while (iterFolders.hasNext())
                { 
                    FolderNode node = (FolderNode) iterFolders.next(); 
     
                    // the dialog's state 2 stops the deletion
                    if (progress.getState() == 2)
                        return; 
     
                    // see if we need to delete the node 
                    if (node.getData().isIMAPFolder()
                            && node.getData().getURL().equalsIgnoreCase(content.getUrl()) 
                            && GroupPermissionQuery.hasPermission(owner.manager.globalPool, 
                                                                     node.getData(), true)
                            && GroupPermissionQuery.removeGroup(owner.manager.globalPool, node.getData(), false))
                    { 
                        foldersDeleted = true;
                    } 
                } 
            } 
        } 
    } 
 
 
    @Override
    public void runSwingUpdate() 
    { 
        // cleanup 
        progress.close(); 
 
        if (foldersDeleted)
        { 
            // folders were deleted, so reflect it in the preferences 
            owner.manager.preferences.flush(); 
            owner.manager.context.reloadFolders(); 
        } 
    } 

    
    /** The handler that started this worker. */
    final FolderDeletionHandler owner; 
 
    /** Progress dialog. */ 
    final GroupMenuHandler progress; 
 
    /** True if some folders were deleted. */ 
    boolean foldersDeleted; 
 
    /** Action to take. */ 
    final int action; 
}
