// Finishes a background task that was run on the calling thread instead of the pool: its screen
// update (runSwingUpdate) goes to the event thread, as the pool would have done.
package com.uvc.gui;

import javax.swing.SwingUtilities;

public final class TaskMonitor {

    private TaskMonitor() {
    }

    public static void complete(BackgroundTask task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.runSwingUpdate();
        } else {
            SwingUtilities.invokeLater(task::runSwingUpdate);
        }
    }
}
