// The button rows a StandardDialog can show at its foot.
package com.uvc.ui.dialogs;

public enum DialogButtons {
    /** One Close button that closes the dialog. */
    CLOSE,
    /** OK (runs confirm()) and Cancel. */
    OK_CANCEL
}
