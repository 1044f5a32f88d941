// How a table cell shows its text: font, colors, icon, bold, and whether a long text is cut with "...".
// A field left null keeps the table's own value.
package com.uvc.gui.table;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

public class CellStyle {

    public Font font;
    public Color foreground;
    public Color background;
    public Icon icon;
    public boolean bold;
    public boolean elide;

    public CellStyle(Font font, Icon icon) {
        this(font, null, null, icon, false, true);
    }

    public CellStyle(Font font, Color foreground, Color background, Icon icon, boolean bold, boolean elide) {
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        this.icon = icon;
        this.bold = bold;
        this.elide = elide;
    }

    /** A copy, to change without touching a shared style. */
    public CellStyle(CellStyle other) {
        this(other.font, other.foreground, other.background, other.icon, other.bold, other.elide);
    }
}
