package com.uvc.gui.table;

import com.uvc.utils.LocaleUtils;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;

/** How a table column shows: its command name, title, preferred and minimum width, whether it shows, its editor. */
public class ColumnSpec {

    public String command;
    public String title;
    public int width;
    public int minWidth;
    public boolean visible;
    public DefaultCellEditor cellEditor;
    public Icon icon;
    /** Set by the long constructor: whether the user may resize it, its name in the column chooser, its tooltip, its order value (-1: none). */
    public boolean resizable = true;
    public String name;
    public String tooltip;
    public int order = -1;
    /** Whether a click on the header sorts the rows by this column (all do unless a model says not). */
    public boolean sortable = true;
    public String sortCommand;

    /** With a bundle (a non-null command) the title is the text of that key in the bundle. */
    public ColumnSpec(String command, String title, int width, int minWidth, boolean visible) {
        this.command = command;
        this.title = command == null ? title : LocaleUtils.getString(command, title);
        this.width = width;
        this.minWidth = minWidth;
        this.visible = visible;
    }

    /** A column whose title, name and tooltip are keys of the bundle (an empty title: an icon column). */
    public ColumnSpec(String bundle, String titleKey, int width, boolean resizable, int minWidth, boolean visible,
            DefaultCellEditor cellEditor, String nameKey, String tooltipKey, String command, int order) {
        this(null, titleKey.isEmpty() ? "" : LocaleUtils.getString(bundle, titleKey), width, minWidth, visible);
        this.command = command;
        this.resizable = resizable;
        this.cellEditor = cellEditor;
        this.name = LocaleUtils.getString(bundle, nameKey);
        this.tooltip = LocaleUtils.getString(bundle, tooltipKey);
        this.order = order;
    }

    /** The command that sorting by this column runs. */
    public void setSortCommand(String command) {
        this.sortCommand = command;
    }

    /** Sets the title to the text of key in bundle. */
    public void setTitle(String bundle, String key) {
        this.title = LocaleUtils.getString(bundle, key);
    }

    @Override
    public String toString() {
        return title;
    }
}
