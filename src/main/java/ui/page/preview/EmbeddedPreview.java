// A print preview shown inside the print dialog: the pages of a Pageable, scaled, one under the other.
package ui.page.preview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

public class EmbeddedPreview extends JComponent {

    private static final int GAP = 10;

    private final Pageable pages;
    private final double scale;

    public EmbeddedPreview(Pageable pages, double scale) {
        this.pages = pages;
        this.scale = scale;
        int width = 0;
        int height = GAP;
        for (int i = 0; i < pages.getNumberOfPages(); i++) {
            PageFormat format = pages.getPageFormat(i);
            width = Math.max(width, (int) (format.getWidth() * scale));
            height += (int) (format.getHeight() * scale) + GAP;
        }
        setPreferredSize(new Dimension(width + 2 * GAP, height));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        double top = GAP;
        for (int i = 0; i < pages.getNumberOfPages(); i++) {
            PageFormat format = pages.getPageFormat(i);
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(GAP, top);
                g.scale(scale, scale);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, (int) format.getWidth(), (int) format.getHeight());
                g.setColor(Color.GRAY);
                g.drawRect(0, 0, (int) format.getWidth(), (int) format.getHeight());
                g.clipRect(0, 0, (int) format.getWidth(), (int) format.getHeight());
                pages.getPrintable(i).print(g, format, i);
            } catch (PrinterException e) {
                throw new IllegalStateException(e);
            } finally {
                g.dispose();
            }
            top += format.getHeight() * scale + GAP;
        }
    }
}
