// Base of the program's plain panels (a JPanel with the default flow layout).
package com.uvc.gui;

import javax.swing.JPanel;

public class BasePanel extends JPanel {
}
