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

    /**
     * Where text is added to the shown content: the start of its body, where a shown message keeps its headers' block
     * (content put in front of a paragraph goes before the first one).
     */
    public int getInsertPosition() {
        javax.swing.text.Element root = getDocument().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            if (root.getElement(i).getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute)
                    == javax.swing.text.html.HTML.Tag.BODY) {
                return root.getElement(i).getStartOffset();
            }
        }
        return 0;
    }

    private ScrollControl scrollControl;

    /** The scrolling of this pane in its scroll pane (whether the reader scrolled, scrolling to a height). */
    public ScrollControl getScrollControl() {
        if (scrollControl == null) {
            scrollControl = new ScrollControl(this);
        }
        return scrollControl;
    }

    private java.awt.event.MouseListener mouseListener;
    private java.awt.event.MouseMotionListener mouseMotionListener;

    private com.uvc.AppContext context;
    private boolean inputMode;
    private javax.swing.event.HyperlinkListener linkOpener;

    /**
     * The application the pane works for: a link the user clicks in a pane that is not edited
     * opens in the browser through it.
     */
    public void setContext(com.uvc.AppContext context) {
        this.context = context;
        if (linkOpener == null) {
            linkOpener = e -> {
                if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null
                        && this.context != null && !isEditable()) {
                    this.context.getBrowserHandler().showDocument(e.getURL(), "_blank");
                }
            };
            addHyperlinkListener(linkOpener);
        }
    }

    private java.awt.event.MouseListener popupHandler;

    /** Makes handler the pane's context menu (it replaces the one set before). */
    public void setPopupHandler(java.awt.event.MouseListener handler) {
        if (popupHandler != null) {
            removeMouseListener(popupHandler);
        }
        popupHandler = handler;
        if (handler != null) {
            addMouseListener(handler);
        }
    }

    public com.uvc.AppContext getContext() {
        return context;
    }

    /** Input mode: the pane is where the user types (editable, caret shown, keeps focus on Tab). */
    public void setInputMode(boolean inputMode) {
        this.inputMode = inputMode;
        setEditable(inputMode);
        getCaret().setVisible(inputMode && hasFocus());
        setFocusTraversalKeysEnabled(!inputMode);
    }

    public boolean isInputMode() {
        return inputMode;
    }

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
    private String sourceText;

    /** Keeps the text the shown content was made from (e.g. before quoting). */
    public void setSourceText(String text) {
        this.sourceText = text;
    }

    public String getSourceText() {
        return sourceText;
    }

    /** The attributes of plain body text: the pane's font (family, size, style) and text color. */
    public javax.swing.text.MutableAttributeSet getTextAttributes() {
        javax.swing.text.SimpleAttributeSet attributes = new javax.swing.text.SimpleAttributeSet();
        java.awt.Font font = getFont();
        if (font != null) {
            javax.swing.text.StyleConstants.setFontFamily(attributes, font.getFamily());
            javax.swing.text.StyleConstants.setFontSize(attributes, font.getSize());
            javax.swing.text.StyleConstants.setBold(attributes, font.isBold());
            javax.swing.text.StyleConstants.setItalic(attributes, font.isItalic());
        }
        if (getForeground() != null) {
            javax.swing.text.StyleConstants.setForeground(attributes, getForeground());
        }
        return attributes;
    }

    /** Readies the pane for typing: the caret visible at the start of the text. */
    public void initEditing() {
        setCaretPosition(0);
        getCaret().setVisible(isEditable());
        getCaret().setSelectionVisible(true);
    }

    /**
     * Plain text as HTML: escaped, line breaks kept, in the font and color of the attributes; wrap puts
     * it into a paragraph in html and body tags (typed lines become paragraphs of their own).
     */
    public static String textToHtml(String text, javax.swing.text.AttributeSet attributes, boolean wrap) {
        StringBuilder html = new StringBuilder();
        StringBuilder style = new StringBuilder();
        if (attributes != null) {
            style.append("font-family: ").append(javax.swing.text.StyleConstants.getFontFamily(attributes)).append("; ");
            style.append("font-size: ").append(javax.swing.text.StyleConstants.getFontSize(attributes)).append("pt; ");
            java.awt.Color color = javax.swing.text.StyleConstants.getForeground(attributes);
            style.append(String.format("color: #%02x%02x%02x;", color.getRed(), color.getGreen(), color.getBlue()));
        }
        String body = com.uvc.gui.html.HtmlUtils.escape(text == null ? "" : text).replace("\r\n", "\n").replace("\n", "<br>");
        if (wrap) {
            html.append("<html><head></head><body style=\"").append(style).append("\"><p style=\"margin-top: 0\">").append(body)
                    .append("</p></body></html>");
        } else {
            html.append("<span style=\"").append(style).append("\">").append(body).append("</span>");
        }
        return html.toString();
    }

    /** RTF text as HTML (through a styled document); the kit is the one the HTML will be shown with. */
    public static String rtfToHtml(String rtf, javax.swing.text.html.HTMLEditorKit kit) {
        javax.swing.text.DefaultStyledDocument document = new javax.swing.text.DefaultStyledDocument();
        try {
            new javax.swing.text.rtf.RTFEditorKit().read(new java.io.StringReader(rtf == null ? "" : rtf), document, 0);
            java.io.StringWriter html = new java.io.StringWriter();
            new javax.swing.text.html.MinimalHTMLWriter(html, document).write();
            return html.toString();
        } catch (java.io.IOException | BadLocationException e) {
            return textToHtml(rtf, null, true);
        }
    }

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
    public static final class PagePrintable implements Printable {

        private final JEditorPane pane;
        private final boolean shrinkToFit;
        private final List<Double> pageStarts = new ArrayList<>();
        private List<double[]> lines;
        private double width = -1;
        private double scale = 1;

        public PagePrintable(JEditorPane pane, boolean shrinkToFit) {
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
