package com.uvc.gui.event;

import java.awt.Window;

/**
 * Told when a dialog closes, with the dialog and its result code.
 */
public interface DialogCloseListener {
    void dialogClosed(Window dialog, int result);
}
