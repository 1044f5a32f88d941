/*
 * The queue of attachment transfers of a session (one per AppContext): tasks wait in order (urgent
 * ones first) and run on the session's worker threads, at most SLOTS at a time. The senders and the
 * mail sync queue their attachments here and wait for free slots or for the queue to drain.
 */
package common.mail;

import client.attachments.AttachmentTask;

import com.uvc.AppContext;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

public class AttachmentBatch {

    /** Transfers that run at the same time. */
    static final int SLOTS = 3;

    private static final Map<AppContext, AttachmentBatch> BATCHES = new WeakHashMap<>();

    private final AppContext app;
    private final Deque<Object[]> queue = new ArrayDeque<>();
    private int running;

    private AttachmentBatch(AppContext app) {
        this.app = app;
    }

    /** The queue of the session. */
    public static AttachmentBatch getInstance(AppContext app) {
        synchronized (BATCHES) {
            return BATCHES.computeIfAbsent(app, AttachmentBatch::new);
        }
    }

    /**
     * Queues the task to store its attachment at targetPath; overwrite replaces a file already there,
     * urgent puts the task ahead of the waiting ones.
     */
    public void enqueue(AttachmentTask task, boolean overwrite, boolean urgent, Object targetPath) {
        task.getAttachment().setState(AttachmentTask.STATE_QUEUED);
        Object[] entry = { task, overwrite, String.valueOf(targetPath) };
        synchronized (this) {
            if (urgent) {
                queue.addFirst(entry);
            } else {
                queue.addLast(entry);
            }
        }
        startNext();
    }

    private void startNext() {
        Object[] entry;
        synchronized (this) {
            if (running >= SLOTS || queue.isEmpty()) {
                return;
            }
            entry = queue.pollFirst();
            running++;
        }
        app.getThreadPool().invokeInBackground(() -> {
            try {
                ((AttachmentTask) entry[0]).run((String) entry[2], (Boolean) entry[1]);
            } finally {
                synchronized (AttachmentBatch.this) {
                    running--;
                    AttachmentBatch.this.notifyAll();
                }
                startNext();
            }
        });
    }

    /** Waits up to seconds for a free slot (fewer than SLOTS transfers waiting); true when there is one. */
    public synchronized boolean waitForSlot(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (queue.size() >= SLOTS) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Transfers queued or running. */
    public synchronized int getPendingCount() {
        return queue.size() + running;
    }

    /**
     * Before a message is exported with attachments still pending: the pending attachments that
     * have a local copy are stored under the account's attachment folder (downloadFolder) at once,
     * and, off the event thread, up to seconds are waited for them; the user is told which
     * attachments are still missing (their files are only on the server).
     */
    public static void confirm(AppContext app, core.attachments.MessageAttachment[] attachments, String downloadFolder,
            int seconds) {
        AttachmentBatch batch = getInstance(app);
        StringBuilder missing = new StringBuilder();
        boolean queued = false;
        for (core.attachments.MessageAttachment attachment : attachments) {
            if (!attachment.isPending()) {
                continue;
            }
            if (attachment.getLocalFile() != null && downloadFolder != null) {
                batch.enqueue(new AttachmentTask(attachment, 0), false, true,
                        com.uvc.utils.FileUtils.resolveFile(downloadFolder,
                                com.uvc.utils.FileUtils.toSafeFileName(attachment.getFileName()), true).getAbsolutePath());
                queued = true;
            } else {
                missing.append('\n').append(attachment.getFileName());
            }
        }
        if (queued && !javax.swing.SwingUtilities.isEventDispatchThread()) {
            long end = System.currentTimeMillis() + seconds * 1000L;
            synchronized (batch) {
                while (batch.getPendingCount() > 0 && System.currentTimeMillis() < end) {
                    try {
                        batch.wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        if (missing.length() > 0) {
            com.uvc.gui.MessageBox.showMessage(null,
                    com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                            "EmailAttachnmentsNotAvailableForExport") + missing,
                    com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2);
        }
    }
}
