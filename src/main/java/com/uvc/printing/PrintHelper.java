// Prints the content of a text pane (a chat or its history): the pane's document is laid out on a
// copy at the page's width and cut into pages between lines of text. print() asks the user for the
// printer and prints.
package com.uvc.printing;

import com.uvc.gui.PrintableEditor;
import com.uvc.utils.UVCLogger;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

public class PrintHelper implements Printable {

    private final JTextPane copy;
    private final boolean shrinkToFit;
    private final List<Double> pageStarts = new ArrayList<>();
    private List<double[]> lines;
    private double width = -1;
    private double scale = 1;

    /** Prints what pane shows; with shrinkToFit, content wider than the page is scaled down. */
    public PrintHelper(JTextPane pane, boolean shrinkToFit) {
        this.copy = new JTextPane();
        this.copy.setEditorKit(pane.getEditorKit());
        this.copy.setDocument(pane.getDocument());
        this.copy.setEditable(false);
        this.shrinkToFit = shrinkToFit;
        this.pageStarts.add(0.0);
    }

    /** Shows the print dialog and prints helper's pages on the printer chosen; false when cancelled or failed. */
    public static boolean print(PrintHelper helper) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(helper);
        if (!job.printDialog()) {
            return false;
        }
        try {
            job.print();
            return true;
        } catch (PrinterException e) {
            UVCLogger.log(e, "PrintHelper.print: " + e, false);
            return false;
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        layout(format.getImageableWidth());
        double height = format.getImageableHeight() / scale;
        while (pageStarts.size() <= pageIndex + 1) {
            double start = pageStarts.get(pageStarts.size() - 1);
            if (start >= copy.getHeight()) {
                return NO_SUCH_PAGE;
            }
            pageStarts.add(PrintableEditor.pageBreak(lines, start, start + height));
        }
        double start = pageStarts.get(pageIndex);
        double end = pageStarts.get(pageIndex + 1);
        if (start >= copy.getHeight()) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(format.getImageableX(), format.getImageableY());
            g.scale(scale, scale);
            g.clip(new Rectangle2D.Double(0, 0, copy.getWidth(), end - start));
            g.translate(0, -start);
            copy.print(g);
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }

    private void layout(double pageWidth) {
        if (pageWidth == width) {
            return;
        }
        width = pageWidth;
        copy.setSize((int) pageWidth, Short.MAX_VALUE);
        int minimum = copy.getMinimumSize().width;
        scale = shrinkToFit && minimum > pageWidth ? pageWidth / minimum : 1;
        int paneWidth = (int) (pageWidth / scale);
        copy.setSize(paneWidth, Short.MAX_VALUE);
        copy.setSize(paneWidth, copy.getPreferredSize().height);
        lines = new ArrayList<>();
        int length = copy.getDocument().getLength();
        for (int offset = 0; offset <= length; offset++) {
            try {
                Rectangle2D r = copy.modelToView2D(offset);
                if (r != null) {
                    lines.add(new double[] {r.getY(), r.getY() + r.getHeight()});
                }
            } catch (BadLocationException e) {
                break;
            }
        }
        pageStarts.subList(1, pageStarts.size()).clear();
    }
}
