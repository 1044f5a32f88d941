package app.messenger.ui;

import com.uvc.ui.tree.IconTreeNode;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Detect when the selection in the folder tree has changed, and respond to it.
 */

class FolderSelectionListener implements TreeSelectionListener
{
    /*
     *  saves the previous view mode while the virtual folder
     *  is selected
     */

    private int savedIndex;
    final MailboxController browser;

    /**
     * Creates <code>FolderSelectionListener</code> object.
     * @param browser the parent viewer panel
     */

    FolderSelectionListener(MailboxController browser)
    {
        this.browser = browser;
        this.savedIndex = -1;
    }

    /**
     * This implements the valueChanged of the TreeSelectionListener interface.
     * Loads the newly selected folder, or reloads the current one when the
     * selection holds no folder.
     * @param e <code>TreeSelectionEvent</code>
     */

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
        if(!this.handleFolderSelection(e.getNewLeadSelectionPath())) {
            this.browser.selectFolder(this.browser.currentFolder == this.browser.inboxFolder ? this.browser.currentFolder : null, true, false, false);
        }
    }

    /**
     * Handles any changes in the folder selection listener by synchronizing
     * the viewer with the selection and then loading the folder.
     *
     * @param p the selected path in the node hierarchy
     * @return whether the path handling was successful
     */

    private boolean handleFolderSelection(TreePath p)
    {
        IconTreeNode tmp;
        FolderNode fn;

        if(p == null) {
            return false;
        }
        else if((tmp = (IconTreeNode) p.getLastPathComponent()) == null) {
            return false;
        }
        else if(tmp instanceof FolderNode) {
            fn = (FolderNode) tmp;
        }
        else if(tmp.getChildCount() > 0 && (tmp.getChildAt(0) instanceof FolderNode)) {
            fn = (FolderNode) tmp.getChildAt(0);
        }
        else {
            fn = null;
        }
        if(fn == null) {
            return false;
        }

        this.browser.selectionTracker.track(fn);
        this.browser.updatingSelection = true;

        // Selecting the virtual mail folder clears the category selection;
        // the previous view mode is restored when another folder is selected.

        if(fn == this.browser.archiveView) {
            this.savedIndex = this.browser.getViewMode();
            this.browser.folderCacheManager.setSelectedIndex(0);
            this.browser.setListStyle(1, true);
            this.browser.folderCacheManager.selectedIndex = 0;
        }
        else if(this.savedIndex != -1) {
            this.browser.setListStyle(this.savedIndex, true);
            this.savedIndex = -1;
        }

        this.browser.updatingSelection = false;
        this.browser.filterActive = false;
        this.browser.selectFolder(fn, true, false, true);

        // Selection handled

        return true;
    }
}

// End of FolderSelectionListener.java
