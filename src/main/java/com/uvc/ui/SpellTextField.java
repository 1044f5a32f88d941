// The one-line text field of the compose window that the spell checker works on (see the window's spell checker).
package com.uvc.ui;

import javax.swing.JTextField;

public class SpellTextField extends JTextField {
}
