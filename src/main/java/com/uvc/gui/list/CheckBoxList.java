package com.uvc.gui.list;

import com.uvc.gui.model.ListItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/** A list whose rows carry a check box: a click on a row (or the space bar) ticks or clears it. */
public class CheckBoxList extends JList {

    private final DefaultListModel model = new DefaultListModel();
    private final Set<Object> checked = new HashSet<>();
    private final boolean checkedByDefault;

    /** checkedByDefault: rows given to setItems start ticked. */
    public CheckBoxList(boolean checkedByDefault) {
        this.checkedByDefault = checkedByDefault;
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new CheckBoxRenderer());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = locationToIndex(e.getPoint());
                if (row >= 0 && getCellBounds(row, row).contains(e.getPoint())) {
                    toggle(row);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() >= 0) {
                    toggle(getSelectedIndex());
                }
            }
        });
    }

    /** Shows these items, replacing the rows there were. */
    public void setItems(List items) {
        model.clear();
        checked.clear();
        for (Object item : items) {
            model.addElement(item);
            if (checkedByDefault) {
                checked.add(item);
            }
        }
    }

    /** Shows these items (ListItem rows), replacing the rows there were. */
    @Override
    public void setListData(Object[] items) {
        setItems(java.util.Arrays.asList(items));
    }

    public ListItem[] getCheckedItems() {
        return getSelectedItems();
    }

    /** The chosen rows of a check-box list are the ticked ones: their indexes, in list order. */
    @Override
    public int[] getSelectedIndices() {
        int[] rows = new int[model.size()];
        int n = 0;
        for (int i = 0; i < model.size(); i++) {
            if (checked.contains(model.get(i))) {
                rows[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(rows, n);
    }

    /** The ticked rows, in list order. */
    public ListItem[] getSelectedItems() {
        List<ListItem> out = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            if (checked.contains(model.get(i))) {
                out.add((ListItem) model.get(i));
            }
        }
        return out.toArray(new ListItem[0]);
    }

    private void toggle(int row) {
        Object item = model.get(row);
        if (!checked.remove(item)) {
            checked.add(item);
        }
        repaint(getCellBounds(row, row));
    }

    /** A row: the check box, then the item's icon and text. */
    private final class CheckBoxRenderer extends JPanel implements ListCellRenderer {

        private final JCheckBox box = new JCheckBox();
        private final JLabel label = new JLabel();

        CheckBoxRenderer() {
            super(new BorderLayout(2, 0));
            box.setOpaque(false);
            add(box, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
            box.setSelected(checked.contains(value));
            box.setEnabled(list.isEnabled());
            label.setText(String.valueOf(value));
            label.setIcon(value instanceof ListItem ? ((ListItem) value).getIcon() : null);
            label.setFont(list.getFont());
            label.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            return this;
        }
    }
}
