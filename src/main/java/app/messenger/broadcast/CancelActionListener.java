/*
 * Forwards the Cancel button's action event to the WaitingDialog it was built with, which then
 * records the cancellation.
 */
package app.messenger.broadcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelActionListener implements ActionListener {

    CancelActionListener(WaitingDialog dialog1) {
        super();
        dialog = dialog1;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        dialog.onCancel(actionEvent);
    }

    final WaitingDialog dialog;
}
