// A table model over a list of row objects: a subclass gives each cell's value from its row object
// (getColumnValue); the columns' titles and widths come from ColumnSpecs, which the table applies.
package com.uvc.ui.table;

import com.uvc.gui.table.ColumnSpec;
import com.uvc.ui.HistoryTable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public abstract class ListTableModel extends AbstractTableModel {

    private final JTable table;
    private List rows = new ArrayList();
    private ColumnSpec[] columns = new ColumnSpec[0];
    private int ownRowHeight = -1;

    /** table is the table that shows this model (the owner sets the model on it). */
    public ListTableModel(JTable table) {
        this.table = table;
    }

    /** The value of the column for the row object. */
    public abstract Object getColumnValue(Object row, int column);

    public List getRows() {
        return rows;
    }

    public void setRows(List rows) {
        this.rows = rows == null ? new ArrayList() : rows;
        fireTableDataChanged();
    }

    /** Sets the columns; the table takes their titles and widths once it shows this model. */
    public void setColumns(ColumnSpec[] columns) {
        this.columns = columns;
        fireTableStructureChanged();
        if (table instanceof HistoryTable && table.getModel() == this) {
            ((HistoryTable) table).setColumns(columns);
        }
    }

    /**
     * How tall the table's rows are: 0 the table's own height, 1 room for a check box or small icon
     * beside the text, 2 room for two lines of text.
     */
    public void setRowHeightMode(int mode) {
        if (table == null) {
            return;
        }
        if (mode <= 0) {
            if (ownRowHeight > 0) {
                table.setRowHeight(ownRowHeight);
            }
            return;
        }
        if (ownRowHeight < 0) {
            ownRowHeight = table.getRowHeight();
        }
        int line = table.getFontMetrics(table.getFont()).getHeight();
        table.setRowHeight(mode == 1 ? Math.max(22, line + 6) : 2 * line + 6);
    }

    public void notifyRowsInserted(int firstRow, int lastRow) {
        fireTableRowsInserted(firstRow, lastRow);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].title;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getColumnValue(rows.get(row), column);
    }
}
