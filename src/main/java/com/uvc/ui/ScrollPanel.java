// The application's scroll pane: no border of its own (the panels draw theirs), faster wheel scrolling.
package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class ScrollPanel extends JScrollPane {

    public ScrollPanel() {
        setBorder(BorderFactory.createEmptyBorder());
        getVerticalScrollBar().setUnitIncrement(16);
    }
}
