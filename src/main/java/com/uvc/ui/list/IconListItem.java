// A list row: a value shown with an icon in front of its text.
package com.uvc.ui.list;

import javax.swing.Icon;

public class IconListItem {

    private Icon icon;
    private final Object value;

    public IconListItem(Icon icon, Object value) {
        this.icon = icon;
        this.value = value;
    }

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
        return String.valueOf(value);
    }
}
