// A text field that shows a folder or file path (the dialog marks a path that is not usable in red).
package com.uvc.ui.fields;

import javax.swing.JTextField;

public class PathField extends JTextField {

    public PathField() {
        super();
    }
}
