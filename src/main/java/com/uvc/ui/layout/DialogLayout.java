// The layout of a dialog's content that can lie an overlay over it: components added with the
// constraint "overlay" cover the whole content; all others are laid out by the layout it wraps.
package com.uvc.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

public class DialogLayout implements LayoutManager2 {

    public static final String OVERLAY = "overlay";
    private final LayoutManager2 base;
    private final List<Component> overlays = new ArrayList<>();

    public DialogLayout(LayoutManager2 base) {
        this.base = base;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        if (OVERLAY.equals(constraints)) {
            overlays.add(comp);
        } else {
            base.addLayoutComponent(comp, constraints);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        if (!overlays.remove(comp)) {
            base.removeLayoutComponent(comp);
        }
    }

    public Dimension preferredLayoutSize(Container parent) {
        return base.preferredLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return base.minimumLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container target) {
        return base.maximumLayoutSize(target);
    }

    public float getLayoutAlignmentX(Container target) {
        return base.getLayoutAlignmentX(target);
    }

    public float getLayoutAlignmentY(Container target) {
        return base.getLayoutAlignmentY(target);
    }

    public void invalidateLayout(Container target) {
        base.invalidateLayout(target);
    }

    public void layoutContainer(Container parent) {
        base.layoutContainer(parent);
        Insets insets = parent.getInsets();
        for (Component overlay : overlays) {
            overlay.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                    parent.getHeight() - insets.top - insets.bottom);
        }
    }
}
