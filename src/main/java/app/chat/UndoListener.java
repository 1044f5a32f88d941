/*
 * Records each undoable edit reported to it in the tab's undo manager and refreshes the host's
 * undo and redo state. Creating the listener first calls die on that manager.
 */
package app.chat;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

class UndoListener implements UndoableEditListener {
	final ChatLinePanel tab;

	public UndoListener(ChatLinePanel tab) {
		this.tab = tab;
		tab.undoManager.die();
		tab.host.updateUndoRedo();
	}

	public void undoableEditHappened(UndoableEditEvent event) {
		event.getEdit();
		this.tab.undoManager.addEdit(event.getEdit());
		this.tab.host.updateUndoRedo();
	}
}
