// Escapes text for HTML (see HtmlUtils.escape): the shared instance is used where an escaper object is passed around.
package com.uvc.text;

import com.uvc.gui.html.HtmlUtils;

public final class HtmlEscaper {

    public static final HtmlEscaper INSTANCE = new HtmlEscaper();

    private HtmlEscaper() {
    }

    public String escape(String text) {
        return HtmlUtils.escape(text);
    }
}
