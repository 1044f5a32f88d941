// Helpers of the option pages: a message to the user, the window that holds a component.
package com.uvc.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public final class UiUtils {

    private UiUtils() {
    }

    /** True on a small screen: the default screen is under 800 pixels high (or there is none). */
    public static boolean isSmallScreen() {
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return java.awt.Toolkit.getDefaultToolkit().getScreenSize().height < 800;
    }

    /** The color with its red, green and blue scaled by factor (below 1 darker); alpha is kept. */
    public static java.awt.Color darkenColor(java.awt.Color color, float factor) {
        return new java.awt.Color(Math.max(0, Math.min(255, Math.round(color.getRed() * factor))),
                Math.max(0, Math.min(255, Math.round(color.getGreen() * factor))),
                Math.max(0, Math.min(255, Math.round(color.getBlue() * factor))), color.getAlpha());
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
