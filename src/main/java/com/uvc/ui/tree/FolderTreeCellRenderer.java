// Shows the nodes of a folder tree: each node's own icon, colour and font where it has them (an
// IconTreeNode), its label, and nodes that stand for no folder (headings) in grey.
package com.uvc.ui.tree;

import com.uvc.data.GroupFolderData;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FolderTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean focus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
        if (value instanceof IconTreeNode) {
            IconTreeNode node = (IconTreeNode) value;
            if (node.getNodeIcon() != null) {
                setIcon(node.getNodeIcon());
            }
            if (node.getFont() != null) {
                setFont(node.getFont());
            } else {
                setFont(tree.getFont());
            }
            if (!selected) {
                if (node.getColor() != null) {
                    setForeground(node.getColor());
                } else if (!(node.getUserObject() instanceof GroupFolderData) && !node.isLeaf()) {
                    setForeground(UIManager.getColor("Label.disabledForeground"));
                }
            }
        }
        return this;
    }
}
