/*
 * The lock of the outbox senders: a sender that finds another one sending waits on it (holding its
 * monitor) until the running sender wakes the waiting ones or the time is up.
 */
package com.uvc;

public class SendLock {

    private boolean woken;

    /** Waits (the caller holds this lock's monitor) up to millis for wakeAll; true when woken. */
    public synchronized boolean waitUpTo(long millis) {
        long end = System.currentTimeMillis() + millis;
        long left = millis;
        while (!woken && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return woken;
    }

    /** busy: a sender holds the lock now, so earlier wake-ups no longer count. */
    public synchronized void setBusy(boolean busy) {
        woken = !busy;
    }

    /** The running sender is done: wakes the waiting senders. */
    public synchronized void wakeAll() {
        woken = true;
        notifyAll();
    }
}
