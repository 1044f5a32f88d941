// A panel that lays out a set of panels: an optional header on top, the panels of the set one
// under another, then the content panel filling the rest, and an optional footer at the bottom.
package shared;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PanelSetLayout extends JPanel {

    public PanelSetLayout() {
        super(new BorderLayout());
        setOpaque(false);
    }

    /** Replaces what this panel shows; any argument may be null (sets: none). */
    public void arrange(JPanel content, JPanel[] sets, JPanel header, JPanel footer) {
        removeAll();
        if (header != null) {
            add(header, BorderLayout.NORTH);
        }
        JPanel middle = new JPanel(new BorderLayout());
        middle.setOpaque(false);
        if (sets != null && sets.length > 0) {
            JPanel stack = new JPanel();
            stack.setOpaque(false);
            stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
            for (JPanel set : sets) {
                if (set != null) {
                    set.setAlignmentX(LEFT_ALIGNMENT);
                    stack.add(set);
                }
            }
            middle.add(stack, BorderLayout.NORTH);
        }
        if (content != null) {
            middle.add(content, BorderLayout.CENTER);
        }
        add(middle, BorderLayout.CENTER);
        if (footer != null) {
            add(footer, BorderLayout.SOUTH);
        }
        revalidate();
        repaint();
    }
}
