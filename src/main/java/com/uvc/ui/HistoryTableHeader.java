// A table header over a list of column specs that remembers the sort column and direction and
// keeps the column widths and visibility in the user's preferences under a key.
package com.uvc.ui;

import com.uvc.gui.table.ColumnSpec;
import com.uvc.utils.PreferenceProperties;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class HistoryTableHeader extends JTableHeader {

    private final ColumnSpec[] columns;
    /** The columns View > Sort by offers: the shown ones unless a subclass sorts by a larger set. */
    protected ColumnSpec[] sortColumns;
    private int sortColumn = -1;
    private boolean ascending = true;
    private PreferenceProperties preferences;
    private String key;

    public HistoryTableHeader(ColumnSpec[] columns) {
        this.columns = columns;
        this.sortColumns = columns;
        // a click on a sortable shown column sorts by it, a second click turns the order round
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                int view = columnAtPoint(e.getPoint());
                int index = view < 0 || getTable() == null ? -1 : getTable().convertColumnIndexToModel(view);
                if (sortColumns == columns && index >= 0 && index < columns.length && columns[index].sortable) {
                    sortBy(index, index == sortColumn ? !ascending : true);
                }
            }
        });
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(int column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
        if (column >= 0 && getTable() != null && getTable().getModel() instanceof com.uvc.gui.table.SortableTableModel) {
            ((com.uvc.gui.table.SortableTableModel) getTable().getModel()).sortByColumn(column, ascending);
        }
        repaint();
    }

    /**
     * Reads the sort state and column widths stored under key, in the form
     * "sortColumn,ascending(1/0);width:visible(1/0),width:visible,...", and sorts the table by it.
     */
    public void loadSettings(PreferenceProperties preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        String value = preferences == null ? null : preferences.getProperty(null, key);
        if (value == null) {
            return;
        }
        String[] parts = value.split(";", -1);
        try {
            String[] sort = parts[0].split(",");
            sortColumn = Integer.parseInt(sort[0]);
            ascending = sort.length < 2 || !"0".equals(sort[1]);
            String[] widths = parts.length > 1 && !parts[1].isEmpty() ? parts[1].split(",") : new String[0];
            for (int i = 0; i < widths.length && i < columns.length; i++) {
                String[] wv = widths[i].split(":");
                columns[i].width = Math.max(columns[i].minWidth, Integer.parseInt(wv[0]));
                columns[i].visible = wv.length < 2 || !"0".equals(wv[1]);
            }
        } catch (NumberFormatException e) {
            sortColumn = -1;
            ascending = true;
        }
        applyWidths();
        setSortColumn(sortColumn, ascending);
    }

    /** Writes the sort state and the current column widths back under the key given to loadSettings. */
    public void saveSettings() {
        if (preferences == null || key == null) {
            return;
        }
        readWidths();
        StringBuilder value = new StringBuilder();
        value.append(sortColumn).append(',').append(ascending ? 1 : 0).append(';');
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                value.append(',');
            }
            value.append(columns[i].width).append(':').append(columns[i].visible ? 1 : 0);
        }
        preferences.setProperty(null, key, value.toString());
    }

    /**
     * Fills the menu (View > Headers) with one check item per titled column: ticked while the column
     * shows; choosing it shows or hides the column (the widths are stored first, see saveSettings).
     */
    public void updateHeadersMenu(javax.swing.JMenu menu) {
        menu.removeAll();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].title == null || columns[i].title.isEmpty()) {
                continue;
            }
            final int index = i;
            javax.swing.JCheckBoxMenuItem item = new javax.swing.JCheckBoxMenuItem(columns[i].title, columns[i].visible);
            item.addActionListener(e -> {
                saveSettings();
                columns[index].visible = item.isSelected();
                if (getColumnModel() != null && columnFor(index) != null) {
                    // a hidden column takes no room; its width stays in the spec
                    TableColumn column = columnFor(index);
                    column.setMinWidth(item.isSelected() ? Math.min(columns[index].minWidth, columns[index].width) : 0);
                    column.setMaxWidth(item.isSelected() ? Integer.MAX_VALUE : 0);
                    column.setPreferredWidth(item.isSelected() ? columns[index].width : 0);
                }
            });
            menu.add(item);
        }
    }

    /**
     * Fills the menu (View > Sort by) with one radio item per sortable titled column, the sort
     * column chosen; choosing one sorts the table's rows by it, ascending, and choosing the sort column
     * again turns the order round (as a click on the header).
     */
    public void updateSortMenu(javax.swing.JMenu menu) {
        menu.removeAll();
        javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
        for (int i = 0; i < sortColumns.length; i++) {
            if (!sortColumns[i].sortable || sortColumns[i].title == null || sortColumns[i].title.isEmpty()) {
                continue;
            }
            final int index = i;
            javax.swing.JRadioButtonMenuItem item = new javax.swing.JRadioButtonMenuItem(sortColumns[i].title, i == sortColumn);
            item.addActionListener(e -> sortBy(index, index == sortColumn ? !ascending : true));
            group.add(item);
            menu.add(item);
        }
    }

    /** Sorts the table's rows by the model column and stores the sort state. */
    private void sortBy(int index, boolean ascending) {
        setSortColumn(index, ascending);
        saveSettings();
    }

    /**
     * Becoming the header of a table that makes no columns of its own (auto-create off), the header
     * gives it one column per shown spec, in the model's column order, titled and sized by the spec.
     */
    @Override
    public void setTable(JTable table) {
        super.setTable(table);
        if (table == null || columns == null || table.getAutoCreateColumnsFromModel()) {
            return;
        }
        javax.swing.table.TableColumnModel model = new javax.swing.table.DefaultTableColumnModel();
        for (int i = 0; i < columns.length && i < table.getModel().getColumnCount(); i++) {
            // a hidden column is there with no room (see applyWidths), so View > Headers finds it by its index
            TableColumn column = new TableColumn(i, columns[i].width);
            column.setHeaderValue(columns[i].title);
            column.setResizable(columns[i].resizable);
            column.setCellEditor(columns[i].cellEditor);
            model.addColumn(column);
        }
        table.setColumnModel(model);
        applyWidths();
    }

    /** Makes this the header of the table shown in the scroll pane. */
    public void attachTo(JScrollPane scrollPane) {
        if (scrollPane.getViewport().getView() instanceof JTable) {
            JTable table = (JTable) scrollPane.getViewport().getView();
            setColumnModel(table.getColumnModel());
            table.setTableHeader(this);
            applyWidths();
        }
        scrollPane.setColumnHeaderView(this);
    }

    private void applyWidths() {
        if (getColumnModel() == null) {
            return;
        }
        for (int i = 0; i < getColumnModel().getColumnCount() && i < columns.length; i++) {
            TableColumn column = getColumnModel().getColumn(i);
            column.setMinWidth(columns[i].visible ? Math.min(columns[i].minWidth, columns[i].width) : 0);
            column.setMaxWidth(columns[i].visible ? Integer.MAX_VALUE : 0);
            column.setPreferredWidth(columns[i].visible ? columns[i].width : 0);
        }
    }

    private void readWidths() {
        if (getColumnModel() == null) {
            return;
        }
        for (int i = 0; i < getColumnModel().getColumnCount() && i < columns.length; i++) {
            TableColumn column = getColumnModel().getColumn(i);
            int m = column.getModelIndex();
            if (m >= 0 && m < columns.length && columns[m].visible) {
                columns[m].width = column.getWidth();
            }
        }
    }

    private TableColumn columnFor(int modelIndex) {
        for (int v = 0; v < getColumnModel().getColumnCount(); v++) {
            if (getColumnModel().getColumn(v).getModelIndex() == modelIndex) {
                return getColumnModel().getColumn(v);
            }
        }
        return null;
    }
}
