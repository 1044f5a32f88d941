package com.uvc.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The base of the application's dialogs: confirm() is what the OK button does (subclasses
 * override it to apply their input and close), closeDialog() closes and disposes the window,
 * setWaiting() shows the busy cursor while work runs.
 */
public class BaseDialog extends JDialog {

    private boolean confirmed;

    public BaseDialog(Frame owner, boolean modal) {
        super(owner, modal);
        callOnShown();
    }

    public BaseDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        callOnShown();
    }

    private void callOnShown() {
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                onShown();
            }
        });
    }

    /** Called once the dialog has opened on the screen (e.g. to put the focus somewhere). */
    protected void onShown() {
    }

    /** Closes the dialog (see closeDialog); subclasses extend it to let go of what they hold. */
    public void onClose() {
        closeDialog();
    }

    /** The OK action: by default the dialog is confirmed and closes; false keeps it open. */
    public boolean confirm() {
        setConfirmed(true);
        closeDialog();
        return true;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setWaiting(boolean waiting) {
        setCursor(waiting ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    public void closeDialog() {
        setVisible(false);
        dispose();
    }

    /** Same as closeDialog; subclasses extend it to let go of what they hold. */
    public void close() {
        closeDialog();
    }

    /** Shows the dialog centred over the given component; pack sizes it to its content first. */
    public void showDialog(Component parent, boolean pack) {
        if (pack) {
            pack();
        }
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /** Shows the dialog centred over the given component (packed unless sized); afterClose runs once it has closed. */
    public void showDialog(Component parent, Runnable afterClose, boolean resizable) {
        if (afterClose != null) {
            addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent e) {
                    removeWindowListener(this);
                    afterClose.run();
                }
            });
        }
        setResizable(resizable);
        if (getWidth() == 0) {
            pack();
        }
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
