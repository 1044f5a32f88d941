// A panel shown as the content of a dialog: the dialog hands it its window, takes its title and
// asks it to apply (OK) and whether it may close.
package com.uvc.ui;

import java.awt.Window;

public interface DialogContent {

    /** Called once the dialog holds the panel; data is what the dialog was opened with. */
    void initialize(Window window, Object data);

    String getTitle();

    /** Called when the dialog is shown. */
    void componentShown();

    /** Applies the panel's input; false keeps the dialog open. */
    boolean doOk(boolean ok);

    /** Whether the dialog may close now. */
    boolean componentClosing(boolean cancelled);
}
