package com.uvc.gui;

/**
 * The application's undo history of user operations (moving, flagging messages ...), on top of the
 * Swing undo manager.
 */
public class UndoManager extends javax.swing.undo.UndoManager {

    /**
     * Records that the operation just done cannot be undone: the edits before it no longer apply to
     * the changed data, so the history is emptied.
     */
    public synchronized void setLastOperationNotUndoableEdit() {
        discardAllEdits();
    }
}
