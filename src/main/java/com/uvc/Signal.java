// A one-shot signal between two tasks: the first to get there raises it; signal() tells the caller
// whether the other one had raised it already, and await() waits for it with a time limit.
package com.uvc;

public class Signal {

    private boolean raised;

    /** Raises the signal and wakes the waiters; true when it had been raised before. */
    public synchronized boolean signal() {
        boolean before = raised;
        raised = true;
        notifyAll();
        return before;
    }

    /** Waits up to millis for the signal; true once it is raised, false on time-out or interrupt. */
    public synchronized boolean await(long millis) {
        long end = System.currentTimeMillis() + millis;
        long left = millis;
        while (!raised && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return raised;
    }
}
