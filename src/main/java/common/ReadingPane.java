// The message list side of the mail view: its top strip (the search header) can be collapsed
// while the reading pane takes the room, and shown again.
package common;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class ReadingPane extends JPanel {

    private boolean collapsed;

    public ReadingPane() {
        super(new BorderLayout());
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Hides (collapsed) or shows the component at the top of this pane; relayout lays the pane out
     * again at once.
     */
    public void setCollapsed(boolean collapsed, boolean relayout) {
        this.collapsed = collapsed;
        if (getLayout() instanceof BorderLayout) {
            Component top = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.NORTH);
            if (top != null) {
                top.setVisible(!collapsed);
            }
        }
        if (relayout) {
            revalidate();
            repaint();
        }
    }
}
