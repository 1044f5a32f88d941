// A tool bar that cannot be dragged off, with a margin of the given width round its buttons.
package com.uvc.ui;

import java.awt.Insets;

import javax.swing.JToolBar;

public class FlatToolBar extends JToolBar {

    public FlatToolBar() {
        this(0);
    }

    public FlatToolBar(int margin) {
        setFloatable(false);
        setMargin(new Insets(margin, margin, margin, margin));
    }
}
