// A check box of the option pages: the same check box as StyledCheckBox (panel background, no focus frame).
package com.uvc.ui;

public class CheckBox extends StyledCheckBox {

    public CheckBox() {
        super();
    }
}
