// A branch of the mail folder tree (the users root, an account, the search folders) with its icon;
// its children are folder nodes.
package com.uvc.gui.tree;

import com.uvc.ui.tree.IconTreeNode;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;

public class FolderTreeNode extends IconTreeNode {

    public FolderTreeNode() {
        super();
    }

    public FolderTreeNode(String name) {
        super(name, null, null, null);
    }

    /** The node of a name or a folder; color and font may be null: the renderer's own are used. */
    public FolderTreeNode(Object name, ImageIcon icon, Color color, Font font) {
        super(name, icon, color, font);
    }

    /** The child nodes, in order. */
    public Object[] getChildArray() {
        return children == null ? new Object[0] : children.toArray();
    }

    /** The text shown for the node: its name, or its folder's name. */
    public String getLabel() {
        return toString();
    }

    /** Sorts the children of the node and of every node below it: folders by their order, ahead of other nodes. */
    public static void sortChildren(FolderTreeNode node) {
        IconTreeNode.sortTree(node);
    }
}
