// An image filter that tints an image with a color, keeping its transparency and shading: each
// pixel is mixed with the color by the strength (0 none, 1 only the color's hue at the pixel's brightness).
package com.uvc.gui.imaging;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class TintOp {

    private final Color color;
    private final float strength;

    public TintOp(Color color, float strength) {
        this.color = color;
        this.strength = Math.max(0f, Math.min(1f, strength));
    }

    /** The tinted copy of source, written into destination (null: a new ARGB image), which is returned. */
    public BufferedImage filter(BufferedImage source, BufferedImage destination) {
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage out = destination != null ? destination : new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = source.getRGB(x, y);
                int alpha = argb >>> 24;
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                float brightness = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
                int tr = mix(r, Math.round(color.getRed() * brightness));
                int tg = mix(g, Math.round(color.getGreen() * brightness));
                int tb = mix(b, Math.round(color.getBlue() * brightness));
                out.setRGB(x, y, (alpha << 24) | (tr << 16) | (tg << 8) | tb);
            }
        }
        return out;
    }

    private int mix(int original, int tinted) {
        return Math.max(0, Math.min(255, Math.round(original + (tinted - original) * strength)));
    }
}
