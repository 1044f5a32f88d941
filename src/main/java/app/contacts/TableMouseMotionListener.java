package app.contacts;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class TableMouseMotionListener extends MouseMotionAdapter {
    final ContactTable owner;

    TableMouseMotionListener(ContactTable table) {
        owner = table;
    }

    public void mouseMoved(MouseEvent event) {
        ContactTable.handleMouseMove(owner, event);
    }

}
