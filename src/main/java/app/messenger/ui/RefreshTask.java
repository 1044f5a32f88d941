package app.messenger.ui;

class RefreshTask implements com.uvc.gui.BackgroundTask
{
    final MailboxController browser;

    /**
     * Creates <code>RefreshTask</code> object.
     * @param bph the parent viewer panel.
     */

    RefreshTask(MailboxController bph)
    {
        this.browser = bph;
    }

    /**
     * Executes background task.
     * INHERITDOC.
     */

    @Override
    public void run()
    {
        this.browser.loadUserData(this.browser.currentUser.getUserCode());
        this.browser.loadingLatch.await(5000);
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        this.browser.refreshFolderTree();
    }
}

// End of RefreshTask.java
