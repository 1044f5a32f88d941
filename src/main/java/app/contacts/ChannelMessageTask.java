/*
 * Answers an incoming channel message. run builds a reply body, waits for the server connection,
 * connects to the host:port found in the message text when it has one and sends a ChannelRequest.
 * runSwingUpdate reads the response that run leaves, offers the chat to an existing window or opens
 * a new one, then sends an acknowledgement to the sender. run must therefore finish before
 * runSwingUpdate. If the wait times out, response stays null, the request goes out with command 20
 * over the local user's chat result, no acknowledgement is sent, and the Swing step does nothing.
 */
package app.contacts;

import com.uvc.ui.SwingTask;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;

import protocol.channel.ChatResult;
import messenger.protocol.ChannelRequest;

import app.chat.BubbleStyle;
import app.chat.ChatLinePanel;
import app.contacts2.ChatContactList;

class ChannelMessageTask implements SwingTask {
    final String messageText;
    final MessengerMessageInterface message;
    final ContactTreeController owner;
    /**
     * Null until run sets it; still null after a timeout, which turns the Swing update into a
     * no-op.
     */
    private ChatResult response;

    ChannelMessageTask(ContactTreeController owner, String messageText, MessengerMessageInterface message) {
        this.owner = owner;
        this.messageText = messageText;
        this.message = message;
        this.response = null;
    }

    @Override
    public void run() {
        boolean timedOut = false;
        // The body always starts with "V2\r".
        StringBuilder builder = new StringBuilder("V2\r");
        String[] parts;
        // 13 is a carriage return. When the incoming text has one, a line
        // "userIdCode\tscreenName\tlocalName\r" goes before the stripped bubble header.
        if (this.messageText.indexOf(13) != -1) {
            builder.append(this.owner.localUser.getUserIDCode()).append('\t')
					.append(this.owner.presenceManager.userPrefs.myName)
					.append('\t');
        	builder.append(this.owner.presenceManager.getLocalUserName()).append('\r');
        }
		builder.append(BubbleStyle.stripHeader(this.owner.presenceManager.userPrefs.chatStyle));

        
        // Polls every 500 ms and sets timedOut after 50 completed sleeps, about 25 seconds. A
        // sleep that returns false ends the wait without a timeout.
        int attempts = 0;
        
        // Wait for the server connection, giving up after 50 polls
        while(this.owner.presenceManager.getServerConnection() == null) {
        	if (SystemUtils.sleep(500L)) {
        		++attempts;
        		if (attempts > 50) {
        			timedOut = true;
        			break;
        		}
        		continue;
        	}
        	break;
        }

        // Defaults are flags 4 and command 11; a timeout changes the command to 20, and a missing
        // response or incoming command 13 changes the flags to 12.
        int flags = 4;
        int cmd = 11;
        if (!timedOut) {
            // Needs at least three CR-separated parts; the second is host:port, e.g.
            // "x\rhost:5000\ry" gives host "host" and port 5000 (58 is ':').
            parts = StringUtils.split(this.messageText, '\r');
            if (parts.length > 2) {
            	String address = parts[1];
            	int colon = address.indexOf(58);
                int port = NumberUtils.parseInt(address.substring(colon + 1), 0);
                boolean channelFlag = false;
                if (parts.length > 3) {
                    // The first tab field of the fourth part is read as an int, and bit 512 sets
                    // the channel flag; e.g. "513\t..." gives true.
                    parts = StringUtils.split(parts[3], '\t');
                    channelFlag = (NumberUtils.parseInt(parts[0], 0) & 512) > 0;
                }

                if (colon != -1 && this.owner.presenceManager.getServerConnection() != null) {
                    this.response = this.owner.presenceManager.getServerConnection()
						.openSession(address.substring(0, colon),
								port, channelFlag, this.message.getChannelID(),
								this.message.getChannelUserID());
                }
            }

            if (this.response == null || this.message.getCmd() == 13) {
                flags = 12;
            }
        } else {
            cmd = 20;
        }

        // For command 13 with a live connection the request goes over the new channel; otherwise
        // over the local user's chat result.
        if (this.message.getCmd() == 13 && this.response != null) {
        	ChatContactList
					.sendMessageVia(new ChannelRequest("",
							this.owner.presenceManager.userPrefs.myName,
							this.owner.localUser.getUserIDCode(),
							this.message.getChannelUserID(), cmd, 0L, this.message
									.getChannelUserID(),
							this.message.getChannelID(), flags, 16),
							builder.toString(), false, this.response);
        } else {
        	ChatContactList
					.sendMessageVia(new ChannelRequest("",
							this.owner.presenceManager.userPrefs.myName,
							this.owner.localUser.getUserIDCode(),
							this.message.getChannelUserID(), cmd, 0L, this.message
									.getChannelUserID(),
							this.message.getChannelID(), flags, 16),
							builder.toString(), false, this.owner.localUser.getChatResult());
        }

        if (!timedOut) {
            if (this.response == null) {
                // Falls back to the local chat result so the Swing update still has a response.
                this.response = this.owner.localUser.getChatResult();
            }
        }
    }

    @Override
    public void runSwingUpdate() {
        if (this.response != null) {
            ChatLinePanel chatWindow = this.owner.presenceManager.findChatWindowByKey(this.message.getChannelUserID(), 0, null, null, null);
            ContactNode sender = this.owner.presenceManager.findOrCreateContact(this.message.getSrcUserIDCode(), this.message.getHandle(), null, this.owner.presenceManager.getServerConnection());
            // A missing window, or one that declines the offer, leads to a new chat window.
            if (chatWindow == null ||
            		!chatWindow.offerChat(this.message.getChannelUserID(), this.message.getChannelID(), 
                		this.response, sender)) {
                this.owner.presenceManager.createChatWindow(this.message.getChannelUserID(),
                		this.message.getChannelID(), this.response, sender, true);
            }
            // The acknowledgement goes out once the window exists: the sender's lines that follow it
            // need the window to land in.
            int replyCmd = 15;
            int replyFlags = 4;
            // Acknowledgement with command 15 and flags 4, addressed to the original sender rather
            // than the channel user.
            ChatContactList
					.sendMessageVia(new ChannelRequest("",
							this.owner.presenceManager.userPrefs.myName,
							this.owner.localUser.getUserIDCode(),
							this.message.getSrcUserIDCode(), replyCmd, 0L, this.message
									.getChannelUserID(),
							this.message.getChannelID(), replyFlags, 16), "",
							false, this.owner.localUser.getChatResult());
        }
    }
}
