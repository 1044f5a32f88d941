// A button that shows a color in a small square and lets the user choose another with a color chooser.
package com.uvc.ui.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

public class ColorButton extends JButton {

    private Color color;
    private Color defaultColor;

    public ColorButton() {
        setIcon(new Swatch());
        addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, getText(), getColor(true));
            if (chosen != null) {
                setColor(chosen, defaultColor);
                if (changeListener != null)
                    changeListener.actionPerformed(new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, COLOR_CHANGED));
            }
        });
    }

    /** Command of the event the init listener gets once the user has picked a color. */
    public static final String COLOR_CHANGED = "BackgroundAction";

    private java.awt.event.ActionListener changeListener;

    /** Sets the default color and the listener that is told (COLOR_CHANGED) when the user picks a color. */
    public void init(Color defaultColor, java.awt.event.ActionListener listener) {
        this.defaultColor = defaultColor;
        this.changeListener = listener;
        repaint();
    }

    /** Shows color; defaultColor is the one getColor(true) gives while no color is set. */
    public void setColor(Color color, Color defaultColor) {
        this.color = color;
        this.defaultColor = defaultColor;
        repaint();
    }

    public void setColor(int rgb) {
        setColor(new Color(rgb), defaultColor);
    }

    /** The color shown; when none is set, the default color with orDefault (black without one), else null. */
    public Color getColor(boolean orDefault) {
        if (color != null || !orDefault)
            return color;
        return defaultColor != null ? defaultColor : Color.black;
    }

    private final class Swatch implements Icon {

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color shown = getColor(true);
            g.setColor(isEnabled() ? shown : shown.brighter());
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            g.setColor(Color.gray);
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
