// An icon with a badge: the base icon placed in a fixed-size area, and a small rounded badge with a
// text (such as an unread count) in its upper right corner, shown only while there is a text.
package com.uvc.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class BadgeIcon implements Icon {

    private final Icon icon;
    private final int width;
    private final int height;
    private final int badgeHeight;
    private final Align align;
    private final int badgeX;
    private final int badgeY;
    private String text;
    private Color background = Color.red;
    private Color foreground = Color.white;
    private float fontSize;

    /**
     * The icon placed by align in a width x height area; the badge is badgeHeight high, its right
     * edge badgeX pixels from the area's right edge (negative: further in) and its top badgeY from the top.
     */
    public BadgeIcon(Icon icon, int width, int height, int badgeHeight, Align align, int badgeX, int badgeY) {
        this.icon = icon;
        this.width = width;
        this.height = height;
        this.badgeHeight = badgeHeight;
        this.align = align;
        this.badgeX = badgeX;
        this.badgeY = badgeY;
        this.fontSize = badgeHeight - 2;
    }

    /** The badge's text; null or empty hides the badge. */
    public void setText(String text) {
        this.text = text;
    }

    public void setColors(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    public void setFontSize(int size) {
        this.fontSize = size;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
            int ix = align == Align.LEFT ? x : align == Align.RIGHT ? x + width - icon.getIconWidth()
                    : x + (width - icon.getIconWidth()) / 2;
            icon.paintIcon(c, g, ix, y + (height - icon.getIconHeight()) / 2);
        }
        if (text == null || text.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(new Font("Dialog", Font.BOLD, 10).deriveFont(fontSize));
            FontMetrics fm = g2.getFontMetrics();
            int bh = Math.max(badgeHeight, fm.getAscent() + 2);
            int bw = Math.max(bh, fm.stringWidth(text) + bh / 2);
            int bx = x + width - bw + badgeX;
            int by = y + badgeY;
            g2.setColor(background);
            g2.fillRoundRect(bx, by, bw, bh, bh, bh);
            g2.setColor(foreground);
            g2.drawString(text, bx + (bw - fm.stringWidth(text)) / 2, by + (bh - fm.getHeight()) / 2 + fm.getAscent());
        } finally {
            g2.dispose();
        }
    }
}
