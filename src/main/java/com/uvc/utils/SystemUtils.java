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

    /** Whether the program runs under a security manager (a browser's sandbox): no local files, no desktop. */
    @SuppressWarnings("removal")
    public static final boolean isRestricted = System.getSecurityManager() != null;

    /** Same as isRestricted: the platform keeps the program from local files and native code. */
    public static boolean isRestrictedPlatform() {
        return isRestricted;
    }

    /** The Java version as one number, three digits a part: 1.4.2 is 142, 17.0.2 is 1702. */
    public static int getPlatformVersion() {
        String[] parts = System.getProperty("java.version", "0").split("[._-]");
        int[] n = new int[3];
        for (int i = 0, j = 0; i < parts.length && j < 3; i++) {
            if (parts[i].matches("\\d+")) {
                n[j++] = Integer.parseInt(parts[i]);
            } else {
                break;
            }
        }
        if (n[0] == 1) {
            return 100 + n[1] * 10 + n[2];
        }
        return n[0] * 100 + n[1] * 10 + n[2];
    }

    /** Whether account passwords are stored as typed: the platform is restricted or its Java too old (before 1.4.2) to encrypt them. */
    public static boolean skipPasswordEncryption() {
        return isRestrictedPlatform() || getPlatformVersion() < 142;
    }

    /**
     * Whether windows get the platform's own frames (title bar and border drawn by the system),
     * not frames drawn by the look and feel.
     */
    public static boolean usesNativeFrames() {
        return !javax.swing.JFrame.isDefaultLookAndFeelDecorated();
    }

    /** Whether the program runs on macOS. */
    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("mac");
    }

    /** Whether the program runs on Windows. */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    }

    /** Whether the program runs in a desktop session, one with a screen (not headless). */
    public static boolean isDesktopSession() {
        return !java.awt.GraphicsEnvironment.isHeadless();
    }

    /** Whether the screen has a high resolution (144 dpi or more): icons are then drawn larger. */
    public static boolean isHighDpi() {
        return !java.awt.GraphicsEnvironment.isHeadless() && java.awt.Toolkit.getDefaultToolkit().getScreenResolution() >= 144;
    }
}
