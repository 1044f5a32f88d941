/*
 * Stand-in for the commercial page-layout library com.klg.jclass.page (not served by any
 * registry): a small replacement with only the members app.print.MessageFlowPrintPanel uses.
 * JCFrame is the body area of one page: text runs and components placed on it, in points.
 */
package com.klg.jclass.page;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class JCFrame {

    private final double width;
    private final double height;
    private final List<Object[]> texts = new ArrayList<>();
    private final List<Object[]> components = new ArrayList<>();

    JCFrame(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** Places a component with its top left corner at the given position of this frame. */
    public void pasteComponent(Component component, JCUnit.Point position) {
        Dimension size = component.getSize();
        if (size.width <= 0 || size.height <= 0)
            size = component.getPreferredSize();

        addComponent(component, position.getXPoints(), position.getYPoints(), size.width, size.height);
    }

    double getWidth() {
        return width;
    }

    double getHeight() {
        return height;
    }

    Object[] addText(String text, Font font, double x, double top, double ascent) {
        Object[] run = {text, font, x, top, ascent};
        texts.add(run);
        return run;
    }

    void addComponent(Component component, double x, double y, int w, int h) {
        components.add(new Object[] {component, x, y, w, h});
    }

    int getComponentCount() {
        return components.size();
    }

    void paint(Graphics2D g) {
        g.setColor(Color.BLACK);
        for (Object[] run : texts) {
            g.setFont((Font) run[1]);
            g.drawString((String) run[0], (float) (double) (Double) run[2], (float) ((Double) run[3] + (Double) run[4]));
        }

        for (Object[] placed : components) {
            Component component = (Component) placed[0];
            int w = (Integer) placed[3];
            int h = (Integer) placed[4];
            Graphics2D cg = (Graphics2D) g.create();
            try {
                cg.translate((Double) placed[1], (Double) placed[2]);
                cg.clipRect(0, 0, w, h);
                cg.setFont(component.getFont() != null ? component.getFont() : JCTextStyle.NORMAL.getFont());
                component.setSize(w, h);
                component.print(cg);
            } finally {
                cg.dispose();
            }
        }
    }
}
