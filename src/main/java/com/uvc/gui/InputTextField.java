// Single-line text input of the client's forms.
package com.uvc.gui;

import javax.swing.JTextField;

public class InputTextField extends JTextField {
}
