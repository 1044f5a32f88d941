// The view of an HTML block that folds to its first child (the header): folded, it takes only the
// header's height and paints only that; unfolded, it takes its full height or the height set with setDisplaySpan.
package com.uvc.ui.html;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;

public class CollapsibleBlockView extends BlockView {

    private final boolean collapsible;
    private boolean expanded;
    /** The height the block takes while unfolded; negative: its natural height. */
    private float displaySpan = -1;

    /** collapsible false: the block always shows all of it. */
    public CollapsibleBlockView(Element element, boolean collapsible, boolean expanded) {
        super(element, View.Y_AXIS);
        this.collapsible = collapsible;
        this.expanded = expanded || !collapsible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Folds or unfolds the block; unfolded, it takes its natural height until setDisplaySpan says otherwise. */
    public void setExpanded(boolean expanded) {
        expanded = expanded || !collapsible;
        if (expanded == this.expanded) {
            return;
        }
        this.expanded = expanded;
        displaySpan = -1;
        changed();
    }

    /** Sets the height the block takes. */
    public void setDisplaySpan(float span) {
        displaySpan = span;
        changed();
    }

    /** The height of the header (the first child view). */
    protected float getHeaderHeight() {
        return getViewCount() == 0 ? 0 : getView(0).getPreferredSpan(View.Y_AXIS);
    }

    /** The height of the folded block: the header and the insets. */
    protected float getCollapsedSpan() {
        return getHeaderHeight() + getTopInset() + getBottomInset();
    }

    private float shownSpan(float natural) {
        if (!expanded) {
            return getCollapsedSpan();
        }
        return displaySpan >= 0 ? displaySpan : natural;
    }

    @Override
    public float getPreferredSpan(int axis) {
        float span = super.getPreferredSpan(axis);
        return axis == View.Y_AXIS ? shownSpan(span) : span;
    }

    @Override
    public float getMinimumSpan(int axis) {
        float span = super.getMinimumSpan(axis);
        return axis == View.Y_AXIS && (!expanded || displaySpan >= 0) ? shownSpan(span) : span;
    }

    @Override
    public float getMaximumSpan(int axis) {
        float span = super.getMaximumSpan(axis);
        return axis == View.Y_AXIS && (!expanded || displaySpan >= 0) ? shownSpan(span) : span;
    }

    @Override
    public void paint(Graphics g, Shape allocation) {
        paintContent(g, allocation, allocation instanceof Rectangle ? (Rectangle) allocation : allocation.getBounds());
    }

    /** Paints the block's content, only the header part while folded. */
    protected void paintContent(Graphics g, Shape allocation, Rectangle bounds) {
        Shape clip = g.getClip();
        g.clipRect(bounds.x, bounds.y, bounds.width, (int) Math.ceil(shownSpan(bounds.height)));
        super.paint(g, allocation);
        g.setClip(clip);
    }

    private void changed() {
        preferenceChanged(null, false, true);
        Container container = getContainer();
        if (container != null) {
            container.repaint();
        }
    }
}
