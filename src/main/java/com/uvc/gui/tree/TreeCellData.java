// A tree node that gives the tree cell renderer the text of its cell.
package com.uvc.gui.tree;

import javax.swing.JTree;

public interface TreeCellData {

    /** The text shown for the node, expanded or not. */
    String getTreeCellText(JTree tree, boolean expanded);
}
