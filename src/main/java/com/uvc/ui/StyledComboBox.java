package com.uvc.ui;

import javax.swing.JComboBox;

/** The application's combo box: the current look and feel's combo box, used by table editors and forms. */
public class StyledComboBox extends JComboBox {

    public StyledComboBox() {
        super();
    }
}
