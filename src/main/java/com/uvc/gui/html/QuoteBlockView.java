// The view of a quoted block (BLOCKQUOTE) in a message, marked with a bar on its left (when marked);
// in a read-only view the bar has the quote color.
package com.uvc.gui.html;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;

public class QuoteBlockView extends BlockView {

    static final Color QUOTE_COLOR = new Color(16, 16, 255);

    private final boolean readOnly;
    private final boolean marked;

    public QuoteBlockView(Element element, boolean readOnly, boolean marked) {
        super(element, View.Y_AXIS);
        this.readOnly = readOnly;
        this.marked = marked;
    }

    @Override
    public void paint(Graphics g, Shape allocation) {
        super.paint(g, allocation);
        if (marked) {
            Rectangle r = allocation instanceof Rectangle ? (Rectangle) allocation : allocation.getBounds();
            g.setColor(readOnly ? QUOTE_COLOR : Color.GRAY);
            g.fillRect(r.x, r.y, 2, r.height);
        }
    }
}
