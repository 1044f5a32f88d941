// A one-shot latch between a background task and the code that waits for it: the task signals
// (or releases) once its work is done, the waiter waits for that with a time limit.
package com.uvc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompletionLatch {

    private final CountDownLatch done = new CountDownLatch(1);

    /** Marks the work done and wakes every waiter. */
    public void signal() {
        done.countDown();
    }

    /** Same as signal. */
    public void release() {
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
}
