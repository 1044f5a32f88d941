// One button of a row of status toggles: when selected it fills with its own color; between two
// buttons it draws a divider line on its right edge unless it is joined to the next button.
package com.uvc.ui.widgets;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.UIManager;

import com.uvc.widgets.FilterCheckBox;

public class StatusToggleButton extends FilterCheckBox {

    private final boolean divider;
    private boolean joined;
    private Color selectedBackground;
    private Color selectedForeground;
    private Color dividerColor;

    /** divider: the button draws a line on its right edge (unless joined). */
    public StatusToggleButton(boolean divider) {
        this.divider = divider;
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
    }

    /** Joined: no divider between this button and the next one. */
    public void setJoined(boolean joined) {
        this.joined = joined;
        repaint();
    }

    /** Fill and text color while selected; the divider color (null: the look's separator color). */
    public void setColors(Color selectedBackground, Color selectedForeground, Color dividerColor) {
        this.selectedBackground = selectedBackground;
        this.selectedForeground = selectedForeground;
        this.dividerColor = dividerColor;
        repaint();
    }

    @Override
    public Color getForeground() {
        return selectedForeground != null && isSelected() ? selectedForeground : super.getForeground();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isSelected() && selectedBackground != null) {
            g.setColor(selectedBackground);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
        if (divider && !joined) {
            Color line = dividerColor != null ? dividerColor : UIManager.getColor("Separator.foreground");
            g.setColor(line != null ? line : Color.gray);
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
