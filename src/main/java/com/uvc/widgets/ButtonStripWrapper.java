// A bar panel round a strip or a notice: painted with its own background when opaque, with an empty
// border of the given width.
package com.uvc.widgets;

import com.uvc.ui.SearchPanel;

import javax.swing.BorderFactory;

public class ButtonStripWrapper extends SearchPanel {

    public ButtonStripWrapper(boolean opaque, int border) {
        super(opaque);
        if (border > 0) {
            setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
        }
    }
}
