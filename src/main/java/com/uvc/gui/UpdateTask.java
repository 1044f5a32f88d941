// A background task that updates the screen when its work is done: run() on a worker thread,
// then runSwingUpdate() on the event thread.
package com.uvc.gui;

public interface UpdateTask extends BackgroundTask {
}
