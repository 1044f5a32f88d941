// Cleans HTML before it goes into an editable message body: scripts, active content
// (object, embed, applet, iframe, frameset) and event-handler attributes (onclick ...) are removed.
package com.uvc.gui;

import java.util.regex.Pattern;

public final class TextCleaner {

    private static final Pattern ACTIVE_ELEMENTS = Pattern.compile(
            "<(script|object|embed|applet|iframe|frameset)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ACTIVE_TAGS = Pattern.compile(
            "</?(script|object|embed|applet|iframe|frameset|frame)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern EVENT_ATTRIBUTES = Pattern.compile(
            "\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

    private TextCleaner() {
    }

    /** The text without active content; null stays null. */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        String cleaned = ACTIVE_ELEMENTS.matcher(text).replaceAll("");
        cleaned = ACTIVE_TAGS.matcher(cleaned).replaceAll("");
        return EVENT_ATTRIBUTES.matcher(cleaned).replaceAll("");
    }
}
