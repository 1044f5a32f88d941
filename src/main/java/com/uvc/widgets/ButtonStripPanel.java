// The panel that holds a button strip.
package com.uvc.widgets;

import com.uvc.ui.SearchPanel;

public class ButtonStripPanel extends SearchPanel {
}
