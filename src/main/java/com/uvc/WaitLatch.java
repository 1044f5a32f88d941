// The latch of a load or save of quick actions; a WaitObject, so a panel can keep it as its save latch.
package com.uvc;

public class WaitLatch extends WaitObject {
}
