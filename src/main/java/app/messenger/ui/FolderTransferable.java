package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.gui.dnd.DragObject;

import javax.swing.tree.TreePath;

class FolderTransferable extends DragObject {

	FolderNode node;

	TreePath path;

	final FolderTree tree;

	FolderTransferable(FolderTree tree, AppContext application, FolderNode node,
					   TreePath path) {
		// call
		super(application);

		// store
		this.tree = tree;
		this.node = node;
		this.path = path;
	}

	@Override
	public void dragDropEnd(java.awt.dnd.DragSourceDropEvent dsde) {
		// call
		super.dragDropEnd(dsde);

		// clear drag
		tree.clearHover();
		tree.repaint();
	}

	public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
			throws java.awt.datatransfer.UnsupportedFlavorException {
		// check flavor
		if (flavor.equals(MailboxController.DRAG_NODE_FLAVOR))
			return this;
		else
			throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
	}

	public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
		if (flavor.equals(MailboxController.DRAG_NODE_FLAVOR))
			return true;
		else
			return false;
	}

	/**
	 * Returns the data flavors supported by this transferable object
	 */
	public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
		// return array with correct flavor
		java.awt.datatransfer.DataFlavor[] flavor = new java.awt.datatransfer.DataFlavor[1];
		flavor[0] = MailboxController.DRAG_NODE_FLAVOR;
		return flavor;
	}
}
