// A panel painted with a gradient from a start color to an end color, optionally with rounded corners.
package com.uvc.widgets.controls;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {

    private Color startColor;
    private Color endColor;
    private final int offset;
    private final int length;
    private final boolean horizontal;
    private final boolean fillBeyond;
    private int arcSize = -1;
    private boolean largeScreen;

    /**
     * The gradient runs from startColor at offset to endColor at offset + length pixels (top to bottom,
     * or left to right when horizontal); fillBeyond paints the whole panel (before the gradient in startColor,
     * after it in endColor), otherwise only the gradient band is painted.
     */
    public GradientPanel(Color startColor, Color endColor, int offset, int length, boolean horizontal,
            boolean fillBeyond) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.offset = offset;
        this.length = length;
        this.horizontal = horizontal;
        this.fillBeyond = fillBeyond;
        setOpaque(false);
    }

    public void setStartColor(Color startColor) {
        this.startColor = startColor;
        repaint();
    }

    public void setEndColor(Color endColor) {
        this.endColor = endColor;
        repaint();
    }

    /** Diameter of the rounded corners; -1 (or 0) for square corners. */
    public void setArcSize(int arcSize) {
        this.arcSize = arcSize;
        repaint();
    }

    /** On a large screen the gradient runs half as long again. */
    public void setLargeScreen(boolean largeScreen) {
        this.largeScreen = largeScreen;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        Shape area = arcSize > 0 ? new RoundRectangle2D.Float(0, 0, w - 1, h - 1, arcSize, arcSize)
                : new Rectangle2D.Float(0, 0, w, h);
        Color start = startColor != null ? startColor : getBackground();
        Color end = endColor != null ? endColor : getBackground();
        int span = largeScreen ? length * 3 / 2 : length;
        g2.clip(area);
        if (horizontal) {
            g2.setPaint(new GradientPaint(offset, 0, start, offset + span, 0, end));
        } else {
            g2.setPaint(new GradientPaint(0, offset, start, 0, offset + span, end));
        }
        if (fillBeyond) {
            g2.fillRect(0, 0, w, h);
        } else if (horizontal) {
            g2.fillRect(offset, 0, span, h);
        } else {
            g2.fillRect(0, offset, w, span);
        }
        g2.dispose();
        super.paintComponent(g);
    }
}
