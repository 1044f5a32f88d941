// Tree base of the contact list: lead-path shortcuts, tool tips on demand, a drop-target
// highlight drawn around the row under a drag, and whether the enclosing scroll pane is scrolling.
package app.contacts;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

public class BaseTree extends JTree {

    private TreePath dropPath;

    public BaseTree() {
        super(new Object[0]);
    }

    public TreePath getLeadPath() {
        return getLeadSelectionPath();
    }

    public void setLeadPath(TreePath path) {
        setLeadSelectionPath(path);
    }

    /** Registers the tree with the tool tip manager, or removes it. */
    public void setTooltipsEnabled(boolean enabled) {
        if (enabled) {
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    /** True while a scroll bar of the enclosing scroll pane is being dragged. */
    public boolean isScrolling() {
        JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        return pane != null && (pane.getVerticalScrollBar().getValueIsAdjusting() || pane.getHorizontalScrollBar().getValueIsAdjusting());
    }

    /** Sets the row drawn as drop target (null: none). */
    public void setDropPath(TreePath path) {
        if (path == null ? dropPath == null : path.equals(dropPath)) {
            return;
        }
        repaintPath(dropPath);
        dropPath = path;
        repaintPath(dropPath);
    }

    private void repaintPath(TreePath path) {
        Rectangle bounds = path == null ? null : getPathBounds(path);
        if (bounds != null) {
            repaint(0, bounds.y, getWidth(), bounds.height);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle bounds = dropPath == null ? null : getPathBounds(dropPath);
        if (bounds != null) {
            Color line = UIManager.getColor("Tree.dropLineColor");
            g.setColor(line != null ? line : getForeground());
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }
}
