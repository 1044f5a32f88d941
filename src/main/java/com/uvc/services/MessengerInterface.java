package com.uvc.services;

/** The messenger module as the session sees it: the receiver of the messages the server relays. */
public interface MessengerInterface {

    void newMessage(MessengerMessageInterface message, String text, byte[] data);

    void newIMPresenceMessage(MessengerMessageInterface message, String text);

    void newChatlineMessage(MessengerMessageInterface message, String text);
}
