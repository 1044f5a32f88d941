// A plain panel without border, opaque or see-through as asked; a header strip once it is given a
// localized caption (the folder pane's header is the folder tree's drop panel).
package com.uvc.gui;

public class FlatPanel extends com.uvc.ui.LocalizedHeader {

    public FlatPanel(boolean opaque, boolean doubleBuffered) {
        super(doubleBuffered);
        setOpaque(opaque);
        setBorder(null);
    }
}
