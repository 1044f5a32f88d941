// A one-shot latch between a background task and the code that waits for it: the task signals
// (or releases) once its work is done, the waiter waits for that with a time limit.
package com.uvc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompletionLatch {

    private volatile CountDownLatch done = new CountDownLatch(1);

    /** Marks the work done and wakes every waiter. */
    public void signal() {
        done.countDown();
    }

    /** Same as signal. */
    public void release() {
        signal();
    }

    /** Same as signal. */
    public void countDown() {
        signal();
    }

    /** Waits up to millis for the signal; true once it came, false on time-out or interrupt. */
    public boolean waitFor(int millis) {
        try {
            return done.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Same as waitFor. */
    public boolean await(int millis) {
        return waitFor(millis);
    }

    /** True once the work was signalled done. */
    public boolean isDone() {
        return done.getCount() == 0;
    }

    /** Marks the work done (signal), or not done: a done latch is armed again, a pending one keeps its waiters. */
    public void setLoading(boolean loaded) {
        if (loaded) {
            signal();
        } else if (isDone()) {
            done = new CountDownLatch(1);
        }
    }

    /** Active: the work is still running (the latch armed); not active: done (setLoading(true)). */
    public void setActive(boolean active) {
        setLoading(!active);
    }
}
