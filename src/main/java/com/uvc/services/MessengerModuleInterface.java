// The messenger module as the other modules use it: the user lists it keeps.
package com.uvc.services;

import com.uvc.data.UserInfoData;

public interface MessengerModuleInterface {

    /**
     * Which users: all, the program's users (kept current, or the cached copy), or the users who
     * have the signed-in user on their list.
     */
    enum UserInfoType { ALLLIST, UVCLIST, UVCLISTSTATIC, UVCREVERSELIST }

    UserInfoData[] getUserInfoData(UserInfoType type);

    /** How the server routes a command: to the user, through the real-time server (optionally encrypted), or kept. */
    enum MessageFlags { DEFAULT, REALTIMESERVER, ENCRYPTEDREALTIMESERVER, SAVEMESSAGE }

    /** The status a command message is sent with. */
    enum MessageStatus { DEFAULT }

    /**
     * Sends command cmd with subject and text (and optional data) to the user destUserCode;
     * synchronous waits until it is sent. False when it could not be sent.
     */
    boolean sendMessageCmd(int destUserCode, int cmd, MessageFlags flags, MessageStatus status, String subject,
            String message, byte[] data, int dataLength, boolean synchronous);
}
