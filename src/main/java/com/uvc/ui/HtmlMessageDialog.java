// A message box whose text is HTML: shown (modal) as soon as it is made. summary is the message in
// short plain words (what a screen reader says); type is a JOptionPane message type.
package com.uvc.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

public class HtmlMessageDialog {

    public HtmlMessageDialog(Component parent, String html, String summary, String title, int type) {
        HtmlTextPane pane = new HtmlTextPane();
        pane.setHtml(html);
        pane.setOpaque(false);
        pane.getAccessibleContext().setAccessibleName(summary);
        JOptionPane.showMessageDialog(parent, pane, title, type);
    }
}
