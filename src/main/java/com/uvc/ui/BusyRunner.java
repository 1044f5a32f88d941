// Runs a background task on a thread of its own at once: run() there, then runSwingUpdate() on the
// event thread (for work a dialog waits on with a busy overlay, outside the shared thread pool).
package com.uvc.ui;

import com.uvc.gui.BackgroundTask;
import com.uvc.utils.UVCLogger;

import javax.swing.SwingUtilities;

public class BusyRunner implements Runnable {

    private final BackgroundTask task;

    /** daemon: the thread does not keep the program running; the task starts at once. */
    public BusyRunner(boolean daemon, BackgroundTask task) {
        this.task = task;
        Thread thread = new Thread(this, "busy-runner");
        thread.setDaemon(daemon);
        thread.start();
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            UVCLogger.log(e, "BusyRunner: " + e, false);
        }
        SwingUtilities.invokeLater(task::runSwingUpdate);
    }
}
