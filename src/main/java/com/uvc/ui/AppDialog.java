// A top-level dialog of the application that can close on the Escape key.
package com.uvc.ui;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class AppDialog extends JDialog {

    private static final String CLOSE_KEY = "closeOnEscape";

    public AppDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    /** Lays the dialog out again in the current look (after the look or fonts changed). */
    public void refreshLayout() {
        javax.swing.SwingUtilities.updateComponentTreeUI(this);
        validate();
    }

    /** Escape closes the dialog as its close button would (per the default close operation). */
    public void setCloseOnEscape(boolean close) {
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        if (close) {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, CLOSE_KEY);
            getRootPane().getActionMap().put(CLOSE_KEY, new javax.swing.AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    dispatchEvent(new WindowEvent(AppDialog.this, WindowEvent.WINDOW_CLOSING));
                }
            });
        } else {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
        }
    }
}
