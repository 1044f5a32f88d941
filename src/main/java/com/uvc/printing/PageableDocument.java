// A printable document: a styled text block on the first page, then the pages of a body Printable,
// each page with a header and a footer line ({0} the page number, {1} the date of printing).
package com.uvc.printing;

import com.uvc.utils.LocaleUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.SwingConstants;

public class PageableDocument implements Pageable, Printable {

    static final Font LINE_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    static final int GAP = 6;

    private final Printable body;
    private final StyledTextPane header;
    private final MessageFormat headerFormat;
    private final int headerAlignment;
    private final MessageFormat footerFormat;
    private final int footerAlignment;
    private final PageFormat pageFormat;
    private final String date;
    private final int lineHeight;
    private final int blockHeight;
    private final int numberOfPages;

    /**
     * Alignments are SwingConstants.LEFT, CENTER or RIGHT; a format may be null for no line.
     * maxNumPages, when positive, limits the number of pages printed.
     */
    public PageableDocument(Printable body, StyledTextPane header, MessageFormat headerFormat, int headerAlignment,
            MessageFormat footerFormat, int footerAlignment, PageFormat pageFormat, int maxNumPages) {
        this.body = body;
        this.header = header;
        this.headerFormat = headerFormat;
        this.headerAlignment = headerAlignment;
        this.footerFormat = footerFormat;
        this.footerAlignment = footerAlignment;
        this.pageFormat = pageFormat;
        date = LocaleUtils.getDateTimeFormat().format(new Date());

        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        try {
            FontMetrics metrics = g.getFontMetrics(LINE_FONT);
            lineHeight = metrics.getHeight();
            blockHeight = header == null ? 0 : header.layoutHeight((int) pageFormat.getImageableWidth()) + GAP;

            int pages = 0;
            while ((maxNumPages <= 0 || pages < maxNumPages) && body.print(g, bodyFormat(pages), pages) == PAGE_EXISTS)
                pages++;
            numberOfPages = Math.max(1, pages);
        } catch (PrinterException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
    }

    /** The area of a page that the body's page of the same index is printed in. */
    PageFormat bodyFormat(int pageIndex) {
        double top = pageFormat.getImageableY() + (headerFormat == null ? 0 : lineHeight + GAP) + (pageIndex == 0 ? blockHeight : 0);
        double height = pageFormat.getImageableY() + pageFormat.getImageableHeight() - (footerFormat == null ? 0 : lineHeight + GAP) - top;
        Paper paper = new Paper();
        paper.setSize(pageFormat.getWidth(), pageFormat.getHeight());
        paper.setImageableArea(pageFormat.getImageableX(), top, pageFormat.getImageableWidth(), Math.max(1, height));
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        return format;
    }

    @Override
    public int getNumberOfPages() {
        return numberOfPages;
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) {
        return pageFormat;
    }

    @Override
    public Printable getPrintable(int pageIndex) {
        return this;
    }

    @Override
    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
        if (pageIndex < 0 || pageIndex >= numberOfPages)
            return NO_SUCH_PAGE;

        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setColor(Color.BLACK);
            g.setFont(LINE_FONT);
            double x = pageFormat.getImageableX();
            double y = pageFormat.getImageableY();
            double width = pageFormat.getImageableWidth();
            Object[] args = {pageIndex + 1, date};
            if (headerFormat != null)
                drawLine(g, headerFormat.format(args), headerAlignment, x, y, width);
            if (footerFormat != null)
                drawLine(g, footerFormat.format(args), footerAlignment, x, y + pageFormat.getImageableHeight() - lineHeight, width);

            if (pageIndex == 0 && header != null) {
                Graphics2D hg = (Graphics2D) g.create();
                hg.translate(x, y + (headerFormat == null ? 0 : lineHeight + GAP));
                header.print(hg);
                hg.dispose();
                int rule = (int) (y + (headerFormat == null ? 0 : lineHeight + GAP) + blockHeight - GAP / 2);
                g.drawLine((int) x, rule, (int) (x + width), rule);
            }
        } finally {
            g.dispose();
        }

        PageFormat band = bodyFormat(pageIndex);
        Graphics2D bodyGraphics = (Graphics2D) graphics.create();
        try {
            bodyGraphics.clip(new Rectangle2D.Double(band.getImageableX(), band.getImageableY(),
                    band.getImageableWidth(), band.getImageableHeight()));
            body.print(bodyGraphics, band, pageIndex);
        } finally {
            bodyGraphics.dispose();
        }
        return PAGE_EXISTS;
    }

    private void drawLine(Graphics2D g, String text, int alignment, double x, double top, double width) {
        FontMetrics metrics = g.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        if (alignment == SwingConstants.RIGHT)
            x += width - textWidth;
        else if (alignment == SwingConstants.CENTER)
            x += (width - textWidth) / 2;
        g.drawString(text, (float) x, (float) (top + metrics.getAscent()));
    }
}
