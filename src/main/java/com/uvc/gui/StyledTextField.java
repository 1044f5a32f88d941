// The text field of the preference pages: the look's text field with the dialogs' font.
package com.uvc.gui;

import javax.swing.JTextField;
import javax.swing.UIManager;

public class StyledTextField extends JTextField {

    public StyledTextField() {
        java.awt.Font font = UIManager.getFont("Label.font");
        if (font != null) {
            setFont(font);
        }
    }
}
