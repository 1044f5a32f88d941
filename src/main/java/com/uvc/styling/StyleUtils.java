// Borders and colours the panels of the program share.
package com.uvc.styling;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class StyleUtils {

    private StyleUtils() {
    }

    /** The line colour between panels: the look's shadow colour, else a light grey. */
    public static Color getPanelLineColor() {
        Color color = UIManager.getColor("controlShadow");
        return color != null ? color : new Color(190, 190, 190);
    }

    /** The border of a notice panel: a one-pixel line in the panel line colour all round. */
    public static Border createPanelBorder() {
        return BorderFactory.createLineBorder(getPanelLineColor());
    }
}
