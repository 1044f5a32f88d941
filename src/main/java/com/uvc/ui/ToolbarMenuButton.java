// A tool bar button that drops down a menu (see ToolbarToggleButton for split and not split).
package com.uvc.ui;

import com.uvc.widgets.ToolbarToggleButton;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class ToolbarMenuButton extends ToolbarToggleButton {

    public ToolbarMenuButton(Action action) {
        super(action);
    }

    public ToolbarMenuButton(Action action, JPopupMenu popupMenu, boolean split) {
        super(action, popupMenu, split);
    }
}
