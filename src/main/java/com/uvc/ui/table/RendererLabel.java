// A label to stamp table cells with: it skips the revalidate and repaint requests that a stamp does
// not need, as the table's own renderer does.
package com.uvc.ui.table;

import javax.swing.JLabel;

public class RendererLabel extends JLabel {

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
        if ("text".equals(propertyName) || "font".equals(propertyName) || "icon".equals(propertyName)) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
}
