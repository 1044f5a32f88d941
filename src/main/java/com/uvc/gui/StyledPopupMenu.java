// Pop-up menu of the client's look; the base of the context menus.
package com.uvc.gui;

import javax.swing.JPopupMenu;

public class StyledPopupMenu extends JPopupMenu {
}
