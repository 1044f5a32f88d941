// A message to the user in a dialog: text, title and a JOptionPane message type.
package com.uvc.gui;

import java.awt.Component;

public final class MessageDialog {

    private MessageDialog() {
    }

    /**
     * Shows the message, with the details (e.g. a server's answer) below it unless the text holds
     * them already, in a dialog left open; may be called from any thread.
     */
    public MessageDialog(Component parent, String text, String details, String title, int type) {
        String shown = details == null || details.isEmpty() || text.contains(details) ? text : text + "\n\n" + details;
        javax.swing.SwingUtilities.invokeLater(() -> MessageBox.show(parent, shown, title, type, false));
    }

    /** type is a JOptionPane message type (0 error, 1 information, 2 warning); modal waits for OK. */
    public static void show(Component parent, String text, String title, int type, boolean modal) {
        MessageBox.show(parent, text, title, type, modal);
    }
}
