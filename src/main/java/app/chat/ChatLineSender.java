/*
 * Asks the server to open a chat line to a contact, then polls the session until the channel is
 * set up or the attempt fails. run sends a ChannelRequest and then waits in 100 ms steps on the
 * session's sessionId, offset, inProgress and awaitingReply fields. On failure it logs the cause,
 * clears the session's outgoing queue under its lock and stores a localized error. runSwingUpdate
 * shows any error, resets the window status and, if the session is not in progress, runs the close
 * handler or closes the session.
 */
package app.chat;

import app.contacts.ContactNode;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;
import messenger.protocol.ChannelRequest;

class ChatLineSender implements SwingTask {
    final PeerSession session;
    final ContactNode contact;
    String errorMessage;

    ChatLineSender(PeerSession tab, ContactNode chatline) {
        this.session = tab;
        this.contact = chatline;
        this.errorMessage = null;
    }

    @Override
    public void run() {
        int flags = 16;
        int requestType = 10;
        // Contacts with an icon index of 300 or more use the other request type, and they get an
        // extra flag bit when the app is sandbox-restricted or a bit in their extra status is set.
        if (this.contact.getIconIndex() >= 300) {
            requestType = 0x11;
            if (this.session.appContext.isSandboxRestricted() || (this.contact.getExtraStatus() & 128) > 0) flags |= 0x80;
        }
        ChannelRequest advanced = new ChannelRequest("", this.session.preferences.myName, this.session.peerId, this.contact.getUserId(), requestType,
                this.contact.getUserId(), 0, 0, 0, flags);
        // If the send fails, run returns with errorMessage still null, so no warning is shown.
        if (this.session.localUser.getConnection().send(200, "V2\r"+ this.contact.getUserId(), false, advanced, true) == false) return;

        // Poll every 100 ms until a channel is assigned or creating it fails
        int i = 0;
        int max = 400;
        // Waits for either a session id or a nonzero offset: up to 401 steps of 100 ms (about 40
        // s), or 901 steps (about 90 s) while awaitingReply is set. Once a session id appears, it
        // waits up to 301 more steps for inProgress. If sleep returns false, the wait ends
        // quietly.
        do {
            if (this.session.sessionId != 0) {
                int waited = 0;
                do {
                    if (this.session.inProgress) return;
                    if (!SystemUtils.sleep(100L)) return;
                } while (++waited <= 300);
                UVCLogger.log(UVCLogger.WARNING, "Timeout waiting for ChatLine First Message to: "+ this.contact.getDisplayName());
                this.errorMessage = StringUtils.replace( LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatLineNoResponseFromUserError"),
                        "%1", this.contact.getDisplayName());
                synchronized (this.session.outgoing) { this.session.outgoing.clear(); }
                return;
            }
            if (!SystemUtils.sleep(100L)) return;
            i++;
            if (this.session.awaitingReply) max = 900;
        } while (i <= max && this.session.offset == 0);

        // An offset that is still zero means the wait timed out. A nonzero offset is logged as the
        // socket error code.
        if (this.session.offset == 0) { UVCLogger.log(UVCLogger.WARNING, "Timeout waiting for Pending ChannelID"); }
        else UVCLogger.log(UVCLogger.WARNING, "Failed to create channel socket. Error: "+ this.session.offset);
        synchronized (this.session.outgoing) { this.session.outgoing.clear(); }
        this.errorMessage = StringUtils.replace( LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatLineNoResponseFromServerError"),
            "%1", this.contact.getDisplayName());
    }

    @Override
    public void runSwingUpdate() {
        if (this.errorMessage != null) this.session.showWarning(this.errorMessage);

        this.session.window.setStatus(null, false);
        // When the chat did not start, an awaited reply runs the close handler once and then
        // clears it. Otherwise a session that got an id has its window closed.
        if (!this.session.inProgress) {
            if (this.session.awaitingReply && this.session.closeHandler != null) {
                this.session.closeHandler.run();
                this.session.setCloseHandler(false, null);
            }
            else if (this.session.sessionId != 0) this.session.window.closeSession(false);
        }
    }
}
