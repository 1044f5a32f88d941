// A small down-pointing triangle: the drop-down marker of buttons that open a menu, and of blocks that fold.
package com.uvc.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class FilterIconProvider implements Icon {

    private static final int SIZE = 9;

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(c != null && !c.isEnabled() ? Color.GRAY : Color.DARK_GRAY);
        g.fillPolygon(new int[] {x, x + SIZE - 1, x + SIZE / 2}, new int[] {y + 2, y + 2, y + SIZE - 2}, 3);
    }

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }
}
