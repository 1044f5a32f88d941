// Helpers to find the window that holds a component.
package com.uvc.ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public final class DialogUtils {

    private DialogUtils() {
    }

    /** The window the component stands in (the component itself when it is a window), or null. */
    public static Window getWindow(Component c) {
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    /** The window that holds the component (never the component itself), or null. */
    public static Window getParentWindow(Component c) {
        return SwingUtilities.getWindowAncestor(c);
    }
}
