// An image file shown inside a message body: drawn at its own size, or scaled down to the width of
// the scroll pane's viewport when it is wider than that.
package com.uvc.gui.html;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class ImageView implements Icon {

    private final File file;
    private final Dimension size;
    private final JScrollPane scrollPane;
    private Image image;

    /** size: the image's own size (read beforehand); scrollPane: the pane whose width bounds the image. */
    public ImageView(File file, Dimension size, JScrollPane scrollPane) {
        this.file = file;
        this.size = new Dimension(size);
        this.scrollPane = scrollPane;
    }

    public File getFile() {
        return file;
    }

    private double scale() {
        int available = scrollPane == null ? 0 : scrollPane.getViewport().getExtentSize().width - 20;
        return available > 0 && size.width > available ? (double) available / size.width : 1.0;
    }

    @Override
    public int getIconWidth() {
        return (int) Math.round(size.width * scale());
    }

    @Override
    public int getIconHeight() {
        return (int) Math.round(size.height * scale());
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image == null) {
            image = Toolkit.getDefaultToolkit().createImage(file.getPath());
        }
        g.drawImage(image, x, y, getIconWidth(), getIconHeight(), c);
    }
}
