// A styled tree for picking a folder: with expand-all on, every branch is opened whenever the tree
// is given a new model.
package com.uvc.gui;

import javax.swing.tree.TreeModel;

public class FolderTreeView extends StyledTree {

    private boolean expandAll;

    /** Opens every branch now and after each new model. */
    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
        if (expandAll) {
            expandAllRows();
        }
    }

    @Override
    public void setModel(TreeModel model) {
        super.setModel(model);
        if (expandAll) {
            expandAllRows();
        }
    }

    private void expandAllRows() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }
}
