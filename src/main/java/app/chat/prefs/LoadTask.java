/*
 * Runs in the background to reload the model's rows off the Swing thread, then refreshes the table
 * and clears the wait cursor on the Swing thread.
 */
package app.chat.prefs;

import com.uvc.gui.BackgroundTask;

class LoadTask implements BackgroundTask {
	final SafeSendersPanel panel;

	LoadTask(SafeSendersPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		//load data
		panel.model.loadRows(false);
	}

	@Override
	public void runSwingUpdate() {
		//refresh view to show data
		panel.model.fireTableDataChanged();
		panel.parentDialog.setCursor(null);
	}
}
