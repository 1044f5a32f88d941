// Locale helpers: text from the resource bundles, mnemonics, the component orientation and
// the date/time formats of the default locale.
package com.uvc.utils;

import java.awt.ComponentOrientation;
import java.text.DateFormat;
import java.util.Locale;
import java.util.MissingResourceException;

import resources.BundleLoader;

public final class LocaleUtils {

    /** Bundle used by the lookups that name no bundle. */
    public static final String DEFAULT_BUNDLE = "Resources/MainPackage/LocaleInfo";

    private LocaleUtils() {
    }

    /** Text of key in the bundle; a key the bundle lacks comes back as the key itself. */
    public static String getString(String bundle, String key) {
        if (key == null) {
            return null;
        }
        try {
            return BundleLoader.getBundle(bundle == null ? DEFAULT_BUNDLE : bundle).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getString(String key) {
        return getString(DEFAULT_BUNDLE, key);
    }

    public static String getBundleText(String bundle, String key) {
        return getString(bundle, key);
    }

    public static String localize(String bundle, String key) {
        return getString(bundle, key);
    }

    public static String getLocalizedText(String bundle, String key) {
        return getString(bundle, key);
    }

    public static String getText(String key) {
        return getString(DEFAULT_BUNDLE, key);
    }

    public static String getDefaultString(String key) {
        return getString(DEFAULT_BUNDLE, key);
    }

    public static String getLocalized(String key) {
        return getString(DEFAULT_BUNDLE, key);
    }

    /** Mnemonic of an action: first character of the text under action + suffix (".MNEMONIC"), or 0. */
    public static char getMnemonic(String action, String suffix) {
        String text = getString(DEFAULT_BUNDLE, action + suffix);
        return text.equals(action + suffix) || text.isEmpty() ? 0 : text.charAt(0);
    }

    public static ComponentOrientation getOrientation() {
        return ComponentOrientation.getOrientation(Locale.getDefault());
    }

    public static ComponentOrientation getComponentOrientation() {
        return getOrientation();
    }

    public static ComponentOrientation getLocaleOrientation() {
        return getOrientation();
    }

    /** Date format the lists show (short style). */
    public static DateFormat getDateFormat() {
        return getDateFormat(DateFormat.SHORT);
    }

    /** Short date format of the default locale. */
    public static DateFormat getDefaultDateFormat() {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    }

    public static DateFormat getDateFormat(int style) {
        return DateFormat.getDateInstance(style, Locale.getDefault());
    }

    public static DateFormat getFullDateFormat() {
        return getDateFormat(DateFormat.FULL);
    }

    public static DateFormat getDateTimeFormat() {
        return getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT);
    }

    public static DateFormat getDateTimeFormat(int style) {
        return getDateTimeFormat(style, style);
    }

    public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
    }

    public static DateFormat getTimeFormat() {
        return getTimeFormat(DateFormat.SHORT);
    }

    public static DateFormat getTimeFormat(int style) {
        return DateFormat.getTimeInstance(style, Locale.getDefault());
    }
}
