package com.uvc.services;

/** The header of a message between users as the modules read it: who sent it to whom, the command and its flags. */
public interface MessengerMessageInterface {

    String getSubject();

    String getHandle();

    int getSrcUserIDCode();

    int getDestUserIDCode();

    int getCmd();

    int getMessageFlags();

    int getPriority();

    int getStatus();

    int getChannelID();

    int getChannelUserID();

    int getMessageVersion();

    boolean isMessageCmdRequest();

    /** The message's code in the database (0 while it is not stored). */
    int getDBCode();

    /** When the message was sent or, when the header carries no time, received. */
    java.util.Calendar getMessageDate();

    /** The size (hash) field of the header: the size of the message's attachments. */
    int getAttachmentsSize();
}
