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

    private int hoverRow = -1;

    public HistoryTable() {
        setFillsViewportHeight(true);
        java.awt.event.MouseAdapter hoverTracker = new java.awt.event.MouseAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent e) {
                setHoverRow(rowAtPoint(e.getPoint()));
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                setHoverRow(-1);
            }
        };
        addMouseListener(hoverTracker);
        addMouseMotionListener(hoverTracker);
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

    private void setHoverRow(int row) {
        if (row != hoverRow) {
            int old = hoverRow;
            hoverRow = row;
            if (old >= 0 && old < getRowCount()) {
                repaint(getCellRect(old, 0, true).union(getCellRect(old, getColumnCount() - 1, true)));
            }
            if (row >= 0) {
                repaint(getCellRect(row, 0, true).union(getCellRect(row, getColumnCount() - 1, true)));
            }
        }
    }

    /** Whether the mouse is over the row. */
    public boolean isHoverRow(int row) {
        return row >= 0 && row == hoverRow;
    }

    /** Rows under the mouse are highlighted while the table is enabled. */
    public boolean isHoverEnabled() {
        return isEnabled();
    }

    /** A disabled table shows its rows dimmed. */
    public boolean isDimmed() {
        return !isEnabled();
    }

    /** Whether the look gives a selection color of its own for rows ("Table.selectionBackground2"). */
    public boolean usesThemeSelection() {
        return javax.swing.UIManager.getColor("Table.selectionBackground2") != null;
    }

    /** The icon drawn faded, as a cell shows an action that a click would set. */
    public static javax.swing.Icon createHoverIcon(final javax.swing.Icon icon) {
        return new javax.swing.Icon() {
            public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.35f));
                icon.paintIcon(c, g2, x, y);
                g2.dispose();
            }

            public int getIconWidth() {
                return icon.getIconWidth();
            }

            public int getIconHeight() {
                return icon.getIconHeight();
            }
        };
    }
}
