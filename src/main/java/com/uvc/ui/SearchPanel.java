// The application's plain panel: transparent unless asked to paint its own background.
package com.uvc.ui;

import javax.swing.JPanel;

public class SearchPanel extends JPanel {

    public SearchPanel() {
        this(false);
    }

    public SearchPanel(boolean opaque) {
        setOpaque(opaque);
    }
}
