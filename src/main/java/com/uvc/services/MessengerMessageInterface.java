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
}
