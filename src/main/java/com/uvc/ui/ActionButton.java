// A button made for an action, in one of the button styles (flat and link buttons paint no border
// or background); its icon is named by a key of the icon set and scaled to the button's icon size.
package com.uvc.ui;

import com.uvc.ui.icons.IconLoader;
import com.uvc.widgets.controls.ButtonStyle;

import java.awt.Cursor;
import java.awt.Image;

import javax.swing.ImageIcon;

public class ActionButton extends ToolbarAction {

    private final int iconSize;

    public ActionButton() {
        this(ButtonStyle.STANDARD, 0);
    }

    public ActionButton(ButtonStyle style, int iconSize) {
        this.iconSize = iconSize;
        if (style == ButtonStyle.FLAT || style == ButtonStyle.LINK || style == ButtonStyle.PLAIN) {
            setBorderPainted(false);
            setContentAreaFilled(false);
        }
        if (style == ButtonStyle.LINK) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /** Shows the icon of that key of the icon set, at the button's icon size (when it has one). */
    public void setIconName(String name) {
        ImageIcon icon = IconLoader.getIcon(name);
        if (icon != null && iconSize > 0 && icon.getIconHeight() != iconSize) {
            icon = new ImageIcon(icon.getImage().getScaledInstance(-1, iconSize, Image.SCALE_SMOOTH));
        }
        setIcon(icon);
    }
}
