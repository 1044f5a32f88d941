// The header strip of a side pane: the caption in the middle and, on the right, a button that
// closes (collapses) the pane it heads.
package com.uvc.ui;

import com.uvc.borders.SideBorder;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ColumnHeaderPanel extends JPanel {

    private JScrollPane pane;
    private JButton closeButton;

    /** opaque paints the header's background; otherwise the pane shows through. */
    public ColumnHeaderPanel(boolean opaque) {
        super(new BorderLayout());
        setOpaque(opaque);
        setBorder(new SideBorder(false, false, true, false, null));
    }

    /** Puts button at the right end of the header as the close control of pane. */
    public void addCloseButton(JScrollPane pane, JButton button) {
        if (closeButton != null) {
            remove(closeButton);
        }
        this.pane = pane;
        this.closeButton = button;
        button.setFocusable(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        add(button, BorderLayout.EAST);
        revalidate();
    }

    /** The pane whose close control this header carries, or null. */
    public JScrollPane getPane() {
        return pane;
    }
}
