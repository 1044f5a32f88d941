/*
 * Loads the selected message in a background thread, using the plain text and headers toggles as
 * they were when the task was built, then updates the message view on the Swing thread. The target
 * message is captured at construction, and the view update is skipped if the selection has changed
 * since then, so a slow load cannot overwrite a newer message.
 */
package app.messenger.ui;

import com.uvc.utils.LocaleUtils;

class ItemLoadTask implements com.uvc.gui.BackgroundTask
{
    private boolean wasAvailable;

    int sortOrder;
    boolean includeAll;
    private MessageData target;
    final MailboxController browser;

    /**
     * Creates <code>ItemLoadTask</code> object.
     * @param bph the parent viewer panel
     */

    ItemLoadTask(MailboxController bph)
    {
        this.browser = bph;
        // 0 when the plain text toggle is on, otherwise 1; passed on to updateMessageFlags.
        this.sortOrder = this.browser.plainTextButton.isSelected() ? 0 : 1;
        this.includeAll = this.browser.headersButton.isSelected();
        this.target = this.browser.selectedMessage;
        // Records whether the message could already be shown before loading; selectMessage
        // receives the negation of this.
        this.wasAvailable = !this.browser.requiresFullView(this.browser.selectedMessage);
    }

    /**
     * Executed by the thread controller in a new thread. Loads the current
     * message.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        this.browser.updateMessageFlags(this.target, this.sortOrder, this.includeAll);
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        this.browser.bodyOverlay.setVisible(false);

        if(this.target == this.browser.selectedMessage) {
            // If nothing is selected, or the message still needs a full view after loading, the
            // body shows a localized not-available text instead. Errors from the document edits
            // are swallowed so the detail panel is still refreshed.
            if(this.browser.selectedMessage == null || this.browser.requiresFullView(this.browser.selectedMessage)) {
                try {
                    this.browser.bodyPane.getDocument().remove(0, this.browser.bodyPane.getDocument().getLength());
                    this.browser.bodyPane.getDocument().insertString(0, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DataNotAvailable"), null);
                }
                catch(Throwable t) {
                }
                this.browser.refreshDetailPanel();
            }
            else {
                this.browser.selectMessage(!this.wasAvailable, true);
            }
        }

        // The body cursor is reset even when the selection has changed.
        this.browser.bodyPane.setCursor(null);
    }
}

// End of ItemLoadTask.java
