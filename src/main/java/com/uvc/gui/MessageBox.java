// Message dialogs: a text and title with a JOptionPane message type, shown modal or left open.
package com.uvc.gui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class MessageBox {

    private MessageBox() {
    }

    /** type is a JOptionPane message type (0 error, 1 information, 2 warning); modal waits for OK. */
    public static void show(Component parent, String text, String title, int type, boolean modal) {
        JOptionPane pane = new JOptionPane(text, type);
        final JDialog dialog = pane.createDialog(parent, title);
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                dialog.dispose();
            }
        });
        dialog.setModal(modal);
        dialog.setVisible(true);
    }

    /** A modal message: waits until the user closes it. */
    public static void showMessage(Component parent, String text, String title, int type) {
        show(parent, text, title, type, true);
    }

    /** Same as show. */
    public static void showMessage(Component parent, String text, String title, int type, boolean modal) {
        show(parent, text, title, type, modal);
    }

    /** Asks with a JOptionPane; the chosen option goes to listener.onDialogResult(action, option) (see DialogUtils). */
    public static void showConfirm(Component parent, String text, String title, int optionType, int messageType,
            int action, com.uvc.ui.DialogResultListener listener, boolean modal) {
        com.uvc.ui.DialogUtils.showConfirm(parent, text, title, optionType, messageType, action, listener, modal);
    }
}
