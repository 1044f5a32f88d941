// The view of a quoted block (BLOCKQUOTE) in a message: indented with a bar on its left. A block
// that is not shown (hidden) takes no room; a read-only one paints the bar in the quote color.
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
    private final boolean shown;

    public QuoteBlockView(Element element, boolean readOnly, boolean shown) {
        super(element, View.Y_AXIS);
        this.readOnly = readOnly;
        this.shown = shown;
    }

    @Override
    public float getPreferredSpan(int axis) {
        return shown ? super.getPreferredSpan(axis) : 0;
    }

    @Override
    public float getMinimumSpan(int axis) {
        return shown ? super.getMinimumSpan(axis) : 0;
    }

    @Override
    public void paint(Graphics g, Shape allocation) {
        if (!shown) {
            return;
        }
        super.paint(g, allocation);
        Rectangle r = allocation instanceof Rectangle ? (Rectangle) allocation : allocation.getBounds();
        g.setColor(readOnly ? QUOTE_COLOR : Color.GRAY);
        g.fillRect(r.x, r.y, 2, r.height);
    }
}
