// The latch a preference panel's save task signals when the data it saves is stored.
package com.uvc;

public class WaitObject extends CompletionLatch {
}
