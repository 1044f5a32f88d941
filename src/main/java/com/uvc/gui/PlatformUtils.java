// Platform checks for the user interface: the key that deletes items and high-density screens.
package com.uvc.gui;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

public final class PlatformUtils {

    private PlatformUtils() {
    }

    /** True for the key that deletes the selected items: Delete, and on macOS also Backspace. */
    public static boolean isPopupKey(int keyCode) {
        if (keyCode == KeyEvent.VK_DELETE) {
            return true;
        }
        return keyCode == KeyEvent.VK_BACK_SPACE
                && System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** True when the screen is scaled (HiDPI): a device scale above 1 or 144 dots per inch or more. */
    public static boolean isHiDpi() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        double scale = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX();
        return scale > 1.0 || Toolkit.getDefaultToolkit().getScreenResolution() >= 144;
    }
}
