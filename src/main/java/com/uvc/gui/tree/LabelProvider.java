// A tree node that gives its own text for the cell renderer.
package com.uvc.gui.tree;

import javax.swing.JTree;

public interface LabelProvider {

    /** The text shown for the node in the tree, selected or not. */
    String getLabel(JTree tree, boolean selected);
}
