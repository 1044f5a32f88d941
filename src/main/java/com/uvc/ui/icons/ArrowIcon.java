// A small filled triangle arrow icon, as used on collapse and drop-down buttons.
package com.uvc.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public class ArrowIcon implements Icon {

    private final Color color;
    private final Color rolloverColor;
    private final Color pressedColor;
    private final int size;
    private final int direction;

    /**
     * An arrow size pixels across pointing in direction: 0 down, 1 up, 2 left, 3 right (a collapse
     * button points left, an expand button right). The colors are used normally, under the mouse and
     * while pressed.
     */
    public ArrowIcon(Color color, Color rolloverColor, Color pressedColor, int size, int direction) {
        this.color = color;
        this.rolloverColor = rolloverColor;
        this.pressedColor = pressedColor;
        this.size = size;
        this.direction = direction;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color fill = color;
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            if (b.getModel().isPressed()) {
                fill = pressedColor;
            } else if (b.getModel().isRollover()) {
                fill = rolloverColor;
            }
        }
        int s = size;
        int h = (s + 1) / 2;
        Polygon p = new Polygon();
        switch (direction) {
            case 1:
                p.addPoint(x, y + h + (s - h) / 2);
                p.addPoint(x + s, y + h + (s - h) / 2);
                p.addPoint(x + s / 2, y + (s - h) / 2);
                break;
            case 2:
                p.addPoint(x + h + (s - h) / 2, y);
                p.addPoint(x + h + (s - h) / 2, y + s);
                p.addPoint(x + (s - h) / 2, y + s / 2);
                break;
            case 3:
                p.addPoint(x + (s - h) / 2, y);
                p.addPoint(x + (s - h) / 2, y + s);
                p.addPoint(x + h + (s - h) / 2, y + s / 2);
                break;
            default:
                p.addPoint(x, y + (s - h) / 2);
                p.addPoint(x + s, y + (s - h) / 2);
                p.addPoint(x + s / 2, y + h + (s - h) / 2);
                break;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(fill == null ? Color.darkGray : fill);
        g2.fillPolygon(p);
        g2.dispose();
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
