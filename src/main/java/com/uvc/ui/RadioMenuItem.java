// Radio-button menu item for an action.
package com.uvc.ui;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class RadioMenuItem extends JRadioButtonMenuItem {

    public RadioMenuItem() {
    }

    public RadioMenuItem(Action action) {
        super(action);
    }
}
