// Makes the image that follows the mouse in a drag: the component (a cell renderer or a label,
// sized) painted on a tinted background, the whole made see-through.
package com.uvc.gui.dnd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class DragImageFactory {

    private DragImageFactory() {
    }

    /** The component's picture on the tint (null: none), with the opacity alpha (0 to 1). */
    public static BufferedImage createImage(Component component, Color tint, float alpha) {
        int width = Math.max(1, component.getWidth());
        int height = Math.max(1, component.getHeight());
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        try {
            if (tint != null) {
                g.setColor(tint);
                g.fillRect(0, 0, width, height);
            }
            component.paint(g);
        } finally {
            g.dispose();
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D out = image.createGraphics();
        try {
            out.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
            out.drawImage(picture, 0, 0, null);
        } finally {
            out.dispose();
        }
        return image;
    }
}
