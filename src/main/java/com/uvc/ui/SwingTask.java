// A background task (run() on a worker thread, then runSwingUpdate() on the event thread) for the thread pool.
package com.uvc.ui;

import com.uvc.gui.BackgroundTask;

public interface SwingTask extends BackgroundTask {
}
