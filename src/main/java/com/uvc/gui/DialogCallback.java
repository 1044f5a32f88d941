// Told the option the user chose in an option dialog (DialogUtils.showOptionMessage, MessageDialog.showOptions).
package com.uvc.gui;

public interface DialogCallback {

    /** kind is the caller's tag of the question; option the chosen JOptionPane option (-1 when closed). */
    void onResult(int kind, int option);
}
