// A tree of folders to choose from (the folders of a mail account in its settings): root handles,
// one click selects, and refreshTree() opens every branch after the model was replaced.
package com.uvc.ui;

import com.uvc.gui.StyledTree;

import javax.swing.tree.DefaultTreeModel;

public class FolderTree extends StyledTree {

    private boolean expandAll;

    public FolderTree() {
        setShowsRootHandles(true);
        setToggleClickCount(2);
    }

    /** expandAll: refreshTree opens every branch (else only the first level shows). */
    public void setTreeOptions(boolean expandAll) {
        this.expandAll = expandAll;
        setRolloverEnabled(true);
        setRowHeight(0);
    }

    /** Shows the model's current nodes: reloads them and opens the branches. */
    public void refreshTree() {
        if (getModel() instanceof DefaultTreeModel) {
            ((DefaultTreeModel) getModel()).reload();
        }
        if (expandAll) {
            for (int row = 0; row < getRowCount(); row++) {
                expandRow(row);
            }
        } else if (getRowCount() > 0) {
            expandRow(0);
        }
        repaint();
    }
}
