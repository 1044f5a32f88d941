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

    /**
     * Runs the task after the delay and, with repeat, again every period (milliseconds) until the
     * future is cancelled; onWorker: each run goes to a worker thread, so a long run does not hold
     * up the timer.
     */
    ScheduledFuture<?> scheduleTimer(Runnable task, long delayMillis, long periodMillis, boolean repeat, boolean onWorker);

    /** Runs the task's run() after the delay (milliseconds), then its runSwingUpdate() on the event thread. */
    ScheduledFuture<?> schedule(BackgroundTask task, long delayMillis);
}
