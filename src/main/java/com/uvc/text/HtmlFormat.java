// HTML formatting helpers: the escaper for text put into HTML.
package com.uvc.text;

public final class HtmlFormat {

    public static final HtmlEscaper escaper = HtmlEscaper.INSTANCE;

    private HtmlFormat() {
    }
}
