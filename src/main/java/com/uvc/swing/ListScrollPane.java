// A scroll pane for a list whose empty area can be highlighted in one color (e.g. while the list
// is a drop target), like the list itself.
package com.uvc.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;

public class ListScrollPane extends JScrollPane {

    private Color normalBackground;

    public ListScrollPane() {
    }

    public ListScrollPane(Component view) {
        super(view);
    }

    /** Fills the viewport with the color while enabled; disabled gives back its own background. */
    public void setHighlight(boolean enabled, Color color) {
        if (normalBackground == null) {
            normalBackground = getViewport().getBackground();
        }
        getViewport().setBackground(enabled && color != null ? color : normalBackground);
        repaint();
    }
}
