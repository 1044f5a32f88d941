// A flat button that performs an action, as in a tool bar.
package com.uvc.ui;

import javax.swing.Action;
import javax.swing.JButton;

public class ToolbarAction extends JButton {

    public ToolbarAction() {
        setFocusable(false);
    }

    public ToolbarAction(Action action) {
        super(action);
        setFocusable(false);
    }
}
