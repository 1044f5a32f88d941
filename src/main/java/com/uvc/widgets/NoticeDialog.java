package com.uvc.widgets;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** A notice to the user: a text, a title and a JOptionPane message type, shown modal or left open. */
public final class NoticeDialog {

    private NoticeDialog() {
    }

    /** type: 0 error, 1 information, 2 warning; modal waits until the user closes it. */
    public static void showMessage(Component parent, String text, String title, int type, boolean modal) {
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
}
