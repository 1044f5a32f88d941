package com.uvc.gui.model;

import com.uvc.gui.table.SelectionItem;

import javax.swing.Icon;

/** A row of a list: the text shown, an optional icon, and the value it stands for. */
public class ListItem implements SelectionItem {

    private final String text;
    private final Object value;
    private Icon icon;

    public ListItem(String text, Object value) {
        this(text, value, null);
    }

    public ListItem(String text, Object value, Icon icon) {
        this.text = text;
        this.value = value;
        this.icon = icon;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
