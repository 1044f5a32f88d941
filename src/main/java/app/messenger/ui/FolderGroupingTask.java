/*
 * Drains the controller's shared queue of pending messages in a background thread and fetches
 * recipient data for them, then repaints the folder tree on the Swing thread. The queue is copied
 * and cleared in one block synchronized on the list, and at most maxRows of its newest entries are
 * kept. Fetching is grouped by folder, so each fetch call gets messages from a single folder only.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;

import java.util.ArrayList;
import java.util.Iterator;

class FolderGroupingTask implements com.uvc.gui.BackgroundTask
{
    ArrayList pending;
    final MailboxController browser;

    /**
     * Creates <code>FolderGroupingTask</code> object.
     * @param bph the parent viewer panel.
     */

    FolderGroupingTask(MailboxController bph)
    {
        this.browser = bph;
        // Capacity is the smaller of the queue size and maxRows, matching what run copies when the
        // queue has not changed; for example, 250 queued with maxRows 100 gives 100.
        this.pending = new ArrayList(Math.min(this.browser.listeners.size(), this.browser.maxRows));
    }

    /**
     * Executes background task.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        MessageData mi;
        GroupFolderData gfi;

        synchronized(this.browser.listeners) {
            // When more than maxRows are queued, only the last maxRows are kept; with size 250 and
            // maxRows 100, indices 150 to 249 are copied and the older 150 are dropped by the
            // clear below.
            if(this.browser.listeners.size() > this.browser.maxRows) {
                this.pending.addAll(this.browser.listeners.subList(this.browser.listeners.size() - this.browser.maxRows,
                    this.browser.listeners.size()));
            }
            else {
                this.pending.addAll(this.browser.listeners);
            }
            this.browser.listeners.clear();
        }
        // Each pass takes the folder of the first remaining message, collects every pending
        // message whose folder is that same object, removes them and fetches their recipients in
        // one call, so there is one pass per distinct folder.
        while(this.pending.size() > 0) {
            gfi = ((MessageData) this.pending.get(0)).getFolder();
            ArrayList tmp = new ArrayList(this.pending.size());

            for(Iterator i = this.pending.iterator(); i.hasNext();) {
                mi = (MessageData) i.next();
                if(mi.getFolder() == gfi) {
                    tmp.add(mi);
                }
            }
            this.pending.removeAll(tmp);
            this.browser.messageModel.fetchRecipientsFor(gfi, tmp);
        }
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        this.browser.folderTree.repaint();
    }
}

// End of FolderGroupingTask.java
