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
