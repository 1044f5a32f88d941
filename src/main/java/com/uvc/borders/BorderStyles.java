// The borders and scroll pane looks used across the client's panels.
package com.uvc.borders;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class BorderStyles {

    private BorderStyles() {
    }

    /** The one-pixel line in the look's separator color around a content area. */
    public static Border defaultBorder() {
        Color line = UIManager.getColor("Separator.foreground");
        return BorderFactory.createLineBorder(line == null ? Color.lightGray : line);
    }

    /**
     * Gives a scroll pane the compact look: thin bars (thin, as on the Mac), a line border only when
     * bordered, a horizontal bar only when horizontal, the viewport painted in background when opaque
     * (background null: the list background) and the pane no higher than maxHeight (0: no limit).
     */
    public static void applyScrollStyle(JScrollPane pane, boolean thin, boolean bordered, boolean horizontal,
            boolean opaque, Color background, int maxHeight) {
        pane.setBorder(bordered ? defaultBorder() : BorderFactory.createEmptyBorder());
        pane.setViewportBorder(null);
        pane.setHorizontalScrollBarPolicy(horizontal ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        int barWidth = thin ? 8 : 11;
        JScrollBar vertical = pane.getVerticalScrollBar();
        vertical.setPreferredSize(new Dimension(barWidth, vertical.getPreferredSize().height));
        vertical.setUnitIncrement(16);
        JScrollBar horizontalBar = pane.getHorizontalScrollBar();
        horizontalBar.setPreferredSize(new Dimension(horizontalBar.getPreferredSize().width, barWidth));
        pane.setOpaque(opaque);
        pane.getViewport().setOpaque(opaque);
        if (opaque) {
            Color fill = background != null ? background : UIManager.getColor("List.background");
            pane.getViewport().setBackground(fill);
        }
        if (maxHeight > 0) {
            pane.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxHeight));
        }
    }
}
