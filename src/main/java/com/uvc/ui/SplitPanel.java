// A side-by-side split pane with a thin divider.
package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

public class SplitPanel extends JSplitPane {

    public SplitPanel(int dividerSize, boolean oneTouchExpandable) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        setDividerSize(dividerSize);
        setOneTouchExpandable(oneTouchExpandable);
        setBorder(BorderFactory.createEmptyBorder());
    }
}
