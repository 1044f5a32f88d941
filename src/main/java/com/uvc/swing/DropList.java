// A list that items can be dropped on: it finds the cell under a drop point and marks the cell a
// drop would go to (outlined, or filled when highlighting is on).
package com.uvc.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.UIManager;

public class DropList extends JList {

    /** The cell a drop would go to, or -1. */
    protected int dropIndex = -1;
    private boolean highlightEnabled;

    /** The cell under the point, or -1 when the point is below or beside every cell. */
    public int getDropIndex(Point point) {
        int index = locationToIndex(point);
        if (index < 0) {
            return -1;
        }
        Rectangle cell = getCellBounds(index, index);
        return cell != null && cell.contains(point) ? index : -1;
    }

    public void setDropIndex(int index) {
        dropIndex = index;
        repaint();
    }

    /** With highlighting, the drop cell is filled with the selection color instead of outlined. */
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (dropIndex < 0 || dropIndex >= getModel().getSize()) {
            return;
        }
        Rectangle cell = getCellBounds(dropIndex, dropIndex);
        if (cell == null) {
            return;
        }
        Color color = UIManager.getColor("List.selectionBackground");
        g.setColor(color != null ? color : Color.gray);
        if (highlightEnabled) {
            Graphics copy = g.create();
            try {
                ((java.awt.Graphics2D) copy).setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.4f));
                copy.fillRect(cell.x, cell.y, cell.width, cell.height);
            } finally {
                copy.dispose();
            }
        } else {
            g.drawRect(cell.x, cell.y, cell.width - 1, cell.height - 1);
        }
    }
}
