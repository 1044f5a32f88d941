// An icon of a fixed size that shows another icon (or nothing) inside it, at a left padding and
// centred in height; so that labels with and without an icon line up.
package com.uvc.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class PaddedIcon implements Icon {

    private Icon icon;
    private int padding;
    private final int width;
    private final int height;

    public PaddedIcon(Icon icon, int width, int height) {
        this.icon = icon;
        this.width = width;
        this.height = height;
    }

    /** Shows icon, padding pixels from the left edge. */
    public void setIcon(Icon icon, int padding) {
        this.icon = icon;
        this.padding = padding;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
            icon.paintIcon(c, g, x + padding, y + (height - icon.getIconHeight()) / 2);
        }
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }
}
