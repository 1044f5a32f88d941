// The drop-down menu of a tool bar menu button.
package com.uvc.ui;

public class ToolbarPopupMenu extends ContextPopupMenu {
}
