package com.uvc.gui.table;

import javax.swing.DefaultCellEditor;

/** How a table column shows: its command name, title, preferred and minimum width, whether it shows, its editor. */
public class ColumnSpec {

    public String command;
    public String title;
    public int width;
    public int minWidth;
    public boolean visible;
    public DefaultCellEditor cellEditor;

    public ColumnSpec(String command, String title, int width, int minWidth, boolean visible) {
        this.command = command;
        this.title = title;
        this.width = width;
        this.minWidth = minWidth;
        this.visible = visible;
    }

    @Override
    public String toString() {
        return title;
    }
}
