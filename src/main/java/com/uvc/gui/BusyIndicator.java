package com.uvc.gui;

import com.uvc.ui.IndicatorStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/** A turning wheel of spokes that shows work in progress; it turns only while it is showing. */
public class BusyIndicator extends JComponent {

    private static final int SPOKES = 12;

    private final Timer timer;
    private final Color color;
    private int step;

    private BusyIndicator(IndicatorStyle style, boolean light) {
        color = light ? Color.WHITE : (style == IndicatorStyle.STANDARD ? Color.DARK_GRAY : Color.GRAY);
        timer = new Timer(80, e -> {
            step = (step + 1) % SPOKES;
            repaint();
        });
        setOpaque(false);
        setPreferredSize(new Dimension(40, 40));
    }

    /** A new indicator in the given style; light draws it in white for dark backgrounds. */
    public static JComponent create(IndicatorStyle style, boolean light) {
        return new BusyIndicator(style, light);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        updateTimer();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        updateTimer();
    }

    private void updateTimer() {
        if (isVisible() && isDisplayable()) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = Math.min(getWidth(), getHeight());
        double r = size / 2.0;
        g2.translate(getWidth() / 2.0, getHeight() / 2.0);
        g2.setStroke(new BasicStroke((float) Math.max(2, size / 12), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < SPOKES; i++) {
            int age = (step - i + SPOKES) % SPOKES;
            int alpha = 255 - age * 200 / SPOKES;
            g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            double a = 2 * Math.PI * i / SPOKES;
            g2.drawLine((int) (Math.cos(a) * r * 0.45), (int) (Math.sin(a) * r * 0.45),
                    (int) (Math.cos(a) * r * 0.85), (int) (Math.sin(a) * r * 0.85));
        }
        g2.dispose();
    }
}
