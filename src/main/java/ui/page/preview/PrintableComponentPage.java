// One page of a Printable as a component of a given size, to place on a page of a flow document.
package ui.page.preview;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

public class PrintableComponentPage extends JComponent {

    private final Printable printable;
    private final int pageIndex;
    private final PageFormat format;

    public PrintableComponentPage(Printable printable, Dimension size, int pageIndex) {
        this.printable = printable;
        this.pageIndex = pageIndex;
        Paper paper = new Paper();
        paper.setSize(size.width, size.height);
        paper.setImageableArea(0, 0, size.width, size.height);
        format = new PageFormat();
        format.setPaper(paper);
        setPreferredSize(size);
        setSize(size);
    }

    /** True when the Printable has no page of this index. */
    public boolean isPastEnd() {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics g = scratch.createGraphics();
        try {
            return printable.print(g, format, pageIndex) == Printable.NO_SUCH_PAGE;
        } catch (PrinterException e) {
            return true;
        } finally {
            g.dispose();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        try {
            printable.print(g, format, pageIndex);
        } catch (PrinterException e) {
            throw new IllegalStateException(e);
        }
    }
}
