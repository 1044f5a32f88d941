/*
 * Opens a file with the desktop's native handler. The action changes the tab's cursor and hands
 * this task to the thread pool, run does the opening, and runSwingUpdate resets the cursor.
 */
package app.chat;

import com.uvc.gui.BackgroundTask;
import com.uvc.ui.SwingTask;
import com.uvc.utils.UVCLogger;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class OpenFileTask implements SwingTask, ActionListener {
	private File file;
	final ChatLinePanel tab;

	OpenFileTask(ChatLinePanel tab, File file) {
		this.tab = tab;
		this.file = file;
	}

	public void actionPerformed(ActionEvent event) {
		this.tab.setCursor(Cursor.getPredefinedCursor(3));
		this.tab.application.getThreadPool().invokeInBackground(this);
	}

	public void run() {
		try {
			this.tab.application.getDesktopExtensions().openNativeFile(this.file, false);
		} catch (Throwable e) {
			UVCLogger.log(e, "ChatLinePanel.openNativeFile: " + e, false);

			// Fall back to opening the containing folder
			try {
				this.tab.application.getDesktopExtensions().openNativeFile(new File(this.tab.userPrefs.getDownloadDirectory()),
						false);
			} catch (Throwable ignored) {
				;
			}
		}

	}

	public void runSwingUpdate() {
		// A null cursor makes the tab use its parent's cursor again.
		this.tab.setCursor((Cursor) null);
	}
}
