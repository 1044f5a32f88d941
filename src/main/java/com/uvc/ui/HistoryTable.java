package com.uvc.ui;

import com.uvc.gui.table.ColumnSpec;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** The application's list table: rows fill the height, columns follow the ColumnSpecs set on it. */
public class HistoryTable extends JTable {

    public HistoryTable() {
        setFillsViewportHeight(true);
        setShowGrid(false);
        setAutoCreateRowSorter(false);
    }

    /** Applies titles, widths and editors to the columns and takes out those that are not visible. */
    public void setColumnInfo(ColumnSpec[] specs) {
        TableColumnModel columns = getColumnModel();
        List<TableColumn> hidden = new ArrayList<>();
        for (int i = 0; i < specs.length && i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            ColumnSpec spec = specs[i];
            column.setHeaderValue(spec.title);
            column.setMinWidth(spec.minWidth);
            column.setPreferredWidth(spec.width);
            if (spec.cellEditor != null) {
                column.setCellEditor(spec.cellEditor);
            }
            if (!spec.visible) {
                hidden.add(column);
            }
        }
        for (TableColumn column : hidden) {
            columns.removeColumn(column);
        }
    }
}
