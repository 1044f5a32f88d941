package com.uvc.gui;

/**
 * A piece of work for the thread pool: run() goes on a worker thread,
 * runSwingUpdate() follows on the event dispatch thread.
 */
public interface BackgroundTask {

    void run();

    void runSwingUpdate();
}
