// A text pane whose content can be printed: createPrintable lays a copy of the content out at the
// page's width and cuts it into pages between lines of text.
package com.uvc.gui;

import app.messenger.ui.MessageEditorKit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

public class PrintableEditor extends JTextPane {

    public PrintableEditor() {
    }

    private java.awt.event.MouseListener mouseListener;
    private java.awt.event.MouseMotionListener mouseMotionListener;

    /** Makes listener (null: none) the one mouse listener an editor kit keeps on this pane. */
    /** A display-only pane shows text that the user can select and copy but not edit. */
    public void setDisplayOnly(boolean displayOnly) {
        setEditable(!displayOnly);
    }

    public void setMouseListener(java.awt.event.MouseListener listener) {
        if (mouseListener != null)
            removeMouseListener(mouseListener);
        mouseListener = listener;
        if (listener != null)
            addMouseListener(listener);
    }

    /** Makes listener (null: none) the one mouse motion listener an editor kit keeps on this pane. */
    public void setMouseMotionListener(java.awt.event.MouseMotionListener listener) {
        if (mouseMotionListener != null)
            removeMouseMotionListener(mouseMotionListener);
        mouseMotionListener = listener;
        if (listener != null)
            addMouseMotionListener(listener);
    }

    /**
     * Returns a Printable of the given content shown with the given kit. With shrinkToFit, content
     * wider than the page is scaled down to the page's width.
     */
    public Printable createPrintable(MessageEditorKit kit, Object content, boolean shrinkToFit) {
        JEditorPane copy = new JEditorPane();
        copy.setEditorKit(kit);
        copy.setText(content == null ? "" : content.toString());
        copy.setEditable(false);
        return new PagePrintable(copy, shrinkToFit);
    }

    /**
     * Where a page that shows content from start to end is cut: at the top of the first line that
     * starts on the page below start and crosses end, else at end. lines holds {top, bottom} pairs.
     */
    /** The HTML text with a BODY: text without one is wrapped in html and body tags (inside its HTML tags when it has them). */
    public static String wrapHtml(String text) {
        if (text == null) {
            text = "";
        }
        javax.swing.text.html.HTML.Tag[] body = {javax.swing.text.html.HTML.Tag.BODY};
        javax.swing.text.html.HTML.Tag[] html = {javax.swing.text.html.HTML.Tag.HTML};
        if (com.uvc.gui.html.HtmlUtils.findTag(text, 0, false, false, body) != -1) {
            return text;
        }
        int start = com.uvc.gui.html.HtmlUtils.findTag(text, 0, false, true, html);
        if (start == -1) {
            return "<html><body>" + text + "</body></html>";
        }
        int end = com.uvc.gui.html.HtmlUtils.findTag(text, start, true, false, html);
        if (end == -1) {
            end = text.length();
        }
        return text.substring(0, start) + "<body>" + text.substring(start, end) + "</body>" + text.substring(end);
    }

    public static double pageBreak(List<double[]> lines, double start, double end) {
        double cut = end;
        for (double[] line : lines) {
            if (line[0] > start && line[0] < cut && line[1] > end)
                cut = line[0];
        }
        return cut;
    }

    /** The content of a pane printed page after page, each page as high as the format it is printed with. */
    private static final class PagePrintable implements Printable {

        private final JEditorPane pane;
        private final boolean shrinkToFit;
        private final List<Double> pageStarts = new ArrayList<>();
        private List<double[]> lines;
        private double width = -1;
        private double scale = 1;

        PagePrintable(JEditorPane pane, boolean shrinkToFit) {
            this.pane = pane;
            this.shrinkToFit = shrinkToFit;
            pageStarts.add(0.0);
        }

        @Override
        public int print(Graphics graphics, PageFormat format, int pageIndex) {
            layout(format.getImageableWidth());
            double height = format.getImageableHeight() / scale;
            while (pageStarts.size() <= pageIndex + 1) {
                double start = pageStarts.get(pageStarts.size() - 1);
                if (start >= pane.getHeight())
                    return NO_SUCH_PAGE;

                pageStarts.add(pageBreak(lines, start, start + height));
            }

            double start = pageStarts.get(pageIndex);
            double end = pageStarts.get(pageIndex + 1);
            if (start >= pane.getHeight())
                return NO_SUCH_PAGE;

            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(format.getImageableX(), format.getImageableY());
                g.scale(scale, scale);
                g.clip(new Rectangle2D.Double(0, 0, pane.getWidth(), end - start));
                g.translate(0, -start);
                pane.print(g);
            } finally {
                g.dispose();
            }

            return PAGE_EXISTS;
        }

        private void layout(double pageWidth) {
            if (pageWidth == width)
                return;

            width = pageWidth;
            pane.setSize((int) pageWidth, Short.MAX_VALUE);
            int minimum = pane.getMinimumSize().width;
            scale = shrinkToFit && minimum > pageWidth ? pageWidth / minimum : 1;
            int paneWidth = (int) (pageWidth / scale);
            pane.setSize(paneWidth, Short.MAX_VALUE);
            pane.setSize(paneWidth, pane.getPreferredSize().height);

            lines = new ArrayList<>();
            int length = pane.getDocument().getLength();
            for (int offset = 0; offset <= length; offset++) {
                try {
                    Rectangle2D r = pane.modelToView2D(offset);
                    if (r != null)
                        lines.add(new double[] {r.getY(), r.getY() + r.getHeight()});
                } catch (BadLocationException e) {
                    break;
                }
            }

            pageStarts.subList(1, pageStarts.size()).clear();
        }
    }
}
