// A flat button of the main tool bar (see ActionButton and ToolbarAction).
package com.uvc.widgets;

import com.uvc.ui.ActionButton;

public class ToolbarButton extends ActionButton {
}
