// Shows the entries of a combo box or list that holds a tree as TreeListItems: each indented by its
// depth (in the open list; the chosen entry shows without indent), with its icon and tooltip, and
// entries that cannot be chosen (headings) greyed. Other values show as text.
package com.uvc.ui.tree;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

public class TreeListItemRenderer extends DefaultListCellRenderer {

    private static final int INDENT = 16;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
        super.getListCellRendererComponent(list, value, index, selected, focus);
        if (value instanceof TreeListItem) {
            TreeListItem item = (TreeListItem) value;
            setText(item.getLabel());
            setIcon(selected ? item.getSelectedIcon() : item.getIcon());
            setToolTipText(item.getToolTip());
            int indent = index < 0 ? 0 : item.getLevel() * INDENT;
            setBorder(BorderFactory.createEmptyBorder(1, 2 + indent, 1, 2));
            if (!item.isSelectable() && !selected) {
                setForeground(UIManager.getColor("Label.disabledForeground"));
            }
        }
        return this;
    }
}
