// A panel that paints no background of its own, so that its parent shows through.
package com.uvc.ui;

import javax.swing.JPanel;

public class TransparentPanel extends JPanel {

    public TransparentPanel() {
        this(true);
    }

    public TransparentPanel(boolean doubleBuffered) {
        super(doubleBuffered);
        setOpaque(false);
    }
}
