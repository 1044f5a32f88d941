// A tree node that gives the tree cell renderer the text of its cell.
package com.uvc.gui.tree;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public interface TreeCellData {

    /** The text shown for the node, expanded or not. */
    String getTreeCellText(JTree tree, boolean expanded);

    /** The node's own icon, font and text color; null keeps the renderer's default. */
    default Icon getIcon() {
        return null;
    }

    default Font getFont() {
        return null;
    }

    default Color getColor() {
        return null;
    }
}
