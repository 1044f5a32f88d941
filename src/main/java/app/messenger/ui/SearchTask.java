package app.messenger.ui;

import com.uvc.gui.BackgroundTask;
import com.uvc.gui.dialogs.GroupMenuHandler;
import com.uvc.mail.MessageContent;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.UVCLogger;

import app.mail.ops.MessageResultSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Downloads message bodies for offline reading ("GetMessageBodyPeriodAction" of the mailbox menu),
 * under the progress dialog the caller shows. The period names what is downloaded: "1" to "4" the
 * messages of the past 1, 3, 6 or 12 months and "5" the next 500 messages (their bodies through the
 * cache's fast sync, their files through the sync manager's offline download), "AllIMAPInFolder" every IMAP message of the folder in use and
 * "AllIMAPAllFolders" those of every IMAP folder of the user. Cancelling the dialog stops the
 * IMAP download after the running batch.
 */
class SearchTask implements BackgroundTask {

    private static final int BATCH = 50;

    final MailboxController owner;
    final String period;
    final GroupMenuHandler progress;

    SearchTask(MailboxController owner, String period, GroupMenuHandler progress) {
        this.owner = owner;
        this.period = period;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            if (period.equals("AllIMAPInFolder")) {
                FolderNode folder = owner.contextFolder != null ? owner.contextFolder : owner.currentFolder;
                if (folder != null) {
                    downloadFolder(folder, 0, 1);
                }
            } else if (period.equals("AllIMAPAllFolders")) {
                List<FolderNode> folders = new ArrayList<>();
                if (owner.folderNodes != null) {
                    for (Object node : owner.folderNodes) {
                        FolderNode folder = (FolderNode) node;
                        if (folder.getData().isIMAPFolder()
                                && folder.getData().getUserCode() == owner.session.getUserIDCode()) {
                            folders.add(folder);
                        }
                    }
                }
                for (int i = 0; i < folders.size() && !cancelled(); i++) {
                    downloadFolder(folders.get(i), i, folders.size());
                }
            } else {
                int code = Integer.parseInt(period);
                Calendar since = Calendar.getInstance();
                int count = 0;
                switch (code) {
                    case 1: since.add(Calendar.MONTH, -1); break;
                    case 2: since.add(Calendar.MONTH, -3); break;
                    case 3: since.add(Calendar.MONTH, -6); break;
                    case 4: since.add(Calendar.YEAR, -1); break;
                    default: since = null; count = 500; break;
                }
                // the bodies of the period's messages into the local cache (the fast sync), then their files
                MessageResultSet.refreshMessageDates(owner.session.getUserIDCode(), owner.session.getUserIDCode(), owner.appContext,
                        null, since == null ? null : since.getTime(), false, true, true, count, progress);
                owner.commandDispatcher.syncMessagesSince(since == null ? null : since.getTime(), count, progress);
            }
        } catch (RuntimeException e) {
            UVCLogger.log(e, null, true);
        }
    }

    private boolean cancelled() {
        return progress.getState() == GroupMenuHandler.STATUS_CANCELLED;
    }

    /** Fetches, batch by batch, the IMAP messages of the folder whose content is not loaded yet. */
    private void downloadFolder(FolderNode folder, int index, int folderCount) {
        if (!folder.getData().isIMAPFolder()) {
            return;
        }
        MessageContent account = MailboxController.findAccountForFolder(owner.getVisibleAccounts(), folder.getData());
        if (account == null) {
            return;
        }
        List<MessageData> items = folder.getItems();
        if (items == null) {
            items = owner.messageModel.fetchMessages(folder, null);
        }
        List<MessageData> pending = new ArrayList<>();
        synchronized (folder) {
            for (MessageData message : items) {
                if ((message.statusFlags & 8) > 0) {
                    pending.add(message);
                }
            }
        }
        for (int start = 0; start < pending.size() && !cancelled(); start += BATCH) {
            List<MessageData> part = pending.subList(start, Math.min(start + BATCH, pending.size()));
            MessageData[] fetched = owner.commandDispatcher.fetchMessages(account, folder.getData(),
                    part.toArray(new MessageData[part.size()]));
            for (int i = 0; fetched != null && i < fetched.length && i < part.size(); i++) {
                if (fetched[i] != null) {
                    part.get(i).updateContentFrom(fetched[i]);
                    part.get(i).statusFlags &= ~8;
                }
            }
            double done = (index + (double) Math.min(start + BATCH, pending.size()) / pending.size()) / folderCount;
            progress.setProgress((int) (done * progress.getProgressBar().getMaximum()));
        }
    }

    @Override
    public void runSwingUpdate() {
        progress.close();
        DialogUtils.getFrameForComponent(owner).setCursor(null);
        owner.updateStatusLabels();
    }
}
