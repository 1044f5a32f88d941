// Draws an IconListItem as its icon followed by its value's text.
package com.uvc.ui.list;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class IconListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
            boolean focused) {
        super.getListCellRendererComponent(list, value, index, selected, focused);
        if (value instanceof IconListItem) {
            setIcon(((IconListItem) value).getIcon());
        }
        return this;
    }
}
