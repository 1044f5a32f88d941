package com.uvc.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An image drawn at a given size inside a border of the given width, with an optional
 * small overlay icon (e.g. a presence icon) at the anchor, inset by (insetX, insetY).
 */
public class BorderedIcon implements Icon {
    private final ImageIcon image;
    private final int width;
    private final int height;
    private final int border;
    private final IconAnchor anchor;
    private final int insetX;
    private final int insetY;
    private Icon overlay;

    public BorderedIcon(ImageIcon image, int width, int height, int border, IconAnchor anchor, int insetX, int insetY) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.border = border;
        this.anchor = anchor;
        this.insetX = insetX;
        this.insetY = insetY;
    }

    public void setOverlay(Icon overlay) {
        this.overlay = overlay;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (this.border > 0) {
            g.setColor(Color.gray);
            for (int i = 0; i < this.border; i++) {
                g.drawRect(x + i, y + i, getIconWidth() - 1 - 2 * i, getIconHeight() - 1 - 2 * i);
            }
        }
        g.drawImage(this.image.getImage(), x + this.border, y + this.border, this.width, this.height, c);
        if (this.overlay != null && this.anchor == IconAnchor.CORNER) {
            int ox = x + getIconWidth() - this.overlay.getIconWidth() - this.insetX;
            int oy = y + getIconHeight() - this.overlay.getIconHeight() - this.insetY;
            this.overlay.paintIcon(c, g, ox, oy);
        }
    }

    @Override
    public int getIconWidth() {
        return this.width + 2 * this.border;
    }

    @Override
    public int getIconHeight() {
        return this.height + 2 * this.border;
    }
}
