// A table model over a list of row objects, with one column spec per column, that sorts its rows by
// a column (a click on the column header sorts by it, a second click turns the order round).
// Subclasses give the cell values of a row (cellValueFor) and may give other sort keys (sortKeyFor).
package com.uvc.gui.table;

import com.uvc.ui.table.TextCell;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public abstract class SortableTableModel extends AbstractTableModel {

    protected final JTable table;
    private final List rows = new ArrayList();
    private ColumnSpec[] columnSpecs = new ColumnSpec[0];
    private int groupColumn = -1;

    /** The column the rows are sorted by (-1: none) and its order. */
    protected int sortColumn = -1;
    protected boolean sortAscending = true;
    /** A sort asked for while the rows were still loading, to be done once they are there (-1: none). */
    protected int pendingSortColumn = -1;

    public SortableTableModel(JTable table) {
        this.table = table;
        if (table != null && table.getTableHeader() != null) {
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int view = SortableTableModel.this.table.columnAtPoint(e.getPoint());
                    if (view >= 0 && SortableTableModel.this.table.getModel() == SortableTableModel.this) {
                        int column = SortableTableModel.this.table.convertColumnIndexToModel(view);
                        sortByColumn(column, column == sortColumn ? !sortAscending : true);
                    }
                }
            });
        }
    }

    /** The value shown in the column for the row object. */
    public abstract Object cellValueFor(Object row, int column);

    /** The key the rows are sorted by in the column: the cell value. */
    public Object sortKeyFor(Object row, int column, boolean useSortColumn) {
        return cellValueFor(row, column);
    }

    public void setColumns(ColumnSpec[] specs) {
        this.columnSpecs = specs;
        fireTableStructureChanged();
    }

    public int getColumnCount() {
        return columnSpecs.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnSpecs[column].title;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The row objects, in the order shown. */
    public List getRowList() {
        return rows;
    }

    public List getRows() {
        return rows;
    }

    /** Replaces the rows, sorted by the current sort column (if any); the caller tells the table. */
    public void setRows(List newRows) {
        rows.clear();
        rows.addAll(newRows);
        if (sortColumn >= 0 && sortColumn < columnSpecs.length) {
            sortRows(sortColumn, sortAscending);
        }
    }

    public Object getValueAt(int row, int column) {
        return cellValueFor(rows.get(row), column);
    }

    public boolean isGrouped() {
        return groupColumn >= 0;
    }

    /** The column the rows are grouped by, -1 when they are not grouped. */
    public int getGroupColumn() {
        return groupColumn;
    }

    /** The column to sort by until one is chosen. */
    public void setDefaultSortColumn(int column) {
        if (sortColumn < 0) {
            sortColumn = column;
        }
    }

    public void setSortColumn(int column) {
        sortByColumn(column, sortAscending);
    }

    /** Sorts the rows by the column and shows them again. */
    public void sortByColumn(int column, boolean ascending) {
        sortColumn = column;
        sortAscending = ascending;
        sortRows(column, ascending);
        fireTableDataChanged();
    }

    /** Sorts the rows by their sort keys in the column; rows without a key come first. */
    protected void sortRows(final int column, final boolean ascending) {
        Collections.sort(rows, (first, second) -> {
            int result = compareKeys(sortKeyFor(first, column, false), sortKeyFor(second, column, false));
            return ascending ? result : -result;
        });
    }

    /** Compares two sort keys: a text cell by its value (or else its text), comparable keys by themselves, others by their text. */
    static int compareKeys(Object first, Object second) {
        first = keyOf(first);
        second = keyOf(second);
        if (first == null || second == null) {
            return first == second ? 0 : (first == null ? -1 : 1);
        }
        if (first instanceof String && second instanceof String) {
            return ((String) first).compareToIgnoreCase((String) second);
        }
        if (first instanceof Comparable && first.getClass().isInstance(second)) {
            return ((Comparable) first).compareTo(second);
        }
        return first.toString().compareToIgnoreCase(second.toString());
    }

    private static Object keyOf(Object key) {
        if (key instanceof TextCell) {
            TextCell cell = (TextCell) key;
            if (cell.sortParam1 != null) {
                return cell.sortParam1;
            }
            if (cell.sortKey != null) {
                return cell.sortKey;
            }
            return cell.value instanceof Comparable ? cell.value : cell.text;
        }
        return key;
    }
}
