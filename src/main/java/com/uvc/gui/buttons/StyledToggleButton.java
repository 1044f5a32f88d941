// A toggle button with the looks of the toolbar: flat (a border only under the mouse or when on),
// a highlighted background while selected, and the switch look (ButtonStyle.SWITCH: "on"/"off"
// drawn as a small switch before the text).
package com.uvc.gui.buttons;

import com.uvc.widgets.controls.ButtonStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;

public class StyledToggleButton extends JToggleButton {

    private boolean flatStyle;
    private boolean highlightSelected;
    private ButtonStyle iconStyle = ButtonStyle.STANDARD;

    public StyledToggleButton() {
        addItemListener(e -> updateLook());
    }

    public void setFlatStyle(boolean flat) {
        this.flatStyle = flat;
        setContentAreaFilled(!flat);
        setBorderPainted(!flat);
        setFocusPainted(!flat);
        setBorder(flat ? BorderFactory.createEmptyBorder(3, 6, 3, 6) : BorderFactory.createEtchedBorder());
        updateLook();
    }

    public void setHighlightSelected(boolean highlight) {
        this.highlightSelected = highlight;
        updateLook();
    }

    /** With SWITCH a small switch before the text shows whether the button is on. */
    public void setIconStyle(ButtonStyle style) {
        this.iconStyle = style;
        setIcon(style == ButtonStyle.SWITCH ? new SwitchIcon() : null);
        repaint();
    }

    private void updateLook() {
        if (highlightSelected && isSelected()) {
            setOpaque(true);
            setBackground(new Color(210, 230, 250));
        } else {
            setOpaque(!flatStyle);
            setBackground(null);
        }
        repaint();
    }

    /** The switch drawn for SWITCH: a rounded track, green with the knob right when on. */
    private final class SwitchIcon implements Icon {
        public int getIconWidth() {
            return 26;
        }

        public int getIconHeight() {
            return 14;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean on = isSelected();
            g2.setColor(!isEnabled() ? Color.lightGray : on ? new Color(60, 170, 80) : new Color(170, 170, 170));
            g2.fillRoundRect(x, y, 26, 14, 14, 14);
            g2.setColor(Color.white);
            g2.fillOval(on ? x + 13 : x + 1, y + 1, 12, 12);
            g2.dispose();
        }
    }
}
