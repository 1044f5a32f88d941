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

    /** The frame that holds the component, or the shared owner frame. */
    public static java.awt.Frame getFrameForComponent(Component c) {
        return javax.swing.JOptionPane.getFrameForComponent(c);
    }

    /**
     * Asks with the message (a text or an array of texts and components) and the options of the JOptionPane
     * option type; the chosen option (-1 when closed) goes to callback.onResult(kind, option). modal waits for the answer.
     */
    public static void showOptions(Component parent, Object message, String title, int optionType, int messageType,
            int kind, DialogCallback callback, boolean modal) {
        javax.swing.JOptionPane pane = new javax.swing.JOptionPane(message, messageType, optionType);
        javax.swing.JDialog dialog = pane.createDialog(parent, title);
        dialog.setModal(modal);
        pane.addPropertyChangeListener(javax.swing.JOptionPane.VALUE_PROPERTY, e -> {
            Object value = e.getNewValue();
            if (value == javax.swing.JOptionPane.UNINITIALIZED_VALUE) {
                return;
            }
            dialog.dispose();
            if (callback != null) {
                callback.onResult(kind, value instanceof Integer ? (Integer) value : javax.swing.JOptionPane.CLOSED_OPTION);
            }
        });
        dialog.setVisible(true);
    }
}
