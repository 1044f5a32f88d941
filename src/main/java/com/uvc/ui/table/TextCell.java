// The content of a table cell: its text, its style (colors, icon) and a value behind it
// (a number, a date...), plus the keys the table sorts the rows by.
package com.uvc.ui.table;

import com.uvc.gui.table.CellStyle;

import java.util.Date;

import javax.swing.Icon;

public class TextCell {

    public String text;
    public CellStyle style;
    public Object value;
    public Object sortKey;
    public Date sortParam1;

    public TextCell(String text, CellStyle style, Object value) {
        this.text = text;
        this.style = style;
        this.value = value;
    }

    /** The icon of the cell's style, or null. */
    public Icon getIcon() {
        return style == null ? null : style.icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
