// A flow layout whose preferred size counts the rows it wraps into at the container's width, so a
// panel of buttons or fields grows in height instead of being cut off when it gets narrow.
package com.uvc.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class WrapLayout extends FlowLayout {

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    /** Size of the rows the visible components wrap into at the width of the container (or its first sized ancestor). */
    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getSize().width;
            Container sized = target;
            while (targetWidth == 0 && sized.getParent() != null) {
                sized = sized.getParent();
                targetWidth = sized.getSize().width;
            }
            Insets insets = target.getInsets();
            int maxWidth = targetWidth == 0 ? Integer.MAX_VALUE
                    : targetWidth - insets.left - insets.right - 2 * getHgap();
            Dimension size = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component component : target.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    addRow(size, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            addRow(size, rowWidth, rowHeight);
            size.width += insets.left + insets.right + 2 * getHgap();
            size.height += insets.top + insets.bottom + 2 * getVgap();
            return size;
        }
    }

    private void addRow(Dimension size, int rowWidth, int rowHeight) {
        size.width = Math.max(size.width, rowWidth);
        if (size.height > 0 && rowHeight > 0) {
            size.height += getVgap();
        }
        size.height += rowHeight;
    }
}
