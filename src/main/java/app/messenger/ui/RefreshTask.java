package app.messenger.ui;

class RefreshTask implements com.uvc.swing.BackgroundTask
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
        this.browser.loadUserData(this.browser.account.getUserCode());
        this.browser.refreshTimer.schedule(5000);
    }

    /**
     * Updates Swing UI.
     * INHERITDOC.
     */

    @Override
    public void runSwingUpdate()
    {
        this.browser.refreshView();
    }
}

// End of RefreshTask.java
