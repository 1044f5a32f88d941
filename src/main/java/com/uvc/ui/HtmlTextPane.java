// A read-only pane that shows HTML text.
package com.uvc.ui;

import javax.swing.JEditorPane;

public class HtmlTextPane extends JEditorPane {

    public HtmlTextPane() {
        setContentType("text/html");
        setEditable(false);
    }

    public void setHtml(String html) {
        setText(html);
    }
}
