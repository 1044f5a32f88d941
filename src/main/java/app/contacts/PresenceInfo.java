/*
 * Per-contact session record holding parallel id, value and flag arrays of one size, a port, a
 * connection and an optional waiting dialog. The ids are ports taken from the owning PortAllocator
 * and go back to it in flushValues. buildLine caches its last output, which close sends to the
 * contact's ChatContactList after flushing the ports and removing this record from the owner's
 * session list. Dialog changes go through ChatWindowTask on the Swing event thread.
 */
package app.contacts;

import app.contacts2.ChatContactList;
import app.messenger.broadcast.WaitingDialog;

import media.session.SessionHandle;
import media.session.SessionListener;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

class PresenceInfo implements SessionListener {
    
	/**
	 * Holds the port numbers that flushValues hands back to the owner's releasePort.
	 */
	int[] itemIds;
    
	int[] itemValues;
    
	boolean[] itemFlags;
    
	private PortAllocator owner;
    
	WaitingDialog chatWindow;
    
	private String lastText;
    
	SessionHandle connection;
    
	ContactNode contact;
    
	int port;

    
	PresenceInfo(PortAllocator owner, ContactNode contact, int count, int port) {
	        this.owner = owner;
	        this.contact = contact;
	        this.port = port;
	        this.itemIds = new int[count];
	        this.itemValues = new int[count];
	        this.itemFlags = new boolean[count];
	    }

    
	void setConnection(SessionHandle connection) {
	        this.connection = connection;
	    }

    
	/**
	 * Releases every id slot, including slots never filled; releasePort only acts when the
	 * allocator is in localOnly mode or the port lies in its pool.
	 */
	void flushValues() {
	        PortAllocator allocator = this.owner;
	        int[] ids = this.itemIds;

	        for(int i = 0; i < ids.length; ++i) {
	            allocator.releasePort(ids[i]);
	        }

	    }

    
	/**
	 * Appends each id or value after a tab; e.g. prefix "P" with ids {6970, 6972} gives
	 * "P\t6970\t6972". The result is kept in lastText for close.
	 */
	String buildLine(String prefix, boolean useValues) {
	        StringBuilder builder = new StringBuilder(prefix);
	        int[] ids = this.itemIds;

	        for(int i = 0; i < ids.length; ++i) {
	            if (useValues) {
	                builder.append('\t').append(this.itemValues[i]);
	            } else {
	                builder.append('\t').append(this.itemIds[i]);
	            }
	        }

	        this.lastText = builder.toString();
	        return this.lastText;
	    }

    
	public void showChatWindow(Frame frame, boolean hide, String text) {
	        // Deferred with invokeLater so the dialog is only touched on the event thread,
	        // whatever thread calls this.
	        SwingUtilities.invokeLater( (new ChatWindowTask(this, hide, frame,
					text)));
	    }

    
	public void close() {
	        this.flushValues();
	        // The loop breaks right after removing, so the iterator is never advanced past the
	        // change to the list.
	        for (PresenceInfo session : (ArrayList<PresenceInfo>) this.owner.sessions) {
	            if (session == this) {
	                this.owner.sessions.remove(session);
	                ((ChatContactList) this.contact.getAccount())
							.sendMessage("", this.lastText, false, this.contact.getUserId(),
									73);
	                break;
	            }
	        }
	    }

    
	/**
	 * False when no dialog exists; otherwise reports the dialog's cancelled state.
	 */
	public boolean isChatOpen() {
	        return this.chatWindow == null ? false : this.chatWindow.isCancelled();
	    }
}
