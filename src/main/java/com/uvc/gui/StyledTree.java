// A tree in the client's look: it marks the row under the mouse (rollover), can paint its selected
// rows across the full width in the colors of its ScrollContainer, and highlights a drop target row.
// Subclasses that listen to their own mouse events (addMouseListener(this)) extend the MouseListener methods.
package com.uvc.gui;

import com.uvc.ui.ScrollContainer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

public class StyledTree extends JTree implements MouseListener {

    private boolean rolloverEnabled;
    private int rolloverRow = -1;
    private boolean selectionStyled;
    private ScrollContainer treeStyle;
    private TreePath dropPath;

    public StyledTree() {
        MouseAdapter rollover = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setRolloverRow(rolloverEnabled ? getRowForLocation(e.getX(), e.getY()) : -1);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setRolloverRow(-1);
            }
        };
        addMouseListener(rollover);
        addMouseMotionListener(rollover);
    }

    private void setRolloverRow(int row) {
        if (row != rolloverRow) {
            rolloverRow = row;
            repaint();
        }
    }

    public void setRolloverEnabled(boolean enabled) {
        rolloverEnabled = enabled;
        if (!enabled) {
            setRolloverRow(-1);
        }
    }

    public boolean isRolloverEnabled() {
        return rolloverEnabled;
    }

    /** Whether the mouse is over the row (always false while rollover is off). */
    public boolean isRolloverRow(int row) {
        return rolloverEnabled && row >= 0 && row == rolloverRow;
    }

    /** With styled selection, selected rows are filled across the whole width of the tree. */
    public void setSelectionStyled(boolean styled) {
        selectionStyled = styled;
        repaint();
    }

    /** The container whose colors the styled selection uses. */
    public void setTreeStyle(ScrollContainer container) {
        treeStyle = container;
        repaint();
    }

    /** The row a drag would drop on, highlighted; null clears it. */
    public void setDropPath(TreePath path) {
        dropPath = path;
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /** Leaving the tree ends the rollover. */
    @Override
    public void mouseExited(MouseEvent e) {
        setRolloverRow(-1);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (selectionStyled) {
            Color color = treeStyle != null ? treeStyle.getColor(hasFocus())
                    : UIManager.getColor("Tree.selectionBackground");
            int[] rows = getSelectionRows();
            if (rows != null && color != null) {
                g.setColor(color);
                for (int row : rows) {
                    fillRow(g, getRowBounds(row));
                }
            }
        }
        if (dropPath != null) {
            Color color = UIManager.getColor("Tree.selectionBorderColor");
            g.setColor(color != null ? color : Color.gray);
            Rectangle bounds = getPathBounds(dropPath);
            if (bounds != null) {
                g.drawRect(0, bounds.y, getWidth() - 1, bounds.height - 1);
            }
        }
        boolean opaque = isOpaque();
        setOpaque(false);
        try {
            super.paintComponent(g);
        } finally {
            setOpaque(opaque);
        }
    }

    private void fillRow(Graphics g, Rectangle bounds) {
        if (bounds != null) {
            g.fillRect(0, bounds.y, getWidth(), bounds.height);
        }
    }
}
