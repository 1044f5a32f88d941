/*
 * Paints a vertical gradient over the top 100 pixels of a search panel, on top of what the
 * superclass drew. The gradient spans 150 pixels, so only its first two thirds show.
 */
package app.chat;

import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

class GradientHeaderPanel extends SearchPanel
{
    GradientHeaderPanel()
    {
        super(true);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;

        GradientPaint gp = new GradientPaint(0, 0, PopupMenuUtils.getGradientStartColor(), 0, 150,
                PopupMenuUtils.getGradientEndColor(), false);
        g2.setPaint(gp);
        g2.fillRect(0, 0, getWidth(), 100);
    }
}
