// A plain panel without border, opaque or see-through as asked.
package com.uvc.gui;

import javax.swing.JPanel;

public class FlatPanel extends JPanel {

    public FlatPanel(boolean opaque, boolean doubleBuffered) {
        super(doubleBuffered);
        setOpaque(opaque);
        setBorder(null);
    }
}
