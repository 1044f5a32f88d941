// Tests of HtmlUtils.findTag, which the mail view uses to cut a message down to its body.
package com.uvc.gui.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.html.HTML;

import org.junit.jupiter.api.Test;

class HtmlUtilsFindTagTest {

    private static final HTML.Tag[] BODY = {HTML.Tag.BODY};

    @Test
    void bodyContentLiesBetweenStartTagEndAndEndTagStart() {
        String html = "<html><BODY class=\"x\">Hi <b>there</b></Body></html>";
        int start = HtmlUtils.findTag(html, 0, false, true, BODY);
        int end = HtmlUtils.findTag(html, start, true, false, BODY);
        assertEquals("Hi <b>there</b>", html.substring(start, end));
    }

    @Test
    void otherTagsWithTheSamePrefixAndMissingTagsAreNotFound() {
        assertEquals(-1, HtmlUtils.findTag("<bodyx>text</bodyx>", 0, false, false, BODY));
        assertEquals(-1, HtmlUtils.findTag("<p>no body</p>", 0, false, true, BODY));
        assertEquals(3, HtmlUtils.findTag("<p><body/>", 0, false, false, BODY));
    }
}
