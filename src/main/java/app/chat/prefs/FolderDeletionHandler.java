package app.chat.prefs;

import com.uvc.ui.DialogUtils;
import com.uvc.gui.DialogCallback;
import com.uvc.gui.dialogs.GroupMenuHandler;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Listens for messages from the delete account dialog.
 * <p/>
 * The one action that is processed is for deleting IMAP folders associated
 * with IMAP accounts which were just deleted. If the user confirms,
 * a progress dialog is displayed, and all corresponding IMAP folders are
 * deleted in a background thread.
 */
class FolderDeletionHandler implements DialogCallback
{
    /**
     * Creates a new <code>FolderDeletionHandler</code>.
     *
     * @param accounts the list of accounts for which IMAP folders must be
     *        deleted; each item in the list is an
     *        instance of <code>MessageContent</code>
     * @param folders the list of folders from which IMAP folders must be
     *        deleted; each item in the list is an instance of
     *        <code>FolderNode</code>
     */
    FolderDeletionHandler(AccountSetupPanel manager, ArrayList accounts, ArrayList folders)
    {
        this.manager = manager;
        this.accounts = accounts;
        this.folders = folders;
    }


    public void onResult(int action, int value)
    {
        if (value != JOptionPane.YES_OPTION && value != RESULT_OK)
        {
            // do nothing...
            return;
        }

        // delete the folders
        GroupMenuHandler dlg = new GroupMenuHandler(DialogUtils.getFrameForComponent(manager.context),
                                                                   true, "Deleting IMAP Folders...", 0, 200);
        dlg.setStatus("Please wait...", true);
        dlg.getProgressBar().setIndeterminate(true);
        manager.session.getThreadPool().invokeInBackground(
            new FolderDeletionWorker(this, action, dlg));
        dlg.show();
    }

    static final int RESULT_OK = 100;

    static final int ACTION_DELETE_FOLDERS = 20;

    final ArrayList accounts;

    final ArrayList folders;

    final AccountSetupPanel manager;
}; // End of class
