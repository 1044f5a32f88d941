package app.contacts;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

class CellEditorHandler implements CellEditorListener {
    final ContactTable owner;

    CellEditorHandler(ContactTable table) {
        owner = table;
    }

    public void editingStopped(ChangeEvent event) {
        ContactNode node = (ContactNode) owner.cellEditor.getCellEditorValue();
        ContactTable.finishEditing(owner, false, node);
    }

    public void editingCanceled(ChangeEvent event) {
        ContactNode node = (ContactNode) owner.cellEditor.getCellEditorValue();
        ContactTable.finishEditing(owner, true, node);        
    }    
}
