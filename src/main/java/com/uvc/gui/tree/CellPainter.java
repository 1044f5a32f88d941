// Paints the selection and rollover marks of a tree cell over the cell renderer.
package com.uvc.gui.tree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;

public final class CellPainter {

    private CellPainter() {
    }

    /**
     * Marks the cell: a focused selection gets a border around the label's text, the row under the
     * mouse (handle) a light frame around the whole cell; drawLines draws that frame as a line at the
     * bottom instead. inset is kept free at the left of the cell.
     */
    public static void paintSelection(Graphics g, JComponent cell, JLabel label, JTree tree, int inset,
                                      boolean selected, boolean focused, boolean handle, boolean drawLines) {
        if (selected && focused) {
            Color border = UIManager.getColor("Tree.selectionBorderColor");
            g.setColor(border != null ? border : cell.getForeground());
            Rectangle text = label.getBounds();
            g.drawRect(text.x + inset, text.y, text.width - inset - 1, text.height - 1);
        }
        if (handle && !selected) {
            Color line = UIManager.getColor("Tree.hash");
            g.setColor(line != null ? line : Color.lightGray);
            if (drawLines) {
                g.drawLine(inset, cell.getHeight() - 1, cell.getWidth() - 1, cell.getHeight() - 1);
            } else {
                g.drawRect(inset, 0, cell.getWidth() - inset - 1, cell.getHeight() - 1);
            }
        }
    }
}
