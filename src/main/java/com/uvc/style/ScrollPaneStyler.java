package com.uvc.style;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/** Gives a scroll pane the application's frame: a line on the chosen sides and a greatest height. */
public final class ScrollPaneStyler {

    private ScrollPaneStyler() {
    }

    /** Draws a line (in color, or the separator colour when null) on the sides asked for; maxHeight > 0 caps the height
     * (the callers pass 480 for panes inside 440-high dialogs, so it cannot be a least height). */
    public static void apply(JScrollPane pane, boolean top, boolean left, boolean bottom, boolean right, Color color,
            int maxHeight) {
        Color line = color != null ? color : UIManager.getColor("Separator.foreground");
        if (line == null) {
            line = Color.GRAY;
        }
        pane.setBorder(BorderFactory.createMatteBorder(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0, line));
        if (maxHeight > 0) {
            pane.setMaximumSize(new Dimension(pane.getMaximumSize().width, maxHeight));
        }
    }
}
