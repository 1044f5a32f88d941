// A panel that lays its components out top to bottom, the given number of pixels apart.
package com.uvc.h.f;

import java.awt.Component;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class VerticalPanel extends JPanel {

    private final int gap;

    public VerticalPanel(int gap) {
        this.gap = gap;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (gap > 0 && getComponentCount() > 0 && getLayout() instanceof BoxLayout && index == -1) {
            super.addImpl(Box.createVerticalStrut(gap), null, -1);
        }
        super.addImpl(comp, constraints, index);
    }
}
