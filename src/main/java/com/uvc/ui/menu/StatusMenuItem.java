// Menu item for one online status: the status icon and its name.
package com.uvc.ui.menu;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class StatusMenuItem extends JMenuItem {

    public StatusMenuItem(Icon icon, String text) {
        super(text, icon);
    }
}
