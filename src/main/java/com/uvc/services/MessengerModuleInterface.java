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

    /** The user with this code (or, for code 0, this address); a placeholder entry when not on a list. */
    UserInfoData getUserInfoDataFromCode(int userCode, String address);

    /** Whether the signed-in user may send messages to this user (the user is on one of the lists). */
    boolean canSendMessageToUser(int userCode);

    /** The menu items (JComponents) the messenger offers for the user; null when it does not know the user. */
    java.util.List getBuddyMenuItems(int userCode, int type, String address);

    /** The online state of a user (type and address as the callers pass them). */
    com.uvc.data.UserAvailabilityData getUserAvailability(int userCode, int type, String address);

    /**
     * How the server routes a command, as a set of flag bits sent in the message header: to the
     * user, through the real-time server (optionally encrypted), or kept (saved as a mail message).
     * The sender may add IGNOREUSERNOTFOUND to the set it is given, so the shared sets below keep it.
     */
    final class MessageFlags {

        /** One flag bit. ENCRYPTED is the header's encrypted-body bit (0x200). */
        public enum MessageFlag {
            REALTIMESERVER(1), SAVEMESSAGE(2), IGNOREUSERNOTFOUND(8), ENCRYPTED(0x200);

            final int bit;

            MessageFlag(int bit) {
                this.bit = bit;
            }
        }

        public static final MessageFlags DEFAULT = new MessageFlags();
        public static final MessageFlags REALTIMESERVER = new MessageFlags(MessageFlag.REALTIMESERVER);
        public static final MessageFlags ENCRYPTEDREALTIMESERVER = new MessageFlags(MessageFlag.REALTIMESERVER, MessageFlag.ENCRYPTED);
        public static final MessageFlags SAVEMESSAGE = new MessageFlags(MessageFlag.SAVEMESSAGE);

        private volatile int value;

        private MessageFlags(MessageFlag... flags) {
            for (MessageFlag flag : flags) {
                value |= flag.bit;
            }
        }

        public boolean isFlagSet(MessageFlag flag) {
            return (value & flag.bit) != 0;
        }

        public synchronized void addFlag(MessageFlag flag) {
            value |= flag.bit;
        }

        /** The bits as the message header carries them. */
        public int getFlagValue() {
            return value;
        }

        /** A new flag set holding the same flags, to add flags to without changing this one. */
        public MessageFlags copy() {
            MessageFlags copy = new MessageFlags();
            copy.value = value;
            return copy;
        }
    }

    /** The status a command message is sent with; APPROVED and DECLINED answer a request. */
    enum MessageStatus { DEFAULT, APPROVED, DECLINED }

    /**
     * Sends command cmd with subject and text (and optional data) to the user destUserCode;
     * synchronous waits until it is sent. False when it could not be sent.
     */
    boolean sendMessageCmd(int destUserCode, int cmd, MessageFlags flags, MessageStatus status, String subject,
            String message, byte[] data, int dataLength, boolean synchronous);
}
