/*
 * Opens a message in a window of its own. In the background it either waits for the selected
 * message's content to finish loading or loads a message that is not selected. On the Swing thread
 * it activates an existing window for the message if there is one, and otherwise creates a new
 * message window and fills it.
 */
package app.messenger.ui;

import com.uvc.services.WindowInterface;
import com.uvc.utils.SystemUtils;

import java.util.List;

/** Loads items into a window panel, verifies the item is loaded */

class ItemOpenTask implements com.uvc.gui.BackgroundTask
{
    private boolean busy;
    int sortOrder;
    boolean includeAll;

    final MailboxController browser;
    final MessageData message;

    /**
     * Creates <code>ItemOpenTask</code> object.
     * @param pnl the parent viewer panel.
     * @param mi the message to open.
     */

    ItemOpenTask(MailboxController pnl, MessageData mi)
    {
        this.browser = pnl;
        this.message = mi;
        this.sortOrder = this.browser.plainTextButton.isSelected() ? 0 : 1;
        this.includeAll = this.browser.headersButton.isSelected();
        this.busy = false;
    }

    /**
     * Executes background task.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        this.busy = true;

        int loopCount;

        // The selected message is polled every 500 ms, at most 20 times (about 10 seconds), until
        // its text is present and no content is pending; a failed sleep ends the wait early. Any
        // other message is loaded here directly.
        if(this.browser.selectedMessage == this.message) {
            loopCount = 0;

            while(loopCount < 20 && (this.message.getMessageString(0) == null || this.message.isContentPending(0, false))) {
                if(!SystemUtils.sleep(500L)) {
                    break;
                }

                ++loopCount;
            }
        }
        else {
            this.browser.updateMessageFlags(this.message, this.sortOrder, this.includeAll);
        }
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        // busy is set only when run starts, so the cursor is reset only after run has executed.
        if(this.busy) {
            this.browser.setCursor(null);
        }

        WindowInterface currentViewer;
        MessageData item = this.message;

        if((currentViewer = this.browser.findWindowForMessage(item)) != null) {
            currentViewer.activate();
            return;
        }
        // Messages of type 3 or 4 in the current user's own folder are rebuilt through
        // buildMessage in a window created with false as the second flag; all others are shown
        // with showMessage in a window created with true.
        if(item.getFolderUserCode() == this.browser.session.getUserIDCode() && (item.getMessageType() == 3 || item.getMessageType() == 4)) {
            ((MessageDetailPanel) this.browser.createMessageWindow((List) null, false, false).getDetailPanel()).buildMessage(item, false, false, null, null, false);
        }
        else {
            ((MessageDetailPanel) this.browser.createMessageWindow((List) null, true, false).getDetailPanel()).showMessage(item);
        }
    }
}

// End of ItemOpenTask.java
