/*
 * Downloads message bodies for up to 100 messages of the selected folder, driven by the session
 * timer. The constructor schedules this runnable, and stopTimer cancels it without interrupting a
 * pass that is running. Each run counts a tick and skips while the session has pending work, local
 * caching is off or a slow sync is active. It fetches only after enough ticks, and an empty result
 * switches to an idle mode that waits much longer.
 */
package app.messenger.ui;

import com.uvc.services.StatusBarInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import app.mail.ops.MessageResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

final class BackgroundDownloadTask implements Runnable
{

    private final ScheduledFuture timerFuture;
    final MailboxController panel;
    /**
     * Counts run calls since the last fetch attempt, including runs skipped because the session
     * was busy, so a fetch can follow as soon as the busy state clears.
     */
    private int idleTicks;
    private boolean downloadIdle;

    BackgroundDownloadTask(MailboxController parent)
    {
        panel = parent;
        idleTicks = 0;
        downloadIdle = false;
        this.timerFuture = parent.session.scheduleTimer(this,7 * 60 * 1000L, 62 * 1000L, true, true);
    }

    void stopTimer()
    {
        timerFuture.cancel(false);
    }

    @Override
    public void run()
    {
        idleTicks++;
        if ( panel.session.getPendingCount() != 0 || !panel.session.isLocalCachingEnabled()
            || panel.session.getLocalDatabaseManager().getTableManager().isSlowSyncActive() )
            return;

        // The threshold is 3 ticks normally and 60 once a pass found nothing to download. For
        // example, after an empty result the next fetch comes on the 60th run.
        if ( idleTicks < (downloadIdle ? 60 : 3) )
            return;

        idleTicks = 0;
        // download message bodies for up to 100 messages
        ArrayList idsToDownload = new ArrayList();
        HashMap ids = new HashMap();

        if ( MessageResultSet.fetchMessageDates(panel.session.getUserIDCode(), panel.getSelectedFolder().getData().getUserCode(),
                        panel.appContext, null, null, false, true, true, 100, idsToDownload, ids) )
        {
            if ( idsToDownload.isEmpty() )
            {
                downloadIdle = true;
                return;
            } else
            {
                downloadIdle = false;
                UVCLogger.info("BackgroundDownloading " + idsToDownload.size() + " messages.");
                panel.appContext.getStatusBar().updateStatusBar(
                                StatusBarInterface.ActionType.BUSYSTATUS, 7,
                                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SynchronizingMessageBody"), StatusBarInterface.Status.BUSY, null);
                // A busy message stays on the status bar for the download and is reset to
                // connected afterwards; both updates pass 7.
                MessageResultSet.refreshMessageDetails(panel.session.getUserIDCode(), panel.session, null, false, null, null, idsToDownload, ids);
                panel.appContext.getStatusBar().updateStatusBar(
                                StatusBarInterface.ActionType.BUSYSTATUS, 7,
                                "", StatusBarInterface.Status.CONNECTED, null);
            }
        }
    }

}
