/*
 * Opens a server chat session for a chat line panel in the background, then either starts the
 * transfer on that panel or closes the chat. The constructor adds the task to the controller's
 * pendingChats under that list's lock and sets itself as the panel's close handler. runSwingUpdate
 * removes it from the list again. After cancel, a session that still arrives is closed on the
 * server instead of being started.
 */
package app.contacts;

import protocol.channel.ChatResult;

import com.uvc.services.MessengerMessageInterface;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import app.chat.ChatLinePanel;

public class ChatOpenTask
    implements com.uvc.gui.BackgroundTask
{
    final ContactTreeController owner;
    ChatLinePanel session;
    MessengerMessageInterface message;
    String payload;
    ChatResult result;
    boolean cancelled;

    ChatOpenTask(ContactTreeController owner, ChatLinePanel session, MessengerMessageInterface message, String payload) {
        this.owner = owner;
        result = null;
        cancelled = false;

        this.session = session;
        this.message = message;
        this.payload = payload;

        synchronized (owner.pendingChats) {
            owner.pendingChats.add(this);
        }

        session.getTransferManager().setCloseHandler(true, this);
    }

    public void run() {

        // The second carriage-return part must hold name:userId. Example: "host:17" gives the name
        // "host" and target id 17. Without a colon, run returns with result still null, and the
        // Swing update then closes the chat.
        String[] parts = StringUtils.split(payload, '\r');
        String field2 = parts[1];
        int index = field2.indexOf(':');
        if (index == -1) {
            return;
        }
        int targetUserID = NumberUtils.toInt(field2.substring(index + 1), 0);
        boolean encrypted = false;

        // The optional fourth part's first tab-separated field holds flag bits, and bit 512
        // (0x200) asks for encryption. Example: 515 sets it, while 3 does not.
        if (parts.length > 3) {
            int bits = NumberUtils.toInt(StringUtils.split(parts[3], '\t')[0], 0);
            encrypted = (bits & 512) > 0;
        }

        result = owner.presenceManager.getServerConnection().openSession(
            field2.substring(0, index),
            targetUserID,
            encrypted,
            message.getChannelID(),
            message.getChannelUserID());
    }

    public void runSwingUpdate() {
        synchronized (owner.pendingChats) {
            owner.pendingChats.remove(this);
        }

        // Only when the task was not cancelled does it act on the panel and clear itself as the
        // close handler.
        if (!cancelled) {
            if (null != result) {
                session.getTransferManager().startSession(message.getChannelID(), result);
            }
            else {
                session.closeChat(false);
            }

            session.getTransferManager().setCloseHandler(false, null);
        }
        else if (null != result) {
            owner.presenceManager.getServerConnection().closeSession(result);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
