/*
 * A read-only, drag-enabled history view that can tell whether it is scrolled near the end and can
 * scroll itself there, either at once or later on the event thread.
 */
package app.chat;

import com.uvc.gui.PrintableEditor;
import com.uvc.utils.UVCLogger;

import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.SwingUtilities;

class HistoryPane extends PrintableEditor implements Runnable {
	private boolean scrolling = false;
	private int lastSelectionStart;
	private int lastSelectionEnd;
	final ChatLinePanel tab;

	HistoryPane(ChatLinePanel tab) {
		this.tab = tab;
		this.setDisplayOnly(true);
		this.setDragEnabled(true);
	}

	boolean isAtBottom() {
		BoundedRangeModel model = this.tab.historyScrollPane.getVerticalScrollBar().getModel();
		// The view counts as at the bottom when it is within 20 units of the end. With maximum
		// 1000 and extent 300, that is any value above 680.
		return model.getValue() > model.getMaximum() - model.getExtent() - 20;
	}

	void scrollToBottomNow() {
		try {
			this.scrolling = true;
			Rectangle rect = this.modelToView(this.tab.historyDocument.getLength());
			if (rect != null) {
				// Calls the superclass directly because this class's override skips scrolling when
				// nothing is selected.
				super.scrollRectToVisible(rect);
			}

			this.scrolling = false;
		} catch (Throwable e) {
			UVCLogger.log(e, "ChatLinePanel.scrollToBottom: " + e, false);
		}

	}

	void requestScrollToBottom() {
		SwingUtilities.invokeLater(this);
	}

	public void run() {
		this.scrollToBottomNow();
	}

	// Automatic scrolling only follows a selection that has changed
	public void scrollRectToVisible(Rectangle rect) {
		// With no selection nothing scrolls, and a selection that has already been scrolled to
		// once is not followed again.
		if (this.getSelectionStart() == this.getSelectionEnd()) {
			return;
		}
		if (this.getSelectionStart() != this.lastSelectionStart || this.getSelectionEnd() != this.lastSelectionEnd) {
			this.lastSelectionStart = this.getSelectionStart();
			this.lastSelectionEnd = this.getSelectionEnd();
			super.scrollRectToVisible(rect);
		}
	}
}
