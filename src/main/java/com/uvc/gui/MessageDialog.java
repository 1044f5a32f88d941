// A message to the user in a dialog: text, title and a JOptionPane message type.
package com.uvc.gui;

import java.awt.Component;

public final class MessageDialog {

    private MessageDialog() {
    }

    /** type is a JOptionPane message type (0 error, 1 information, 2 warning); modal waits for OK. */
    public static void show(Component parent, String text, String title, int type, boolean modal) {
        MessageBox.show(parent, text, title, type, modal);
    }
}
