// The button set of a standard dialog.
package com.uvc.ui.dialog;

public enum DialogType {
    /** OK and Cancel. */
    OK_CANCEL,
    /** A single Close button. */
    CLOSE_ONLY,
    /** The dialog's usual buttons. */
    STANDARD
}
