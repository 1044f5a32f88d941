// A combo box of a fixed preferred width (in pixels), whatever the length of its items.
package com.uvc.ui;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class WidthComboBox extends JComboBox {

    private final int width;

    public WidthComboBox(int width) {
        super();
        this.width = width;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(width, size.height);
    }
}
