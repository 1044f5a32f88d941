// A contact's picture as a square icon of a given size, with an optional one-pixel border.
package com.uvc.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

public class AvatarIcon implements Icon {

    /** The border of the pictures in the lists. */
    public static final Color DEFAULT_COLOR = new Color(190, 190, 190);

    private final Image image;
    private final int size;
    private Color borderColor;
    private final boolean centered;

    /**
     * size: width and height of the icon; borderColor null for no border; centered: the image keeps its own
     * size and is drawn in the middle (the placeholder), otherwise it is scaled to fill the icon.
     */
    public AvatarIcon(Image image, int size, Color borderColor, boolean centered) {
        this.image = image;
        this.size = size;
        this.borderColor = borderColor;
        this.centered = centered;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            if (centered) {
                int w = image.getWidth(c);
                int h = image.getHeight(c);
                g.drawImage(image, x + (size - w) / 2, y + (size - h) / 2, c);
            } else {
                g.drawImage(image, x + 1, y + 1, size - 2, size - 2, c);
            }
        }
        if (borderColor != null) {
            g.setColor(borderColor);
            g.drawRect(x, y, size - 1, size - 1);
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
