package com.uvc.ui.effects;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Image effects on rendered components (e.g. the drag image of a tree node).
 */
public final class ImageEffects {

    private ImageEffects() {
    }

    /**
     * The component painted at its current size into a translucent image, its painted pixels
     * tinted with the color at the given strength (0 = none, 1 = all color).
     */
    public static BufferedImage renderTinted(Component component, Color tint, float strength) {
        BufferedImage image = new BufferedImage(Math.max(1, component.getWidth()), Math.max(1, component.getHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            component.paint(g);
            if (tint != null && strength > 0f) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.min(1f, strength)));
                g.setColor(tint);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
            }
        } finally {
            g.dispose();
        }
        return image;
    }
}
