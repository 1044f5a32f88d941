package com.uvc.ui;

import javax.swing.JComboBox;

/** A combo box in the application's look: not focusable by mouse clicks, so a table editor keeps the focus. */
public class StyledComboBox extends JComboBox {

    public StyledComboBox() {
        setFocusable(true);
        setRequestFocusEnabled(false);
    }
}
