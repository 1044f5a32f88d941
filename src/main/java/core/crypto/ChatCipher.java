package core.crypto;

import crypto.cipher.MessageCipher;

/** The cipher of chat history lines: the message cipher under the name the chat code uses. */
public class ChatCipher extends MessageCipher {
}
