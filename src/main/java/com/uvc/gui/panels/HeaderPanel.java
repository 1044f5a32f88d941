// The strip at the top of a panel (border layout); it holds a combo box that callers place in it.
package com.uvc.gui.panels;

import com.uvc.gui.ComboBox;

import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class HeaderPanel extends JPanel {

    private ComboBox comboBox;

    public HeaderPanel() {
        super(new BorderLayout());
    }

    /** Empty space of vertical pixels above and below and horizontal pixels left and right. */
    public void setPadding(int vertical, int horizontal) {
        setBorder(BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal));
    }

    /** The header's combo box, the same one on every call. */
    public ComboBox getComboBox() {
        if (comboBox == null) {
            comboBox = new ComboBox();
        }
        return comboBox;
    }
}
