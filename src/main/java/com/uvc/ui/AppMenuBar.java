// The menu bar of the application's own windows (a chat window's File, Edit, Actions, Window and Help menus).
package com.uvc.ui;

import javax.swing.JMenuBar;

public class AppMenuBar extends JMenuBar {

    public AppMenuBar() {
        super();
    }
}
