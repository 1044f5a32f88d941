// A flat button of the main tool bar (see ToolbarAction).
package com.uvc.widgets;

import com.uvc.ui.ToolbarAction;

public class ToolbarButton extends ToolbarAction {
}
