// A scroll pane that holds a styled tree or list and the colors its selection is painted with
// (one for the focused view, one for the view without focus).
package com.uvc.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class ScrollContainer extends JScrollPane {

    private Color focusedColor;
    private Color unfocusedColor;

    public ScrollContainer() {
    }

    public ScrollContainer(Component view) {
        super(view);
    }

    /** Sets the selection color for the focused (true) or the unfocused (false) view. */
    public void setColor(boolean focused, Color color) {
        if (focused) {
            focusedColor = color;
        } else {
            unfocusedColor = color;
        }
        repaint();
    }

    /** The selection color for the state; the look's selection background when none is set. */
    public Color getColor(boolean focused) {
        Color color = focused ? focusedColor : unfocusedColor;
        if (color == null && !focused) {
            color = focusedColor;
        }
        return color != null ? color : UIManager.getColor("Tree.selectionBackground");
    }
}
