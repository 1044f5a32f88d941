package com.uvc.gui.table;

/** A table cell's content: text beside an icon, with a tooltip; it prints as its text. */
public class IconTextCell {

    private final String text;
    private final CellIcon icon;
    private final String tooltip;

    public IconTextCell(String text, CellIcon icon, String tooltip) {
        this.text = text;
        this.icon = icon;
        this.tooltip = tooltip;
    }

    public CellIcon getCellIcon() {
        return icon;
    }

    public String getTooltip() {
        return tooltip;
    }

    @Override
    public String toString() {
        return text;
    }
}
