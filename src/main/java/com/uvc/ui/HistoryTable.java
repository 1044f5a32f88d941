package com.uvc.ui;

import com.uvc.gui.table.CellIcon;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.gui.table.IconTextCell;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** The application's list table: rows fill the height, columns follow the ColumnSpecs set on it, icon cells show their icon. */
public class HistoryTable extends JTable {

    public HistoryTable() {
        setFillsViewportHeight(true);
        setShowGrid(false);
        setDefaultRenderer(IconTextCell.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                    int row, int column) {
                super.getTableCellRendererComponent(table, value, selected, focus, row, column);
                IconTextCell cell = (IconTextCell) value;
                CellIcon icon = cell.getCellIcon();
                setIcon(icon != null ? icon.getIcon() : null);
                setToolTipText(cell.getTooltip() != null || icon == null ? cell.getTooltip() : icon.getTooltip());
                return this;
            }
        });
    }

    /** Same as setColumnInfo. */
    public void setColumns(ColumnSpec[] specs) {
        setColumnInfo(specs);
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
