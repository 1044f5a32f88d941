/*
 * Stand-in for the commercial page-layout library com.klg.jclass.page (not served by any
 * registry): a small replacement with only the members the print panels use.
 * JCDocument is a list of pages of one page format, with an optional header and footer line,
 * printed through java.awt.print.
 */
package com.klg.jclass.page;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class JCDocument implements Pageable, Printable {

    static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private final PageFormat pageFormat;
    private final List<JCFrame> pages = new ArrayList<>();
    private String header;
    private JCTextStyle headerStyle = JCTextStyle.NORMAL;
    private String footer;
    private JCTextStyle footerStyle = JCTextStyle.NORMAL;

    public JCDocument(PageFormat pageFormat) {
        this.pageFormat = pageFormat;
    }

    /** A line on top of every page; null for none. */
    public void setHeader(String text, JCTextStyle style) {
        header = text;
        if (style != null)
            headerStyle = style;
    }

    /** A line at the foot of every page, {0} standing for the page number; null for none. */
    public void setFooter(String text, JCTextStyle style) {
        footer = text;
        if (style != null)
            footerStyle = style;
    }

    JCFrame addPage() {
        JCFrame frame = new JCFrame(pageFormat.getImageableWidth(),
                pageFormat.getImageableHeight() - bandHeight(header, headerStyle) - bandHeight(footer, footerStyle));
        pages.add(frame);
        return frame;
    }

    JCFrame getLastPage() {
        return pages.isEmpty() ? addPage() : pages.get(pages.size() - 1);
    }

    private static double bandHeight(String text, JCTextStyle style) {
        if (text == null)
            return 0;

        LineMetrics metrics = style.getFont().getLineMetrics(text, FRC);
        return metrics.getAscent() + metrics.getDescent() + metrics.getLeading() + 4;
    }

    @Override
    public int getNumberOfPages() {
        return pages.size();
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
    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size())
            return NO_SUCH_PAGE;

        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(format.getImageableX(), format.getImageableY());
            double width = format.getImageableWidth();
            double headerBand = bandHeight(header, headerStyle);
            if (header != null)
                drawLine(g, header, headerStyle, width, 0);

            if (footer != null) {
                String text = MessageFormat.format(footer, pageIndex + 1);
                drawLine(g, text, footerStyle, width, format.getImageableHeight() - bandHeight(footer, footerStyle) + 4);
            }

            g.translate(0, headerBand);
            pages.get(pageIndex).paint(g);
        } finally {
            g.dispose();
        }

        return PAGE_EXISTS;
    }

    private static void drawLine(Graphics2D g, String text, JCTextStyle style, double width, double top) {
        g.setColor(Color.BLACK);
        Font font = style.getFont();
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        double x = JCFlow.alignedX(style.getAlignment(), width, font.getStringBounds(text, FRC).getWidth());
        g.drawString(text, (float) x, (float) (top + metrics.getAscent()));
    }
}
