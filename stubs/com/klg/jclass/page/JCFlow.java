/*
 * Stand-in for the commercial page-layout library com.klg.jclass.page (not served by any
 * registry): a small replacement with only the members app.print.MessageFlowPrintPanel uses.
 * JCFlow lays text and components into a document's pages from top to bottom: words wrap at the
 * frame's width, a line that no longer fits starts a new page.
 */
package com.klg.jclass.page;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.List;

public class JCFlow {

    private final JCDocument document;
    private JCFrame frame;
    private JCTextStyle style = JCTextStyle.NORMAL;
    private double x;
    private double y;
    private double lineHeight;
    private final List<Object[]> line = new ArrayList<>();

    public JCFlow(JCDocument document) {
        this.document = document;
        frame = document.getLastPage();
    }

    public void setCurrentTextStyle(JCTextStyle style) {
        this.style = style;
    }

    public JCFrame getCurrentFrame() {
        return frame;
    }

    /** Lays the text out from the current position, wrapping at word ends. */
    public void print(String text) {
        Font font = style.getFont();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) == ' ')
                end++;
            while (end < text.length() && text.charAt(end) != ' ')
                end++;

            String word = text.substring(start, end);
            if (x > 0 && x + width(word.stripTrailing(), font) > frame.getWidth()) {
                newLine();
                word = word.stripLeading();
            }

            while (width(word, font) > frame.getWidth() && word.length() > 1) {
                int fit = word.length() - 1;
                while (fit > 1 && width(word.substring(0, fit), font) > frame.getWidth())
                    fit--;

                place(word.substring(0, fit), font);
                newLine();
                word = word.substring(fit);
            }

            place(word, font);
            start = end;
        }
    }

    private void place(String text, Font font) {
        if (text.isEmpty())
            return;

        LineMetrics metrics = font.getLineMetrics(text, JCDocument.FRC);
        double height = metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
        if (y > 0 && y + height > frame.getHeight()) {
            newPage();
        }

        line.add(frame.addText(text, font, x, y, (double) metrics.getAscent()));
        x += width(text, font);
        lineHeight = Math.max(lineHeight, height);
    }

    /** Ends the current line; an empty line is one line of the current style high. */
    public void newLine() {
        if (lineHeight == 0) {
            LineMetrics metrics = style.getFont().getLineMetrics(" ", JCDocument.FRC);
            lineHeight = metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
        }

        double shift = alignedX(style.getAlignment(), frame.getWidth(), x);
        for (Object[] run : line)
            run[2] = (Double) run[2] + shift;

        line.clear();
        y += lineHeight;
        x = 0;
        lineHeight = 0;
        if (y >= frame.getHeight())
            newPage();
    }

    /** Continues the flow at the top of a new page. */
    public void newPage() {
        line.clear();
        frame = document.addPage();
        x = 0;
        y = 0;
        lineHeight = 0;
    }

    /** Places a component below the current line, on a new page when it does not fit here. */
    public void embedComponent(Component component) {
        if (x > 0)
            newLine();

        Dimension size = component.getSize();
        if (size.width <= 0 || size.height <= 0)
            size = component.getPreferredSize();

        if (y > 0 && y + size.height > frame.getHeight())
            newPage();

        frame.addComponent(component, 0, y, size.width, size.height);
        y += size.height;
    }

    static double alignedX(int alignment, double width, double used) {
        if (alignment == JCTextStyle.ALIGN_RIGHT)
            return Math.max(0, width - used);
        if (alignment == JCTextStyle.ALIGN_CENTER)
            return Math.max(0, (width - used) / 2);
        return 0;
    }

    private static double width(String text, Font font) {
        return font.getStringBounds(text, JCDocument.FRC).getWidth();
    }
}
