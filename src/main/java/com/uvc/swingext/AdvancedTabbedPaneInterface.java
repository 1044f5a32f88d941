// A tabbed pane with extras: a close button on each tab, a component after the tabs, bold active
// tab, selection by right click and reordering by dragging. getTabbedPane is the component itself.
package com.uvc.swingext;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public interface AdvancedTabbedPaneInterface {

    JTabbedPane getTabbedPane();

    /** Shows the component after the last tab. */
    void setTabTrailingComponent(JComponent component);

    void setTabStyle(int style);

    void setBoldActiveTab(boolean bold);

    void setShowCloseButton(boolean show);

    void setRightClickSelect(boolean select);

    void setTabReorderingAllowed(boolean allowed);

    /** The action a tab's close button fires; the event's id is the index of the tab. */
    void setCloseAction(Action action);
}
