// A see-through panel that stacks its components (callers give it a BoxLayout).
package com.uvc.ui;

import javax.swing.JPanel;

public class BoxPanel extends JPanel {

    public BoxPanel() {
        setOpaque(false);
    }
}
