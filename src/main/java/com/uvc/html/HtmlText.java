// Escaping of text put into HTML: as a static call and as the shared escaper object.
package com.uvc.html;

import com.uvc.gui.html.HtmlUtils;
import com.uvc.text.HtmlEscaper;

public final class HtmlText {

    public static final HtmlEscaper Escaper = HtmlEscaper.INSTANCE;

    private HtmlText() {
    }

    public static String escape(String text) {
        return HtmlUtils.escape(text);
    }
}
