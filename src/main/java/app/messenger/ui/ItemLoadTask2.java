/*
 * Loads one message: it tries messageActions.findMessage first and falls back to
 * MessageData.loadMessage only on null, then updates its flags; runSwingUpdate hides the busy
 * overlay, shows any found message and restores the default cursor.
 */
package app.messenger.ui;

class ItemLoadTask2 implements com.uvc.ui.SwingTask {
	private MessageData loadedItem;
	final int folderCode;
	final int itemCode;
	final MessageDetailPanel composer;
	
	ItemLoadTask2(MessageDetailPanel composer, int folderCode, int itemCode) {
		super();
		this.composer = composer;
		this.folderCode = folderCode;
		this.itemCode = itemCode;
		this.loadedItem = null;
	}

	@Override
	public void run() {
		this.loadedItem = this.composer.messageActions.findMessage(-1,
				this.folderCode, this.itemCode);
		if (this.loadedItem == null) {
			// loadMessage takes the item code before the folder code.
			this.loadedItem = MessageData.loadMessage(this.composer.messageActions,
					this.itemCode, this.folderCode);
		}

		this.composer.messageActions.updateMessageFlags(this.loadedItem, 0, false);
	}

	@Override
	public void runSwingUpdate() {
		this.composer.busyOverlay.setVisible(false);
		if (this.loadedItem != null) {
			this.composer.showMessage(this.loadedItem);
		}

		this.composer.setCursor(null);
	}
}
