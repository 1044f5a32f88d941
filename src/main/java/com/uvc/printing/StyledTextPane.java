// A styled text block printed on the first page of a PageableDocument (e.g. a message's headers).
package com.uvc.printing;

import javax.swing.JTextPane;

public class StyledTextPane extends JTextPane {

    public StyledTextPane() {
        setEditable(false);
        setOpaque(false);
    }

    /** Lays the text out at the given width and returns the height it takes. */
    int layoutHeight(int width) {
        setSize(width, Short.MAX_VALUE);
        int height = getPreferredSize().height;
        setSize(width, height);
        return height;
    }
}
