// A one-line text field of a form (dialog fields laid out with their labels).
package com.uvc.ui;

import javax.swing.JTextField;

public class FormTextField extends JTextField {

    public FormTextField() {
        super();
    }
}
