// The base panel of tree and list cell renderers: a flat panel to lay out a cell's labels.
package com.uvc.gui.tree;

import com.uvc.gui.FlatPanel;

public class CellPanel extends FlatPanel {

    public CellPanel(boolean opaque, boolean doubleBuffered) {
        super(opaque, doubleBuffered);
    }
}
