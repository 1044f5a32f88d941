/*
 * Reports the end of a contact cell edit to AccessService.updateContactName with the editor's
 * current ContactNode. It passes true when the edit was cancelled and false when it was stopped.
 */
package app.contacts;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

class CellEditorHandler implements CellEditorListener {
    final AccessService owner;

    CellEditorHandler(AccessService table) {
        owner = table;
    }

    public void editingStopped(ChangeEvent event) {
        // The editor value is cast to ContactNode, so the editor must return that type.
        ContactNode node = (ContactNode) owner.cellEditor.getCellEditorValue();
        owner.updateContactName(false, node);
    }

    public void editingCanceled(ChangeEvent event) {
        ContactNode node = (ContactNode) owner.cellEditor.getCellEditorValue();
        owner.updateContactName(true, node);        
    }    
}
