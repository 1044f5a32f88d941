// Scaling of images to a box.
package com.uvc.ui.images;

import java.awt.Image;

import javax.swing.ImageIcon;

public final class ImageSizer {

    private ImageSizer() {
    }

    /**
     * The image scaled to width x height; keepAspect scales it to fit inside the box with its proportions kept.
     * An image whose size is not known yet is scaled to the box.
     */
    public static Image resize(Image image, int width, int height, boolean keepAspect) {
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if (keepAspect && w > 0 && h > 0) {
            double scale = Math.min((double) width / w, (double) height / h);
            width = Math.max(1, (int) Math.round(w * scale));
            height = Math.max(1, (int) Math.round(h * scale));
        }
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }

    /**
     * A thumbnail of the picture in the file, shrunk (never enlarged) to fit width x height with its
     * proportions kept; null when the file is not a picture that can be read.
     */
    public static ImageIcon loadThumbnail(java.io.File file, int width, int height) {
        java.awt.image.BufferedImage picture;
        try {
            picture = javax.imageio.ImageIO.read(file);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        if (picture.getWidth() <= width && picture.getHeight() <= height) {
            return new ImageIcon(picture);
        }
        return new ImageIcon(resize(picture, width, height, true));
    }

    /** The icon scaled to width x height (see resize); null for no icon. */
    public static ImageIcon scale(ImageIcon icon, int width, int height, boolean keepAspect) {
        return icon == null ? null : new ImageIcon(resize(icon.getImage(), width, height, keepAspect));
    }

    /** The icon's picture as an ARGB image, ready for image filters. */
    public static java.awt.image.BufferedImage createFilterOp(ImageIcon icon) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, icon.getIconWidth()),
                Math.max(1, icon.getIconHeight()), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** The icon painted into a new image of the icon's size (transparent where the icon paints nothing). */
    public static Image toImage(javax.swing.Icon icon) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, icon.getIconWidth()),
                Math.max(1, icon.getIconHeight()), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** The width and height of the image at the URL, read from its header; null when it is no readable image. */
    public static java.awt.Dimension getImageSize(java.net.URL url) {
        try (java.io.InputStream raw = url.openStream();
                javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(raw)) {
            if (in == null) {
                return null;
            }
            java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            javax.imageio.ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new java.awt.Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
