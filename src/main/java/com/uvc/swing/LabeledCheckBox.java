// Check box with its label text.
package com.uvc.swing;

import javax.swing.JCheckBox;

public class LabeledCheckBox extends JCheckBox {

    public LabeledCheckBox(String text) {
        super(text);
    }
}
