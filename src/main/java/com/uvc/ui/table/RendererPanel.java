// A panel to stamp table cells with: like the table's own renderer it skips the revalidate and
// repaint requests that a stamp does not need (its owner lays it out itself).
package com.uvc.ui.table;

import javax.swing.JPanel;

public class RendererPanel extends JPanel {

    public RendererPanel(boolean opaque, boolean doubleBuffered) {
        super(doubleBuffered);
        setOpaque(opaque);
    }

    @Override
    public void revalidate() {
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
    }

    @Override
    public void repaint(java.awt.Rectangle r) {
    }

    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    }
}
