// The in-place editor of a contact tree row (rename a contact, name a group): a text field over the
// row. Editing starts only when the program asks (startEditingAtPath), never on a click. The value
// is the edited item (a ListNode), which takes the new text once the listeners have seen the edit
// end; getText gives the typed text meanwhile.
package com.uvc.ui;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;

public class ContactTreeCellEditor extends AbstractCellEditor implements TreeCellEditor {

    private final JTree tree;
    private final JTextField field = new JTextField();
    private Object item;
    private Object node;

    public ContactTreeCellEditor(JTree tree) {
        this.tree = tree;
        field.setBorder(BorderFactory.createLineBorder(java.awt.Color.gray));
        field.addActionListener(event -> stopCellEditing());
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
        node = value;
        item = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
        Object key = item instanceof ListNode ? ((ListNode) item).getSortKey() : item;
        field.setText(key == null ? "" : key.toString());
        field.setFont(tree.getFont());
        return field;
    }

    /** Editing starts only from code (no event), not from a click or a key. */
    @Override
    public boolean isCellEditable(EventObject event) {
        return event == null;
    }

    @Override
    public Object getCellEditorValue() {
        return item;
    }

    /** The text typed so far. */
    public String getText() {
        return field.getText();
    }

    public void selectAll() {
        field.requestFocusInWindow();
        field.selectAll();
    }

    @Override
    public boolean stopCellEditing() {
        Object edited = item;
        String text = field.getText();
        fireEditingStopped();
        if (edited instanceof ListNode) {
            ((ListNode) edited).setDisplayValue(text);
            // the row takes the width of its new text
            ((javax.swing.tree.DefaultTreeModel) tree.getModel()).nodeChanged((javax.swing.tree.TreeNode) node);
            tree.repaint();
        }
        return true;
    }

    /** Follows a change of the look and feel. */
    public void refreshUI() {
        SwingUtilities.updateComponentTreeUI(field);
    }

    public void applyOrientation(ComponentOrientation orientation) {
        field.applyComponentOrientation(orientation);
    }
}
