// Told the answer of a confirm dialog: the action id the dialog was shown for and the chosen option (0 = yes/OK).
package com.uvc.ui;

public interface DialogResultListener {

    void onDialogResult(int action, int result);
}
