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

    private boolean striped;

    /** Striped: every other row that is not selected has a slightly darker background. */
    public void setStriped(boolean striped) {
        this.striped = striped;
        repaint();
    }

    @Override
    public Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (striped && !isRowSelected(row)) {
            java.awt.Color base = getBackground();
            c.setBackground(row % 2 == 1 ? new java.awt.Color(Math.max(0, base.getRed() - 12), Math.max(0, base.getGreen() - 12),
                    Math.max(0, base.getBlue() - 6)) : base);
        }
        return c;
    }

    /** Row spacing: 0 compact, 1 normal, 2 roomy (rows get 4 pixels more per step). */
    protected int rowDensity = 1;
    /** Row lines: 0 none, 1 horizontal lines between rows. */
    protected int rowStyle = 0;
    /** Passes the table's own mouse events to the overridable handlers below. */
    private final java.awt.event.MouseAdapter mouseRelay = installMouseRelay();

    private java.awt.event.MouseAdapter installMouseRelay() {
        java.awt.event.MouseAdapter relay = new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                HistoryTable.this.mouseEntered(e);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                HistoryTable.this.mouseExited(e);
            }

            @Override
            public void mouseMoved(java.awt.event.MouseEvent e) {
                HistoryTable.this.mouseMoved(e);
            }

            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                HistoryTable.this.mousePressed(e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                HistoryTable.this.mouseReleased(e);
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                HistoryTable.this.mouseClicked(e);
            }
        };
        addMouseListener(relay);
        addMouseMotionListener(relay);
        return relay;
    }

    public void mouseEntered(java.awt.event.MouseEvent e) {
    }

    /** The mouse left the table: no cell is under it any more. */
    public void mouseExited(java.awt.event.MouseEvent e) {
        updateHover(-1, -1, null);
    }

    /** Tells updateHover which cell is under the mouse. */
    public void mouseMoved(java.awt.event.MouseEvent e) {
        java.awt.Point point = e.getPoint();
        updateHover(rowAtPoint(point), columnAtPoint(point), point);
    }

    public void mousePressed(java.awt.event.MouseEvent e) {
    }

    public void mouseReleased(java.awt.event.MouseEvent e) {
    }

    public void mouseClicked(java.awt.event.MouseEvent e) {
    }

    /** The cell under the mouse changed (row and column -1: none); redraws the cell left. */
    protected void updateHover(int row, int column, java.awt.Point point) {
    }

    /** The tooltip a cell shows by itself: the one of the component that draws it. */
    protected String tooltipFor(int row, int column, Object value) {
        if (row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return null;
        }
        Component component = prepareRenderer(getCellRenderer(row, column), row, column);
        return component instanceof javax.swing.JComponent ? ((javax.swing.JComponent) component).getToolTipText() : null;
    }

    /** compact: rows at the least spacing, else at normal spacing; then lays the rows out. */
    protected void configureRows(boolean compact) {
        rowDensity = compact ? 0 : 1;
        applyRowLayout(rowDensity, rowStyle);
    }

    /** Row height from the font and the spacing (density), and lines between rows for style 1. */
    protected void applyRowLayout(int density, int style) {
        rowDensity = density;
        rowStyle = style;
        // The table's font is not set yet while JTable's constructor installs the first model.
        java.awt.Font font = getFont() != null ? getFont() : javax.swing.UIManager.getFont("Table.font");
        if (font != null) {
            setRowHeight(getFontMetrics(font).getHeight() + 4 + density * 4);
        }
        setShowHorizontalLines(style == 1);
    }

    /** Scrolls so that the cell's rectangle shows. */
    public void scrollToCell(java.awt.Rectangle rect) {
        if (rect != null) {
            scrollRectToVisible(rect);
        }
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
