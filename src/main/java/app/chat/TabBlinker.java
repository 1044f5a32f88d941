/*
 * Flashes a chat's tab. It turns the tab orange, then every 500 ms, while the chat stays
 * unselected and still in the window, toggles the tab between no color and orange.
 */
package app.chat;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class TabBlinker implements ActionListener {
	private int blinkCount;
	private final ChatLinePanel chat;
	private final Timer timer;
	final ChatWindow window;

	TabBlinker(ChatWindow window, ChatLinePanel chat) {
		this.window = window;
		this.blinkCount = 0;
		this.timer = new Timer(500, this);

		this.chat = chat;
		window.tabs.setBackgroundAt(window.indexOfTab(chat), Color.orange);
		this.timer.start();
	}

	public void actionPerformed(ActionEvent event) {
		if (this.window.getSelectedChat() != this.chat && this.window.indexOfTab(this.chat) != -1) {
			++this.blinkCount;
			this.window.tabs
					.setBackgroundAt(this.window.indexOfTab(this.chat), this.blinkCount % 2 == 0 ? Color.orange : null);
			// Four ticks give null, orange, null and orange, so a full blink ends orange.
			// Selecting or removing the chat stops the timer and leaves the tab with whatever
			// color it has at that moment.
			if (this.blinkCount == 4) {
				this.timer.stop();
			}
		} else {
			this.timer.stop();
		}
	}
}
