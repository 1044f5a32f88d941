/*
 * Event-thread task that closes or shows and updates a session's waiting dialog. Its visible flag
 * receives the hide argument from showChatWindow.
 */
package app.contacts;

import app.messenger.broadcast.WaitingDialog;

import java.awt.Frame;

class ChatWindowTask implements Runnable {
    
	final Frame frame;
    
	final boolean visible;
    
	final String text;
    
	final PresenceInfo session;

    
	ChatWindowTask(PresenceInfo session, boolean visible, Frame frame, String text) {
	        this.session = session;
	        this.visible = visible;
	        this.frame = frame;
	        this.text = text;
	    }

	    public void run() {
	        // A true flag closes and forgets a shown dialog; false creates the dialog once, then
	        // replaces its message on every run.
	        if (this.visible) {
	            if (this.session.chatWindow != null && this.session.chatWindow.isVisible()) {
	                this.session.chatWindow.dispose();
	                this.session.chatWindow = null;
	            }
	        } else {
	            if (this.session.chatWindow == null) {
	                this.session.chatWindow = new WaitingDialog(this.frame, false);
	                this.session.chatWindow.setVisible(true);
	            }

	            this.session.chatWindow.setMessage(this.text);
	        }

	    }
}
