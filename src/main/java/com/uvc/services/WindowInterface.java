// A window of the program that shows one module detail panel (a compose or message window).
package com.uvc.services;

import com.uvc.module.AbstractDetailPanel;

public interface WindowInterface {

    /** The detail panel the window shows. */
    AbstractDetailPanel getDetailPanel();

    /** Closes the window; with force, without asking the user first. */
    void doClose(boolean force);
}
