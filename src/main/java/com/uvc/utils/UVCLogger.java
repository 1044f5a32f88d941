package com.uvc.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The application's log: messages and exceptions go to java.util.logging under the name "uvc". */
public final class UVCLogger {

    private static final Logger LOG = Logger.getLogger("uvc");

    public static final Level DEBUG = Level.FINE;
    public static final Level INFO = Level.INFO;
    public static final Level WARNING = Level.WARNING;
    public static final Level ERROR = Level.SEVERE;

    private UVCLogger() {
    }

    public static void log(Level level, String message) {
        LOG.log(level, message);
    }

    public static void log(String message) {
        LOG.info(message);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void logAtLevel(Level level, String message) {
        LOG.log(level, message);
    }

    public static void log(Throwable thrown, String message, boolean showUser) {
        LOG.log(Level.WARNING, message, thrown);
    }

    public static void logError(Throwable thrown, String message, boolean showUser) {
        LOG.log(Level.SEVERE, message, thrown);
    }

    /** An error; a null message logs the exception's own text. */
    public static void error(Throwable thrown, String message, boolean showUser) {
        LOG.log(Level.SEVERE, message == null ? String.valueOf(thrown) : message, thrown);
    }

    public static void logException(Throwable thrown, String message, boolean showUser) {
        LOG.log(Level.WARNING, message, thrown);
    }
}
