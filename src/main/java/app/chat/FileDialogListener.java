/*
 * Handles two kinds of callback for a chat tab. One is a confirmation dialog result, keyed by
 * action code, where result 0 means go ahead. The other is approval from a file chooser, which
 * either saves the history text or sends the chosen files, depending on the mode given at
 * construction. A listener built without a mode has mode 0, which matches neither branch.
 */
package app.chat;

import com.uvc.data.MessageRecipientData;
import com.uvc.ui.DialogResultListener;
import com.uvc.widgets.UVCFileChooser;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

class FileDialogListener implements DialogResultListener, ActionListener {
	static final int ACTION_SEND_TO = 1;
	static final int ACTION_SHOW = 2;
	static final int MODE_SAVE_TEXT = 10;
	static final int MODE_SEND_FILE = 11;
	static final int RESULT_LIMIT = 100;
	private int mode;
	final ChatLinePanel tab;

	FileDialogListener(ChatLinePanel tab) {
		this.tab = tab;
	}

	FileDialogListener(ChatLinePanel tab, int mode) {
		this.tab = tab;
		this.mode = mode;
	}

	public void onDialogResult(int action, int result) {
		if (action == ACTION_SEND_TO && result == 0) {
			ArrayList recipients = new ArrayList();
			// The new message window is addressed to the chat partner and prefilled with the
			// unsent input text.
			recipients.add(new MessageRecipientData(0, this.tab.chatTarget.toUserInfo()));
			this.tab.session.openMessageWindow(recipients, null, this.tab.inputPane.getText(), false);
		}

		if (action == ACTION_SHOW && result == 0) {
			this.tab.closeChat(true);
		}

	}

	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("ApproveSelection")) {
			UVCFileChooser chooser = (UVCFileChooser) event.getSource();
			if (this.mode == 10) {
				try {
					File file = chooser.getSelectedFile();
					// A .txt extension is added only to a new file whose name has no dot. For
					// example, notes becomes notes.txt, while notes.log, or a notes file that
					// already exists, is written under its own name.
					if (!file.exists() && file.getName().indexOf('.') == -1) {
						file = new File(file.getPath() + ".txt");
					}

					FileWriter writer = new FileWriter(file);
					Throwable primary = null;

					try {
						writer.write(this.tab.historyPane.getText());
					} catch (Throwable e) {
						primary = e;
						throw e;
					} finally {
						if (writer != null) {
							// If closing fails after a write has failed, the close error is
							// attached to the write error as suppressed instead of replacing it.
							if (primary != null) {
								try {
									writer.close();
								} catch (Throwable closeError) {
									primary.addSuppressed(closeError);
								}
							} else {
								writer.close();
							}
						}

					}

					// This line is reached only after a successful write and close, because any
					// exception jumps to the logging handler.
					this.tab.savePath = file.getAbsolutePath();
				} catch (Throwable e) {
					UVCLogger.log(e, null, true);
				}
			} else if (this.mode == 11) {
				// The files are stored before sendText runs. lastMessage and the status text
				// change only when sendText reports success.
				this.tab.pendingFiles = chooser.getSelectedFiles();
				if (this.tab.sendText("UVCSendFileCommand", false)) {
					this.tab.lastMessage = Calendar.getInstance();
					this.tab.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
							"Establishing_file_transfer_connection._Please_wait..."), false);
				}
			}
		}

	}
}
