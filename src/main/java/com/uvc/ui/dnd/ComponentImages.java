// Images of components, e.g. the picture that follows the mouse while dragging.
package com.uvc.ui.dnd;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public final class ComponentImages {

    private ComponentImages() {
    }

    /**
     * The component (at its current size) painted on a background of the color, the whole image
     * made transparent by alpha (0 invisible - 1 opaque); a null color leaves the background clear.
     */
    public static BufferedImage capture(JComponent component, Color background, float alpha) {
        int width = Math.max(1, component.getWidth());
        int height = Math.max(1, component.getHeight());
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        component.paint(g);
        g.dispose();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, alpha));
        g.drawImage(picture, 0, 0, null);
        g.dispose();
        return image;
    }
}
