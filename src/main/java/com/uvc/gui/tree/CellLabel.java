// A label inside a cell renderer: see-through, so the cell's own background and selection show.
package com.uvc.gui.tree;

import javax.swing.JLabel;

public class CellLabel extends JLabel {

    public CellLabel() {
        setOpaque(false);
    }
}
