package com.uvc.services;

import com.uvc.gui.BackgroundTask;

import java.util.concurrent.ScheduledFuture;

/** The application's worker threads. */
public interface ThreadPoolInterface {

    void invokeInBackground(BackgroundTask task);

    /** Runs the task on a worker thread. */
    void invokeInBackground(Runnable task);

    /** Runs the task once on a worker thread after the delay (milliseconds). */
    ScheduledFuture<?> schedule(Runnable task, long delayMillis);

    /** Runs the task's run() after the delay (milliseconds), then its runSwingUpdate() on the event thread. */
    ScheduledFuture<?> schedule(BackgroundTask task, long delayMillis);
}
