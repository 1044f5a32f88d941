// The latch of a table's background load: reset(false) arms it before a load starts, the load
// releases it, and readers wait for it with a time limit.
package com.uvc;

public class WaitLock extends CompletionLatch {

    /** done: marks the load done (signal); not done: arms the latch again for a new load. */
    public void reset(boolean done) {
        setLoading(done);
    }
}
