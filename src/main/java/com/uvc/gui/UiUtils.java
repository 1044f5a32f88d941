// Helpers of the option pages: a message to the user, the window that holds a component.
package com.uvc.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public final class UiUtils {

    private UiUtils() {
    }

    /** type is a JOptionPane message type (0 error, 1 information, 2 warning); modal waits for OK. */
    public static void showMessage(Component parent, String text, String title, int type, boolean modal) {
        MessageBox.show(parent, text, title, type, modal);
    }

    /** The window the component stands in (the component itself when it is a window), or null. */
    public static Window findOwnerWindow(Component component) {
        return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
    }
}
