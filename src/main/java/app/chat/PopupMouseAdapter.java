/*
 * Forwards press and release events on the history table's scroll pane to the panel. The panel
 * shows the tag popup there when the event is a popup trigger.
 */
package app.chat;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseAdapter extends MouseAdapter {
    final MessageHistoryPanel owner;

    PopupMouseAdapter(MessageHistoryPanel panel) {
        owner = panel;
    }

    public void mousePressed(MouseEvent event) {
        owner.handlePressPopup(event);
    }

    public void mouseReleased(MouseEvent event) {
        owner.handleReleasePopup(event);
    }
}
