// A badge icon with a number (unread messages): text in a rounded box, in the colors set.
package com.uvc.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public class CountIcon implements Icon {

    private static final Font FONT = new Font("Dialog", Font.BOLD, 10);

    private String text;
    private int height = 14;
    private Color background = Color.gray;
    private Color foreground = Color.white;

    public void setText(String text) {
        this.text = text;
    }

    public void setIconHeight(int height) {
        this.height = height;
    }

    public void setColors(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    private FontMetrics metrics(Component c) {
        if (c != null) {
            return c.getFontMetrics(FONT);
        }
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
        try {
            return g.getFontMetrics(FONT);
        } finally {
            g.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        int textWidth = text == null ? 0 : metrics(null).stringWidth(text);
        return Math.max(height, textWidth + height / 2 + 4);
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (text == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getIconWidth();
            g2.setColor(background);
            g2.fillRoundRect(x, y, width, height, height, height);
            g2.setFont(FONT);
            FontMetrics fm = metrics(c);
            g2.setColor(foreground);
            g2.drawString(text, x + (width - fm.stringWidth(text)) / 2,
                    y + (height - fm.getHeight()) / 2 + fm.getAscent());
        } finally {
            g2.dispose();
        }
    }
}
