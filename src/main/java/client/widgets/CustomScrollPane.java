// The scroll pane of the history and detail views (a JScrollPane; the owner sets its policies and view).
package client.widgets;

import javax.swing.JScrollPane;

public class CustomScrollPane extends JScrollPane {

    public CustomScrollPane() {
        super();
    }
}
