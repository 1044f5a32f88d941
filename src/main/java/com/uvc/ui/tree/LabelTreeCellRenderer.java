package com.uvc.ui.tree;

import com.uvc.gui.tree.TreeCellData;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree cell renderer that paints each node with one JLabel: text, icon, font and color come
 * from the node (TreeCellData or IconTreeNode), the selection colors from the look and feel.
 */
public class LabelTreeCellRenderer implements TreeCellRenderer {
    private final JLabel label = new JLabel();

    public LabelTreeCellRenderer() {
        this.label.setOpaque(true);
    }

    public JLabel getLabel() {
        return this.label;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        String text;
        javax.swing.Icon icon = null;
        java.awt.Font font = null;
        Color color = null;
        if (value instanceof TreeCellData) {
            TreeCellData data = (TreeCellData) value;
            text = data.getTreeCellText(tree, expanded);
            icon = data.getIcon();
            font = data.getFont();
            color = data.getColor();
        } else {
            text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof IconTreeNode) {
                IconTreeNode node = (IconTreeNode) value;
                icon = node.getNodeIcon();
                font = node.getFont();
                color = node.getColor();
            }
        }
        this.label.setText(text);
        this.label.setIcon(icon);
        this.label.setFont(font != null ? font : tree.getFont());
        if (selected) {
            this.label.setBackground(UIManager.getColor("Tree.selectionBackground"));
            this.label.setForeground(UIManager.getColor("Tree.selectionForeground"));
        } else {
            this.label.setBackground(tree.getBackground());
            this.label.setForeground(color != null ? color : tree.getForeground());
        }
        this.label.setEnabled(tree.isEnabled());
        return this.label;
    }
}
