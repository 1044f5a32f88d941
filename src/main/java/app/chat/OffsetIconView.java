/*
 * Icon view for styled text that draws its icon two pixels below its allocation and skips painting
 * when the allocation does not meet the clip.
 */
package app.chat;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.IconView;

class OffsetIconView extends IconView
{
    public OffsetIconView(Element elem)
    {
        super(elem);
    }

    @Override
    public void paint(Graphics g, Shape a)
    {
        /* skip painting outside the clip */
        Rectangle clip = g.getClipBounds();
        Rectangle alloc = ((a instanceof Rectangle) ? (Rectangle) a : a.getBounds());

        if (!alloc.intersects(clip))
            return;

        /* paint the icon two pixels lower */
        g.translate(0, 2);
        super.paint(g, a);
        // Translating back restores the graphics origin for whatever paints after this view.
        g.translate(0, -2);
    }
}
