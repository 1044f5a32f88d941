/*
 * Passes every mouse move over the table to AccessService.updateCursor with the event, so the
 * cursor can be set for the pointer's position.
 */
package app.contacts;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class TableMouseMotionListener extends MouseMotionAdapter {
    final AccessService owner;

    TableMouseMotionListener(AccessService table) {
        owner = table;
    }

    public void mouseMoved(MouseEvent event) {
        owner.updateCursor(event);
    }

}
