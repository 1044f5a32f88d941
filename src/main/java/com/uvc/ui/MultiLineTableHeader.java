// The header of the message table in the multi-line list style: it shows only the columns of the
// short set (each row spans several text lines), while sorting and the stored widths refer to the
// full column set.
package com.uvc.ui;

import com.uvc.gui.table.ColumnSpec;

import java.awt.Dimension;

public class MultiLineTableHeader extends HistoryTableHeader {

    private final ColumnSpec[] shownColumns;
    private final int lines;

    /** shownColumns: the columns the header shows; allColumns: the model's full set; lines: text lines per row. */
    public MultiLineTableHeader(ColumnSpec[] shownColumns, ColumnSpec[] allColumns, int lines) {
        super(shownColumns);
        this.shownColumns = shownColumns;
        this.sortColumns = allColumns;
        this.lines = lines;
        setReorderingAllowed(false);
    }

    /** How many text lines each row of the table takes. */
    public int getLineCount() {
        return lines;
    }

    public ColumnSpec[] getShownColumns() {
        return shownColumns;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        int minimum = getFontMetrics(getFont()).getHeight() + 6;
        return new Dimension(size.width, Math.max(size.height, minimum));
    }
}
