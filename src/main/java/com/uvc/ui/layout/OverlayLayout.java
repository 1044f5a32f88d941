package com.uvc.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.ScrollPaneLayout;

/**
 * The layout of a scroll pane that also shows one component over its view (a busy indicator):
 * the component added with the constraint "overlay" stands centred over the viewport at its set size.
 */
public class OverlayLayout extends ScrollPaneLayout {

    public static final String OVERLAY = "overlay";

    private Component overlay;

    @Override
    public void addLayoutComponent(String name, Component component) {
        if (OVERLAY.equals(name)) {
            overlay = component;
        } else {
            super.addLayoutComponent(name, component);
        }
    }

    @Override
    public void removeLayoutComponent(Component component) {
        if (component == overlay) {
            overlay = null;
        } else {
            super.removeLayoutComponent(component);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        super.layoutContainer(parent);
        if (overlay != null) {
            Rectangle area = viewport != null ? viewport.getBounds() : new Rectangle(parent.getSize());
            Dimension size = overlay.getSize();
            if (size.width <= 0 || size.height <= 0) {
                size = overlay.getPreferredSize();
            }
            overlay.setBounds(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2,
                    size.width, size.height);
        }
    }
}
