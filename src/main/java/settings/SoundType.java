package settings;

/**
 * The events that play a sound; each has its own sound setting.
 */
public enum SoundType {
    CHAT, ONLINE, CHAT_BEEP, INSTANT_MESSAGE, MESSAGE_SENT, NEW_MESSAGES, ALERT, REQUEST
}
