// A horizontal separator line with gap pixels of space above and below it.
package com.uvc.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;
import javax.swing.UIManager;

public class SeparatorPanel extends JSeparator {

    private final int gap;

    public SeparatorPanel(int gap) {
        super(JSeparator.HORIZONTAL);
        this.gap = gap;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(size.width, size.height + 2 * gap);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(UIManager.getColor("Separator.foreground") != null ? UIManager.getColor("Separator.foreground") : getForeground());
        g.drawLine(0, gap, getWidth(), gap);
        g.setColor(UIManager.getColor("Separator.background") != null ? UIManager.getColor("Separator.background") : getBackground());
        g.drawLine(0, gap + 1, getWidth(), gap + 1);
    }
}
