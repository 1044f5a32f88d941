/*
 * Wraps one incoming messenger request together with its decoded text and an optional header. The
 * package-private constructor decrypts the request body and then parses the raw text with the same
 * key, while the public constructor stores the raw text as it is.
 */
package app.chat;

import com.uvc.data.UserInfoData;
import com.uvc.services.MessengerMessageInterface;

import messenger.protocol.ChannelRequest;
import crypto.cipher.MessageCipher;

public class ChatMessage {
	public messenger.protocol.ChannelRequest message = new messenger.protocol.ChannelRequest();
	public String text;
	public String header;
	public UserInfoData userInfo;

	public ChatMessage(MessengerMessageInterface source, String raw) {
		this.message.load(source);
		this.setText(raw);
	}

	ChatMessage(MessengerMessageInterface source, UserInfoData userInfo, int key, String raw) {
		this.message.load(source);
		this.userInfo = userInfo;
		if ((this.message.flags & 512) > 0 && this.message.body.length() > 0 && source.getMessageVersion() >= 300
				&& !source.isMessageCmdRequest()) {
			this.message.body = MessageCipher.decrypt(this.message.body, this.message.srcUserId, key, 128);
		}

		// A null raw leaves both text and header null.
		if (raw != null) {
			this.parseMessage(raw, key);
		}

	}

	/**
	 * Strips the UVC10 prefix, decrypts when flag bit 512 is set, and then splits off the header.
	 * If bit 1024 is set but there is no CR, header keeps its earlier value and the whole content
	 * becomes the text.
	 */
	public final void parseMessage(String raw, int key) {
		String content = raw;
		if (raw.startsWith("UVC10 ")) {
			content = raw.substring("UVC10 ".length());
		}

		if ((this.message.getMessageFlags() & 512) > 0) {
			content = MessageCipher.decrypt(content, this.message.getSrcUserIDCode(), key, 128);
		}

		// With flag 0x400 the text before the first CR is a separate header
		if ((this.message.getMessageFlags() & 1024) > 0) {
			int separator = content.indexOf(13);
			if (separator != -1) {
				this.header = content.substring(0, separator);
				content = content.substring(separator + 1);
			}
		}

		this.setText(content);
	}

	public final void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	public ChannelRequest getMessage() {
		return this.message;
	}
}
