package com.uvc.utils;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;

/** Questions about the current look and the screen it is drawn on. */
public final class LookUtils {

    private LookUtils() {
    }

    /**
     * True when the views use the compact look (smaller fonts and spacing): on a screen under 800
     * pixels high.
     */
    public static boolean isCompactLook() {
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return java.awt.Toolkit.getDefaultToolkit().getScreenSize().height < 800;
    }

    /** True when the screen can show fading (alpha) animation: a display with at least 16-bit colour. */
    public static boolean isAnimationSupported() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
        int depth = mode.getBitDepth();
        return depth == DisplayMode.BIT_DEPTH_MULTI || depth >= 16;
    }

    /** True when the current look draws its labels in a small font (under 12 points). */
    public static boolean isSmallFontLook() {
        java.awt.Font font = javax.swing.UIManager.getFont("Label.font");
        return font != null && font.getSize() < 12;
    }

    /** True when the current look is the platform's own (system) look. */
    public static boolean isSystemLook() {
        javax.swing.LookAndFeel look = javax.swing.UIManager.getLookAndFeel();
        return look != null && look.getClass().getName().equals(javax.swing.UIManager.getSystemLookAndFeelClassName());
    }

    /** Same as isSystemLook. */
    public static boolean isNativeLook() {
        return isSystemLook();
    }

    /** True when the current look is the classic cross-platform (Metal) look. */
    public static boolean isClassicLook() {
        javax.swing.LookAndFeel look = javax.swing.UIManager.getLookAndFeel();
        return look != null && look.getClass().getName().equals(javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
    }

    /** True when the current look is neither the platform's own nor the classic one (a theme of its own). */
    public static boolean isCustomLook() {
        return javax.swing.UIManager.getLookAndFeel() != null && !isSystemLook() && !isClassicLook();
    }

    /** Same as isSystemLook. */
    public static boolean isSystemLookAndFeel() {
        return isSystemLook();
    }
}
