// A scroll pane for a tree or list (a ScrollContainer) drawn with a thin line border.
package com.uvc.h;

import com.uvc.ui.ScrollContainer;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.UIManager;

public class BorderedScrollPane extends ScrollContainer {

    public BorderedScrollPane() {
        Color line = UIManager.getColor("Separator.foreground");
        setBorder(BorderFactory.createLineBorder(line != null ? line : Color.gray));
    }
}
