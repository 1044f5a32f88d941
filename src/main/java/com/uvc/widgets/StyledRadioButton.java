// A radio button drawn on its panel's background, without a focus frame.
package com.uvc.widgets;

import javax.swing.JRadioButton;

public class StyledRadioButton extends JRadioButton {

    public StyledRadioButton() {
        setOpaque(false);
        setFocusPainted(false);
    }
}
