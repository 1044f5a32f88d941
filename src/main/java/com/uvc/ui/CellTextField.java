// The text field a table edits its cells with: the table's font and a small inner margin, so the
// text stays where the cell showed it.
package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;

public class CellTextField extends JTextField {

    public CellTextField(JTable table) {
        setFont(table.getFont());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(table.getGridColor()),
                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
    }
}
