package com.uvc;

/** A flag one thread raises and others wait for, with a time limit; it can be lowered again for reuse. */
public class CompletionSignal {

    private boolean signaled;

    /** Raises the flag and wakes the waiting threads. */
    public synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    /** Sets the flag without waking anyone when lowered; raising it wakes the waiting threads. */
    public synchronized void setSignaled(boolean signaled) {
        this.signaled = signaled;
        if (signaled) {
            notifyAll();
        }
    }

    /** Waits up to timeoutMillis for the flag; true when it is raised. */
    public synchronized boolean waitFor(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (!signaled && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return signaled;
            }
            left = end - System.currentTimeMillis();
        }
        return signaled;
    }
}
