// A check box drawn on its panel's background, without a focus frame.
package com.uvc.ui;

import javax.swing.JCheckBox;

public class StyledCheckBox extends JCheckBox {

    public StyledCheckBox() {
        setOpaque(false);
        setFocusPainted(false);
    }

    public StyledCheckBox(String text) {
        this();
        setText(text);
    }
}
