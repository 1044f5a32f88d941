// A text field that shows a title (e.g. the subject of a message being read): read-only, no border,
// the parent's background showing through; its text can still be selected and copied.
package com.uvc.ui.controls;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public class TitleTextField extends JTextField {

    public TitleTextField() {
        setEditable(false);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
    }
}
