// A panel that can fold away: collapsed it takes no height (its parent lays out as if it were not there).
package com.uvc.ui.controls;

import java.awt.Dimension;

import javax.swing.JPanel;

public class CollapsiblePanel extends JPanel {

    private boolean expanded;

    public CollapsiblePanel(boolean expanded, boolean opaque) {
        this.expanded = expanded;
        setOpaque(opaque);
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            revalidate();
            repaint();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return expanded ? size : new Dimension(size.width, 0);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        return expanded ? size : new Dimension(size.width, 0);
    }
}
