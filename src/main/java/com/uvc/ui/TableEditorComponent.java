// The text field a table uses to edit a cell's text: Enter or leaving the field ends the edit and
// keeps the text, Escape ends it and drops the text.
package com.uvc.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class TableEditorComponent extends JTextField {

    private final JTable table;

    public TableEditorComponent(JTable table) {
        this.table = table;
        setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (TableEditorComponent.this.table.isEditing() && !e.isTemporary()) {
                    TableEditorComponent.this.table.getCellEditor().stopCellEditing();
                }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelTableEdit");
        getActionMap().put("cancelTableEdit", new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (TableEditorComponent.this.table.isEditing()) {
                    TableEditorComponent.this.table.getCellEditor().cancelCellEditing();
                }
            }
        });
    }

    public JTable getTable() {
        return table;
    }
}
