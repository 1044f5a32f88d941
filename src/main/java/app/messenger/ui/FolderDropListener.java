package app.messenger.ui;

import com.uvc.gui.FlatPanel;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

class FolderDropListener extends FlatPanel implements DropTargetListener {

	final FolderTree tree;

	FolderDropListener(FolderTree tree) {
		// call super
		super(false, false);

		// create drop target and assign drop handler
		this.tree = tree;
		tree.dropTarget = new DropTarget(this, this);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// nothing to do
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		tree.dragOver(dtde);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// nothing to do
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		tree.dragExit(dte);
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		tree.drop(dtde);
	}
}
