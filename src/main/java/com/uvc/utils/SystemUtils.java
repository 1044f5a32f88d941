package com.uvc.utils;

/** Helpers about the running system and the current thread. */
public final class SystemUtils {

    private SystemUtils() {
    }

    /** Sleeps the current thread; false when it was interrupted (the interrupt flag is set again). */
    public static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Whether the program runs on macOS. */
    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("mac");
    }

    /** Whether the program runs on Windows. */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    }

    /** Whether the screen has a high resolution (144 dpi or more): icons are then drawn larger. */
    public static boolean isHighDpi() {
        return !java.awt.GraphicsEnvironment.isHeadless() && java.awt.Toolkit.getDefaultToolkit().getScreenResolution() >= 144;
    }
}
