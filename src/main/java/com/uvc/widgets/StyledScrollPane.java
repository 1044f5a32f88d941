// The scroll pane of the chat input (a JScrollPane; the owner sets its policies and view).
package com.uvc.widgets;

import javax.swing.JScrollPane;

public class StyledScrollPane extends JScrollPane {

    public StyledScrollPane() {
        super();
    }
}
