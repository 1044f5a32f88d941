package app.messenger.ui;

import com.uvc.gui.SwingUpdateTask;

import java.util.ArrayList;

/**
 * Loads the rows of a folder for the message list (MailboxController.selectFolder): the rows are
 * built on a worker thread, through the search and filter of the list when one is active, and put
 * on screen afterwards; the row of the message remembered for the folder (its sort order code) is
 * selected again, or the first row when the list is to scroll to the top. The viewport's scroll
 * mode saved by the caller is restored, and the wait overlay and cursor are taken away.
 */
class MessageLoadTask implements SwingUpdateTask {

    final MailboxController owner;
    final FolderNode folder;
    final boolean selectTableRow;
    final boolean isRunDelayed;
    final boolean keepColumns;
    final boolean scrollToTop;
    final boolean forceReload;
    final int preScrollMode;
    ArrayList rows;

    MessageLoadTask(MailboxController owner, FolderNode folder, boolean selectTableRow, boolean isRunDelayed,
            boolean keepColumns, boolean scrollToTop, boolean forceReload, int preScrollMode) {
        this.owner = owner;
        this.folder = folder;
        this.selectTableRow = selectTableRow;
        this.isRunDelayed = isRunDelayed;
        this.keepColumns = keepColumns;
        this.scrollToTop = scrollToTop;
        this.forceReload = forceReload;
        this.preScrollMode = preScrollMode;
    }

    @Override
    public void run() {
        // A search typed into the field is run a moment later, so quick keystrokes give one load.
        if (isRunDelayed) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (forceReload) {
            synchronized (folder) {
                folder.setItems(null);
            }
        }
        // a view other than "show all" (unread, flagged, without junk, ...) filters the rows as a search does
        boolean filterActive = owner.quickFilter != 1 || !owner.isFilterInactive();
        rows = owner.messageModel.buildRows(folder, null, filterActive, isRunDelayed && filterActive);
    }

    @Override
    public void runSwingUpdate() {
        try {
            // The load counted the folder's messages anew (unread count): the tree shows the counts.
            owner.folderTree.repaint();
            // A load for a folder that is no longer the one on screen only refreshed its cache.
            if (!selectTableRow || folder != owner.currentFolder || rows == null) {
                return;
            }
            owner.messageModel.setUpdating(true);
            try {
                owner.messageModel.setRows(rows);
                owner.messageModel.fireTableDataChanged();
            } finally {
                owner.messageModel.setUpdating(false);
            }
            int row = -1;
            if (scrollToTop) {
                row = owner.messageModel.getRowCount() > 0 ? 0 : -1;
            } else if (folder.sortOrder > 0) {
                for (int i = 0; i < rows.size(); i++) {
                    MessageData m = ((MessageRow) rows.get(i)).message;
                    if (m != null && m.getDBCode() == folder.sortOrder) {
                        row = i;
                        break;
                    }
                }
            }
            if (row >= 0 && row < owner.messageTable.getRowCount()) {
                owner.messageTable.setRowSelectionInterval(row, row);
                owner.messageTable.scrollRectToVisible(owner.messageTable.getCellRect(row, 0, true));
            }
            owner.updateStatusLabels();
        } finally {
            owner.messageListScroll.getViewport().setScrollMode(preScrollMode);
            owner.activeOverlay.setVisible(false);
            owner.setCursor(null);
        }
    }
}
