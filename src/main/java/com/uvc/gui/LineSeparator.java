// Separator line between parts of a panel.
package com.uvc.gui;

import javax.swing.JSeparator;

public class LineSeparator extends JSeparator {
}
