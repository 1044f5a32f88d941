// The "Window" menu of one of the application's windows: it lists the application's open windows
// (choosing one brings it to the front) and may hold the window's "Always on Top" item.
package com.uvc.services;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public interface WindowMenuInterface {

    /** The menu, for the window's menu bar. */
    JMenu getWindowMenu();

    /** The item that keeps the window above the others (action command "StayOnTopAction"); null when the menu has none. */
    JCheckBoxMenuItem getStayOnTopMenuItem();

    /** Shows the window's changed title in the Window menus of all windows. */
    void updateWindowMenuName();

    /** The window has closed: it leaves the other windows' menus. */
    void releaseWindowMenu();
}
