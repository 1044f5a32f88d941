// Messages to the user from the preference pages and panels: text, title and a JOptionPane message type.
package com.uvc.ui;

import com.uvc.gui.MessageBox;

import java.awt.Component;

public final class MessageDialogs {

    private MessageDialogs() {
    }

    /** type is a JOptionPane message type (0 error, 1 information, 2 warning); modal waits for OK. */
    public static void show(Component parent, String text, String title, int type, boolean modal) {
        MessageBox.show(parent, text, title, type, modal);
    }

    /** Same as show. */
    public static void showMessage(Component parent, String text, String title, int type, boolean modal) {
        show(parent, text, title, type, modal);
    }

    /** A modal message: waits until the user closes it. */
    public static void showMessage(Component parent, String text, String title, int type) {
        show(parent, text, title, type, true);
    }
}
