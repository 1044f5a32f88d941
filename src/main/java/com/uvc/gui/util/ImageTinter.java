// Tints an image toward a color: each pixel's red, green and blue move toward the color's by the
// given strength (0: unchanged, 1: the color itself); the transparency stays as it was.
package com.uvc.gui.util;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class ImageTinter {

    private final Color color;
    private final float strength;

    public ImageTinter(Color color, float strength) {
        this.color = color;
        this.strength = Math.max(0f, Math.min(1f, strength));
    }

    /** Writes the tinted source into dest (a new ARGB image when dest is null) and returns it. */
    public BufferedImage filter(BufferedImage src, BufferedImage dest) {
        if (dest == null) {
            dest = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int argb = src.getRGB(x, y);
                int r = mix((argb >> 16) & 0xFF, color.getRed());
                int g = mix((argb >> 8) & 0xFF, color.getGreen());
                int b = mix(argb & 0xFF, color.getBlue());
                dest.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
            }
        }
        return dest;
    }

    private int mix(int from, int to) {
        return Math.round(from + (to - from) * strength);
    }
}
