// The application's plain combo box (the look's own).
package com.uvc.gui;

import javax.swing.JComboBox;

public class ComboBox extends JComboBox {

    public ComboBox() {
        super();
    }
}
