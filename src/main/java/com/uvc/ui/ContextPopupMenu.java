// A plain right-click popup menu of a window or panel (its items are added by the owner).
package com.uvc.ui;

import javax.swing.JPopupMenu;

public class ContextPopupMenu extends JPopupMenu {

    public ContextPopupMenu() {
        super();
    }
}
