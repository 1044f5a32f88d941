// Helpers to find the window that holds a component.
package com.uvc.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public final class DialogUtils {

    private DialogUtils() {
    }

    /** The window the component stands in (the component itself when it is a window), or null. */
    public static Window getWindow(Component c) {
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    /** The frame that holds the component (the component itself when it is a frame), or the shared owner frame. */
    public static Frame getFrameForComponent(Component c) {
        return javax.swing.JOptionPane.getFrameForComponent(c);
    }

    /** The window the component stands in (the component itself when it is a window), or the shared owner frame. */
    public static Window getWindowForComponent(Component c) {
        Window window = getWindow(c);
        return window != null ? window : javax.swing.JOptionPane.getRootFrame();
    }

    /** The window that holds the component (never the component itself), or null. */
    public static Window getParentWindow(Component c) {
        return SwingUtilities.getWindowAncestor(c);
    }

    /** type is a JOptionPane message type (0 error, 1 information, 2 warning); modal waits for OK. */
    public static void showMessage(Component parent, String text, String title, int type, boolean modal) {
        com.uvc.gui.MessageBox.show(parent, text, title, type, modal);
    }

    /**
     * Asks with a JOptionPane of the given option and message type; the chosen option (-1 when closed)
     * goes to listener.onDialogResult(action, option). modal waits for the answer.
     */
    public static void showConfirm(Component parent, String text, String title, int optionType, int messageType,
            int action, DialogResultListener listener, boolean modal) {
        com.uvc.gui.MessageDialog.showOptions(parent, text, title, optionType, messageType, action,
                listener == null ? null : listener::onDialogResult, modal);
    }

    /** Asks with the options of the JOptionPane option type; the chosen option goes to callback.onResult(kind, option). */
    public static void showOptionMessage(Component parent, String text, String title, int optionType, int messageType,
            int kind, com.uvc.gui.DialogCallback callback, boolean modal) {
        com.uvc.gui.MessageDialog.showOptions(parent, text, title, optionType, messageType, kind, callback, modal);
    }

    /** Asks modally with the options of the JOptionPane option type; returns the chosen option (-1 when closed). */
    public static int showConfirmDialog(Component parent, String text, String title, int optionType) {
        return javax.swing.JOptionPane.showConfirmDialog(parent, text, title, optionType);
    }
}
