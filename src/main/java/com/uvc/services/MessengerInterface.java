package com.uvc.services;

/** The messenger module as the session sees it: the receiver of the messages the server relays. */
public interface MessengerInterface {

    void newMessage(MessengerMessageInterface message, String text, byte[] data);

    void newIMPresenceMessage(MessengerMessageInterface message, String text);

    void newChatlineMessage(MessengerMessageInterface message, String text);

    /** The connection to the server came back after a loss; listeners that keep no connection state ignore it. */
    default void reconnectNotify() {
    }

    /** The user switched to working offline (true) or back online (false); ignored by default. */
    default void onWorkingOfflineOnline(boolean offline) {
    }
}
