// A list of cells (ListItem rows: icon and text). singleSelection false lets the user pick several rows.
package com.uvc.ui.controls;

import com.uvc.gui.model.ListItem;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class CellList extends JList {

    public CellList(boolean singleSelection) {
        super(new DefaultListModel());
        setSelectionMode(singleSelection ? ListSelectionModel.SINGLE_SELECTION
                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
                    boolean focused) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
                label.setIcon(value instanceof ListItem ? ((ListItem) value).getIcon() : null);
                return label;
            }
        });
    }

    /** Shows the items (ListItem rows or any objects, by their text) in place of the current ones. */
    public void setItems(List items) {
        DefaultListModel model = new DefaultListModel();
        for (Object item : items) {
            model.addElement(item);
        }
        setModel(model);
    }
}
