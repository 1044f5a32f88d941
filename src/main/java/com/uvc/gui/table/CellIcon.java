package com.uvc.gui.table;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The icon of a table cell, with an optional tooltip that names what it shows. */
public class CellIcon {

    private final String tooltip;
    private final ImageIcon icon;

    public CellIcon(String tooltip, ImageIcon icon) {
        this.tooltip = tooltip;
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTooltip() {
        return tooltip;
    }
}
