// Line borders on chosen sides of a component.
package com.uvc.style;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;

public final class Borders {

    private Borders() {
    }

    /**
     * Gives c a one-pixel line on the chosen sides, in color (null: the look's shadow colour),
     * and caps its width at maxWidth pixels.
     */
    public static void applyTo(JComponent c, boolean top, boolean left, boolean bottom, boolean right, Color color,
            int maxWidth) {
        Color line = color != null ? color : UIManager.getColor("controlShadow");
        if (line == null) {
            line = Color.gray;
        }
        c.setBorder(BorderFactory.createMatteBorder(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0, line));
        c.setMaximumSize(new java.awt.Dimension(maxWidth, Integer.MAX_VALUE));
    }
}
