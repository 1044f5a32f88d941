// The scrolling of a text pane shown in a scroll pane: whether the reader has moved the view away from
// the top, and moving the view to a given height (e.g. back to the top after text was added).
package com.uvc.gui;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ScrollControl {

    private final JComponent view;

    public ScrollControl(JComponent view) {
        this.view = view;
    }

    private JViewport viewport() {
        return (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, view);
    }

    /** Whether the view is scrolled away from the top (by the reader: the program only scrolls it to the top). */
    public boolean hasUserScrolled() {
        JViewport viewport = viewport();
        return viewport != null && viewport.getViewPosition().y > 0;
    }

    /** Scrolls the view so that its height y is at the top of the visible part. */
    public void scrollTo(int y) {
        JViewport viewport = viewport();
        if (viewport == null) {
            view.scrollRectToVisible(new Rectangle(0, y, 1, 1));
            return;
        }
        int max = Math.max(0, view.getHeight() - viewport.getExtentSize().height);
        viewport.setViewPosition(new Point(viewport.getViewPosition().x, Math.max(0, Math.min(y, max))));
    }
}
