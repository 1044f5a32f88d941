// Told by the mail store when the messages of a watched folder change outside this client
// (new ones arrive, one is deleted or its flags change); a stopped listener is told nothing more.
package com.uvc.mail;

public interface MessageChangeListener {

    void onMessagesReceived(int count);

    void onMessageDeleted();

    void onMessageChanged(long currentFlags, boolean onServer, boolean forMe, boolean allowed);

    boolean isStopped();
}
