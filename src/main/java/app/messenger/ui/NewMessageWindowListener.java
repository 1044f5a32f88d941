/*
 * Forwards a NewMessageDialog's window events: closing calls doClose(true), opening calls
 * onOpened, and each activation tells the detail panel it was shown.
 */
package app.messenger.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class NewMessageWindowListener extends WindowAdapter {
	final NewMessageDialog dialog;

	NewMessageWindowListener(NewMessageDialog newMessageDialog) {
		super();
		this.dialog = newMessageDialog;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		this.dialog.doClose(true);
	}

	@Override
	public void windowOpened(WindowEvent event) {
		this.dialog.onOpened();
	}

	@Override
	public void windowActivated(WindowEvent event) {
		this.dialog.getDetailPanel().componentShown();
	}
}
