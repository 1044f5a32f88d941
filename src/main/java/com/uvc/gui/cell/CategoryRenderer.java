// Draws a category pick-list entry (CategoryItem, or a plain CategoryData): a check box when the list
// toggles categories, the category's colour square and, unless only colours are wanted, its name.
package com.uvc.gui.cell;

import com.uvc.data.CategoryData;

import common.ColorIcon;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class CategoryRenderer extends JPanel implements ListCellRenderer {

    private final boolean showCheck;
    private final boolean colorOnly;
    private final JCheckBox check = new JCheckBox();
    private final JLabel label = new JLabel();

    /** showCheck: a check box shows whether the item has the category; colorOnly: no name is drawn. */
    public CategoryRenderer(boolean showCheck, boolean colorOnly) {
        super(new BorderLayout(2, 0));
        this.showCheck = showCheck;
        this.colorOnly = colorOnly;
        check.setOpaque(false);
        label.setOpaque(false);
        label.setIconTextGap(4);
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        if (showCheck) {
            add(check, BorderLayout.WEST);
        }
        add(label, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
            boolean focused) {
        CategoryData category = null;
        boolean checked = false;
        if (value instanceof CategoryItem) {
            category = ((CategoryItem) value).getCategory();
            checked = ((CategoryItem) value).isChecked();
        } else if (value instanceof CategoryData) {
            category = (CategoryData) value;
        }
        check.setSelected(checked);
        check.setVisible(showCheck && category != null);
        if (category != null) {
            label.setIcon(category.color != null ? new ColorIcon(category.color, CategoryData.SmallIconHeight) : null);
            label.setText(colorOnly ? null : category.name);
        } else {
            label.setIcon(null);
            label.setText(value == null ? " " : value.toString());
        }
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        label.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        setOpaque(true);
        setToolTipText(category != null ? category.name : null);
        return this;
    }
}
