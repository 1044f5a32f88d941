/*
 * An action that makes its chat window select the next tab each time it fires.
 */
package app.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WindowAction extends AbstractAction {
	private final Object value;
	final ChatWindow window;

	WindowAction(ChatWindow window, Object value) {
		this.window = window;
		this.value = value;
	}

	public void actionPerformed(ActionEvent event) {
		this.window.selectNextTab();
	}
}
