// Makes the overlays that lie over a window's content while it is busy: they catch the mouse and
// keys so the content cannot be used, and show a running progress bar (PROGRESS).
package com.uvc.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class ComponentFactory {

    private ComponentFactory() {
    }

    /** An overlay of the style; with dim the content under it is greyed. It starts visible: callers hide it. */
    public static JComponent create(OverlayStyle style, boolean dim) {
        JPanel overlay = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                if (dim) {
                    g.setColor(new Color(255, 255, 255, 140));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        };
        overlay.setOpaque(false);
        overlay.addMouseListener(new MouseAdapter() {
        });
        overlay.addMouseMotionListener(new MouseAdapter() {
        });
        overlay.addKeyListener(new KeyAdapter() {
        });
        overlay.setFocusable(true);
        if (style == OverlayStyle.PROGRESS) {
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            overlay.add(bar);
        }
        return overlay;
    }
}
