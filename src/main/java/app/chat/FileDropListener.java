/*
 * Lets files be dropped onto a chat tab so they are sent. dragOver accepts file-list or string
 * data unless the application's current drag object is a DragPayload that comes from a
 * FileItemButton. drop then stores a dropped file list in the tab's pendingFiles and sends the
 * file command, the same way the file chooser's send mode does.
 */
package app.chat;

import common.dnd.DragPayload;
import com.uvc.utils.LocaleUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Calendar;
import java.util.List;

class FileDropListener implements DropTargetListener {
	final ChatLinePanel tab;

	FileDropListener(ChatLinePanel tab) {
		this.tab = tab;
	}

	public void dragEnter(DropTargetDragEvent event) {
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void dragOver(DropTargetDragEvent event) {
		DragPayload payload = null;
		if (this.tab.application.getDragObject() instanceof DragPayload) {
			payload = (DragPayload) this.tab.application.getDragObject();
		}

		// File buttons dragged out of a chat cannot be dropped back onto it
		if ((payload == null || !(payload.source instanceof FileItemButton))
				&& (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
						|| event.isDataFlavorSupported(DataFlavor.stringFlavor))) {
			event.acceptDrag(event.getDropAction());
		} else {
			event.rejectDrag();
		}

	}

	public void dropActionChanged(DropTargetDragEvent event) {
	}

	public void drop(DropTargetDropEvent event) {
		try {
			Transferable transferable = event.getTransferable();
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				// dropComplete is signalled as soon as the data has been read, before the send
				// starts.
				event.acceptDrop(2);
				List files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				event.getDropTargetContext().dropComplete(true);
				// The array is sized exactly to the list, so toArray fills this array in place.
				this.tab.pendingFiles = new File[files.size()];
				files.toArray(this.tab.pendingFiles);
				if (this.tab.sendText("UVCSendFileCommand", false)) {
					this.tab.lastMessage = Calendar.getInstance();
					this.tab.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
							"Establishing_file_transfer_connection._Please_wait..."), false);
				}
			} else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				event.acceptDrop(2);
				String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
				event.getDropTargetContext().dropComplete(true);
			} else {
				event.rejectDrop();
			}
		} catch (Throwable e) {
			event.rejectDrop();
		}

	}
}
