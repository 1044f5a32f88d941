/*
 * Forwards the window's activation, deactivation and closing events to the matching ChatWindow
 * methods. All other window events keep WindowAdapter's empty handlers.
 */
package app.chat;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowHandler extends WindowAdapter {
	final ChatWindow window;

	WindowHandler(ChatWindow window) {
		this.window = window;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		window.onWindowActivated(e);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		window.onWindowDeactivated(e);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		window.onWindowClosing(e);
	}
}
