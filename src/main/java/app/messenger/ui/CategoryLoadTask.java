// The last step of a full reload of the mail view (MailboxController.reloadUserFolders): on a pool
// thread it waits until the user's filters (with their actions) are loaded, then on the event
// thread rebuilds the folder tree, shows the status container again, gives back the normal
// cursor, and signals foldersLoaded.
package app.messenger.ui;

import com.uvc.CompletionLatch;

import javax.swing.SwingUtilities;

class CategoryLoadTask implements Runnable {

    /** How long the filters may take to load before the tree is built without waiting further. */
    private static final int FILTER_WAIT_MILLIS = 60000;

    private final MailboxController controller;
    private final CompletionLatch filtersLoaded;
    private final CompletionLatch foldersLoaded;

    CategoryLoadTask(MailboxController controller, CompletionLatch filtersLoaded, CompletionLatch foldersLoaded) {
        this.controller = controller;
        this.filtersLoaded = filtersLoaded;
        this.foldersLoaded = foldersLoaded;
    }

    @Override
    public void run() {
        if (filtersLoaded != null) {
            filtersLoaded.waitFor(FILTER_WAIT_MILLIS);
        }
        SwingUtilities.invokeLater(() -> {
            try {
                controller.refreshFolderTree();
            } finally {
                controller.containerPanel.setVisible(true);
                controller.setCursor(null);
                foldersLoaded.signal();
            }
        });
    }
}
