/*
 * Runs one chat session with a peer: it tracks the peer and session ids and the ChatResult
 * channel, queues outgoing commands while a session is still opening, and dispatches incoming
 * replies by command code. enqueueMessage or inviteUsers starts a session through beginSession,
 * which runs a ChatLineSender in the background. Replies that arrive early wait in queuedReplies
 * until startSession replays them, and flushOutgoing later sends the queued commands. Every send
 * goes through sendRaw, which picks the packet kind and flags from the relayed flag, the
 * encryption setting and whether the target is the whole session. The outgoing list doubles as the
 * lock for session-state checks.
 */
package app.chat;

import common.UserPreferences;

import app.contacts.ChatOpenTask;
import app.contacts.ContactNode;
import app.contacts2.ChatContactList;
import app.model.ContactRecord;

import com.uvc.AppContext;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.UserInfoData;
import com.uvc.ui.MessageDialogs;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import client.session.ClientSession;
import messenger.protocol.ChannelRequest;
import network.packet.DirectPacket;
import crypto.cipher.MessageCipher;
import protocol.channel.ChatResult;
import network.transport.RelayTransport;

import client.transfer.DownloadTask;
import client.transfer.TransferHeader;
import client.transfer.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PeerSession {
   /**
    * Becomes true once any reply has been handled. setSession, reset and beginSession clear it,
    * and shouldStoreHistory reports it.
    */
   boolean inProgress = false;
   boolean awaitingReply = false;
   /**
    * Replies received before startSession adopts a session; startSession replays them through
    * handleReply in arrival order.
    */
   private final ArrayList queuedReplies = new ArrayList();
   /**
    * Holds text and marker commands (file, invite, approve) waiting for the session. sendQueued
    * interprets each one when flushOutgoing drains the list.
    */
   final ArrayList outgoing = new ArrayList();
   /**
    * Contacts waiting for the next "UVCInviteUsersCommand" marker to be processed by sendQueued.
    */
   private final ArrayList queuedInvites = new ArrayList();
   int peerId;
   int sessionId;
   private ChatResult channel;
   int offset = 0;
   final ChatLinePanel window;
   private final ChatContactList contactList;
   final AppContext appContext;
   final ClientSession localUser;
   final UserPreferences preferences;
   /**
    * Set by the file handlers when a P2P transfer finds the P2P engine not yet initialized; in
    * handleFileOffer that is also when the engine gets started.
    */
   boolean p2pStarted = false;
   /**
    * True whenever the channel is not a RelayTransport. It selects the DirectPacket path in
    * sendRaw, the state check in isActive and the invite rules.
    */
   private boolean relayed;
   /**
    * Checked once at construction. It enables message encryption in sendRaw and session info on
    * uploads.
    */
   private final boolean goldSubscriber;
   // Indexed by status command minus 55
   private static final String[] statusNames = new String[]{"Online", "Away", "Busy", ""};
   ChatOpenTask closeHandler;

   PeerSession(ChatLinePanel window, ChatContactList contactList, AppContext appContext) {
      this.window = window;
      this.contactList = contactList;
      this.appContext = appContext;
      this.localUser = (ClientSession)appContext.getGlobalPool();
      this.preferences = (UserPreferences)appContext.getUserPreferenceData();
      this.goldSubscriber = this.preferences.isSubscribedUser("GOLD1", false, null, null);
   }

   boolean matchesSession(int peer, int session) {
      return this.peerId == peer && this.sessionId == session;
   }

   /**
    * Does nothing before a session id exists. Otherwise it sends the local status session-wide to
    * the current peer, without the other lines.
    */
   void sendProfile(BubbleStyle style) {
      if (this.sessionId == 0) {
         return;
      }

      this.sendStatus(style, this.peerId, false, true);
   }

   /**
    * Adopting a new session drops any earlier reply or close-handler wait, so both flags start
    * false again.
    */
   void setSession(int peer, int session, ChatResult channel) {
      this.peerId = peer;
      this.sessionId = session;
      this.channel = channel;
      this.relayed = !(channel instanceof RelayTransport);
      this.inProgress = false;
      this.awaitingReply = false;
   }

   /**
    * Succeeds only when there is no session, no pending close handler and nothing queued. Holding
    * the outgoing lock keeps enqueueMessage from queuing between the check and setSession.
    */
   public boolean tryStartSession(int peer, int session, ChatResult channel) {
      synchronized(this.outgoing) {
         if (this.sessionId == 0 && !this.awaitingReply && this.outgoing.size() <= 0) {
            this.setSession(peer, session, channel);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * A pending close handler is cancelled first, so it cannot fire for a session that no longer
    * exists. Then the queues and ids are cleared and the contact list is told to close the
    * channel's session.
    */
   void reset() {
      if (this.awaitingReply && this.closeHandler != null) {
         this.closeHandler.cancel();
         this.setCloseHandler(false, null);
      }

      this.inProgress = false;
      this.queuedReplies.clear();
      synchronized(this.outgoing) {
         this.outgoing.clear();
      }

      this.sessionId = 0;
      this.offset = 0;
      this.awaitingReply = false;
      if (this.contactList != null) {
         this.contactList.closeSession(this.channel);
      }

   }

   boolean hasActiveTransfers() {
      return this.contactList.getTransferCount() > 0;
   }

   boolean shouldStoreHistory() {
      return this.inProgress;
   }

   /**
    * beginSession sets peerId to the local user id, so until the peer is replaced this is true on
    * any channel that is not marked relayed.
    */
   boolean isSelfPeer() {
      return !this.relayed && this.peerId == this.localUser.getUserIDCode();
   }

   /**
    * Busy means commands are queued, or a session id is set but no reply has been handled yet.
    */
   boolean isBusy() {
      synchronized(this.outgoing) {
         return this.outgoing.size() > 0 || this.sessionId != 0 && !this.inProgress;
      }
   }

   /**
    * When a relayed channel reports state 0 the session is treated as gone: reset clears it and
    * false is returned. The reset takes the outgoing lock again, which Java's reentrant monitors
    * allow.
    */
   public boolean isActive() {
      synchronized(this.outgoing) {
         if (this.sessionId != 0) {
            if (this.relayed && this.channel.getState() == 0) {
               this.reset();
               return false;
            } else {
               return true;
            }
         } else {
            return this.isBusy();
         }
      }
   }

   public void setCloseHandler(boolean awaiting, ChatOpenTask handler) {
      this.awaitingReply = awaiting;
      this.closeHandler = handler;
   }

   /**
    * When nothing is waiting for a session, the offered one is closed right away on the contact
    * list. Otherwise the session is adopted and the queued replies are replayed, stopping early if
    * sessionId goes back to 0 during the replay.
    */
   public void startSession(int session, ChatResult channel) {
      if (!this.isBusy()) {
         if (this.contactList != null) {
            this.contactList.closeSession(channel);
         }

      } else {
         this.sessionId = session;
         this.channel = channel;
         this.relayed = !(channel instanceof RelayTransport);
         Iterator iterator = this.queuedReplies.iterator();

         while(iterator.hasNext() && this.sessionId != 0) {
            ChatMessage reply = (ChatMessage)iterator.next();
            this.handleReply(reply);
         }

         this.queuedReplies.clear();
      }
   }

   public void setOffset(int offset) {
      this.offset = offset;
   }

   /**
    * Case by case: with no usable session a contact with a nonzero user id is needed to start one,
    * then the message is queued; while busy it is queued; only an active, idle session sends at
    * once. A failed immediate send closes the window's session and returns false. The send happens
    * outside the lock.
    */
   public boolean enqueueMessage(ContactNode contact, String message) {
      synchronized(this.outgoing) {
         if (!this.isActive()) {
            if (!this.isBusy()) {
               if (contact == null || contact.getUserId() == 0) {
                  return false;
               }

               this.beginSession(contact);
            }

            this.outgoing.add(message);
            return true;
         }

         if (this.isBusy()) {
            this.outgoing.add(message);
            return true;
         }
      }

      if (!this.sendQueued(message)) {
         this.window.closeSession(false);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Points peerId at the local user and clears per-session state before the background
    * ChatLineSender runs, so replies from an earlier attempt are not replayed.
    */
   void beginSession(ContactNode contact) {
      this.peerId = this.localUser.getUserIDCode();
      this.queuedReplies.clear();
      this.offset = 0;
      this.inProgress = false;
      this.appContext.getThreadPool().invokeInBackground(new ChatLineSender(this, contact));
   }

   /**
    * If the window's host holds this chat, the chat is hidden first. If the host is not visible,
    * the dialog gets no parent window.
    */
   void showWarning(String message) {
      ChatLinePanel parent = this.window;
      if (this.window.getHost().hasChat(this.window)) {
         this.window.hideChat(false, true);
      } else if (!this.window.getHost().isVisible()) {
         parent = null;
      }

      MessageDialogs.showMessage(parent, message, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2);
   }

   public void queueReply(ChatMessage reply) {
      this.queuedReplies.add(reply);
   }

   /**
    * Marks the session as used, finds the sender's line by source user id and caches that line's
    * UserInfo on first use. It then rewraps the reply with that sender and dispatches on the
    * command code. Code 58 is ignored, and every code without its own case falls to the default
    * branch.
    */
   public void handleReply(ChatMessage reply) {
      this.inProgress = true;
      BubbleStyle line = this.window.findLine(reply.getMessage().getSrcUserIDCode(), null);
      UserInfoData sender = null;
      if (line != null) {
         if (line.sender == null) {
            line.sender = line.owner.toUserInfo();
         }

         sender = line.sender;
      }

      ChatMessage message = new ChatMessage(reply.getMessage(), sender, 0, reply.getText());
      int cmd = message.getMessage().getCmd();
      String text;
      switch(cmd) {
      // Codes handled here: 11 text, 12 someone left, 14 left and close, 15 file cancel, 16
      // history, 20 join declined, 21 line unavailable, 91 and 92 typing, 93 file offer, 94 and 95
      // file reply, 96 download details.
      case 11:
         this.handleTextMessage(message, line);
         break;
      case 12:
         text = "";
         if (line != null) {
            text = line.owner.computeHandleText();
         }

         this.window.leaveLine(message.getMessage().getSrcUserIDCode(), null, text, this.contactList);
         break;
      case 13:
      case 17:
      case 18:
      case 19:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      default:
         // For a status code the name index is cmd minus 55, so 56 gives "Away". An index past the
         // end of the table falls back to 0, "Online". Other messages need flag bit 4, which
         // sendRaw always sets. Of those, only another user's text is shown; the local user's own
         // echo matters only as the delivery-failure text.
         if (ContactNode.isOnlineCode(cmd)) {
            int statusIndex = cmd - 55;
            if (statusIndex >= statusNames.length) {
               statusIndex = 0;
            }

            text = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_changed_status_to") + LocaleUtils.getString("Resources/Messenger/LocaleInfo", statusNames[statusIndex]);
            this.window.sendLine(line, text, this.contactList, true);
            this.window.appendNotice(text, 1, this.contactList);
         } else if ((message.getMessage().getMessageFlags() & 4) <= 0) {
            UVCLogger.log(UVCLogger.WARNING, "Invalid chat message received: " + message.getText());
         } else if (message.getMessage().getSrcUserIDCode() != this.localUser.getUserIDCode()) {
            this.window.sendLine(line, message.getText(), this.contactList, true);
            this.window.appendMessage(line, message.getText(), null, false, this.contactList, false);
         } else if (message.getText().equals("Error: Message delivery failure!")) {
            this.window.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---Message_Delivery_Failed---"), 1, this.contactList);
         }
         break;
      case 14:
         this.window.leaveLine(message.getMessage().getSrcUserIDCode(), null, message.getMessage().getHandle(), this.contactList);
         this.window.closeSession(false);
         break;
      case 15:
         this.window.handleFileCancel(message, line);
         break;
      case 16:
         this.window.handleHistoryReply(message, line);
         break;
      case 20:
         this.window.appendNotice(message.getMessage().getHandle() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Did_not_accept_join_request"), 1, this.contactList);
         break;
      case 21:
         if (this.window.countActiveLines() > 0) {
            this.window.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Chat_line_no_longer_available_---"), 1, this.contactList);
         } else {
            this.window.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Chat_line_failed._User_not_available_---"), 1, this.contactList);
         }

         this.window.closeSession(false);
         break;
      case 58:
         break;
      case 91:
      case 92:
         this.window.handleTyping(message, line);
         break;
      case 93:
         this.handleFileOffer(message, line);
         break;
      case 94:
      case 95:
         this.handleFileAccept(message, line);
         break;
      case 96:
         this.handleFileDownload(message, line);
      }

   }

   /**
    * The text starts with a version line such as "V2\r". Take "V2\r42\tbob\tBob\r<style>":
    * headerEnd is 3 and '2' is the version digit. firstTab is 5, secondTab is 9 and lineEnd is 13,
    * giving user id 42, handle "bob", extra "Bob" and the style from index 14 on.
    */
   void handleTextMessage(ChatMessage message, BubbleStyle line) {
      String text = message.getText();
      int headerEnd = text.indexOf('\r') + 1;
      String extra = null;
      BubbleStyle style;
      int userId;
      String handle;
      // A headerEnd below 2 means either no '\r' at all (indexOf gives -1, so headerEnd is 0) or a
      // '\r' at index 0, which leaves no version digit.
      if (headerEnd < 2) {
         return;
      }

      // Versions above 1 carry the sender's id and handle in the text
      if (text.charAt(headerEnd - 2) > '1') {
         int firstTab = text.indexOf('\t', headerEnd);
         if (firstTab == -1) {
            return;
         }

         int secondTab = text.indexOf('\t', firstTab + 1);
         int lineEnd = text.indexOf('\r', headerEnd + 1);
         if (lineEnd <= firstTab) {
            return;
         }

         // A tab past the end of the id line belongs to the style text, so the handle then runs to
         // lineEnd and no extra is set.
         if (secondTab > lineEnd) {
            secondTab = -1;
         }
         style = BubbleStyle.parseStyle(text.substring(lineEnd + 1), false);
         userId = NumberUtils.parseInt(text.substring(headerEnd, firstTab), -1);
         if (secondTab == -1) {
            handle = text.substring(firstTab + 1, lineEnd);
         } else {
            handle = text.substring(firstTab + 1, secondTab);
            extra = text.substring(secondTab + 1, lineEnd);
         }
      } else {
         // For version 1 the whole rest is the style, and the id and handle come from the packet
         // itself.
         style = BubbleStyle.parseStyle(text.substring(headerEnd), false);
         userId = message.getMessage().getSrcUserIDCode();
         handle = message.getMessage().getHandle();
      }

      this.window.updateParticipant(message, style, userId, handle, extra);
   }

   private void handleFileOffer(ChatMessage message, BubbleStyle line) {
      // The local user's own offers are ignored. For others, the offer is recorded with this
      // session's peer and session ids so a later accept can be matched to it.
      if (message.getMessage().getSrcUserIDCode() != this.localUser.getUserIDCode()) {
         TransferHeader header = new TransferHeader();
         header.parse(message.getText());
         this.p2pStarted = false;
         if (header.socketType == ApplicationInterface.SocketType.P2P && !this.appContext.getP2PSocketFactory(ApplicationInterface.SocketType.P2P).isP2PEngineInitialized()) {
            this.p2pStarted = true;
            this.appContext.getP2PSocketFactory(ApplicationInterface.SocketType.P2P).initializeP2PEngine();
         }

         String handle = "";
         if (line != null) {
            handle = line.owner.computeHandleText();
         }

         this.contactList.onRecordUpdated(new ContactRecord(this.peerId, this.sessionId, message.getMessage().getSrcUserIDCode(), header.transferId, header.fileName, header.fileSize, handle));
      }
   }

   /**
    * Code 94 means the peer accepted and sent connection details, as built by sendPeerInfo. Any
    * other code here (95) hands the record back to the list, fires event 22 and cancels a running
    * transfer. A transfer id without a record is ignored.
    */
   private void handleFileAccept(ChatMessage message, BubbleStyle line) {
      int cmd = message.getMessage().getCmd();
      if (message.getMessage().getSrcUserIDCode() != this.localUser.getUserIDCode()) {
         final TransferHeader header = new TransferHeader();
         header.parseReply(message.getText());
         final ContactRecord record = this.contactList.findTransfer(header.transferId);
         if (record != null) {
            if (line != null) {
               record.setTitle(line.owner.computeHandleText());
            }

            record.setPage(this.peerId, this.sessionId);
            final File file = new File(record.getFilePath());
            if (cmd == 94) {
               // The header is parsed again with the tunnel size limit, file length and transfer
               // mode. A tunnel address is mapped through getMyPeerAddress.
               header.parseWithLimits(message.getText(), this.preferences.getTunnelProxySizeLimit(), file.length(), this.preferences.transferMode);
               String address = header.host;
               if (header.viaTunnel) {
                  address = this.appContext.getMyPeerAddress(header.host);
               }

               if (header.viaTunnel && this.preferences.getTunnelProxySizeLimit() <= file.length()) {
                  this.window.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FileTransferFileTooBigForProxy"), 1, this.contactList);
               }

               // P2P falls back to REGULAR when the peer's address equals the local address or the
               // P2P module is inactive.
               if (header.socketType == ApplicationInterface.SocketType.P2P && address.equals(this.localUser.getLocalInfo().getAddress())) {
                  header.socketType = ApplicationInterface.SocketType.REGULAR;
               }

               if (header.socketType == ApplicationInterface.SocketType.P2P && !this.appContext.isP2PModuleActive()) {
                  header.socketType = ApplicationInterface.SocketType.REGULAR;
               }

               // The socket type rewrites the address. P2P uses "worldPeer". Tunnel proxy appends
               // a space and the transfer id joined with the sender's id, so transfer "abc" from
               // user 42 gives "host abc42".
               if (header.socketType == ApplicationInterface.SocketType.P2P) {
                  address = "worldPeer";
               } else if (header.socketType == ApplicationInterface.SocketType.TUNNELPROXY) {
                  address = address + " " + header.transferId + message.getMessage().getSrcUserIDCode();
               }

               final ChatMessage request = message;
               final UploadTask upload = new UploadTask(this.contactList, record, this.appContext.getP2PSocketFactory(header.socketType), file, Integer.toString(message.getMessage().getSrcUserIDCode()), address, header.token, header.viaTunnel);
               if (this.goldSubscriber) {
                  upload.setSessionInfo(this.sessionId, 1);
               }

               this.p2pStarted = false;
               if (header.socketType == ApplicationInterface.SocketType.P2P && !this.appContext.getP2PSocketFactory(ApplicationInterface.SocketType.P2P).isP2PEngineInitialized()) {
                  this.p2pStarted = true;
               }

               // The callback sends the code 96 reply straight to the requester, not session-wide,
               // built from the upload's address or own P2P peer id, its encryption flag and key.
               // It then fires event 25.
               upload.begin(true, () -> {
                  String peerAddress = upload.getAddress();
                  if (header.socketType == ApplicationInterface.SocketType.P2P) {
                     peerAddress = PeerSession.this.appContext.getP2PSocketFactory(ApplicationInterface.SocketType.P2P).getMyPeerID("worldPeer");
                  }

                  String reply = TransferHeader.buildMessage(record, file, header.socketType, peerAddress, upload.isEncrypted(), upload.getKey(), upload.isEncrypted() ? 1 : 0, false, false, 0);
                  PeerSession.this.sendRaw(request.getMessage().getSrcUserIDCode(), null, reply, 96, false, true);
                  PeerSession.this.window.handleEvent(PeerSession.this.contactList, 25, record);
               });
               // After start the record leaves the contact list's pending set and event 21 marks
               // the upload as started.
               upload.start();
               this.contactList.onRecordRemoved(record);
               this.window.handleEvent(this.contactList, 21, record);
            } else {
               this.contactList.onRecordAdded(record);
               this.window.handleEvent(this.contactList, 22, record);
               if (record.getTransfer() != null) {
                  record.getTransfer().cancel();
               }
            }
         }

      }
   }

   /**
    * Handles the sender's code 96 details for a file this side accepted. An unknown transfer id is
    * ignored, and the file is placed in the download directory under a safe version of the sent
    * name.
    */
   private void handleFileDownload(ChatMessage message, BubbleStyle line) {
      String text = message.getText();
      TransferHeader header = new TransferHeader();
      header.parseWithExtra(text, this.preferences.transferMode);
      ContactRecord record = this.contactList.findTransfer(header.transferId);
      if (record == null) {
         return;
      }
      File file = FileUtils.resolveFile(this.preferences.getDownloadDirectory(), FileUtils.toSafeFileName(header.fileName), true);
      DownloadTask download = new DownloadTask(this.contactList, record, this.appContext.getP2PSocketFactory(header.socketType), file, Integer.toString(this.localUser.getUserIDCode()), header.host, header.token, false);
      // A positive resume offset needs prepare to succeed. If it fails, the record goes back to
      // the list with event 22 and the download never starts.
      if (header.resumeOffset > 0) {
         download.setOffset(this.sessionId, header.resumeOffset);
         if (!download.prepare()) {
            this.contactList.onRecordAdded(record);
            this.window.handleEvent(this.contactList, 22, record);
            return;
         }
      }

      download.start();
      this.window.handleEvent(this.contactList, 25, record);
   }

   /**
    * With no usable session the contact must already be a participant, or a warning is shown and
    * false returned. While busy the contact and the invite marker are queued. On an active session
    * relayed contacts below icon index 300 are refused, other relayed contacts get session info,
    * and the rest get a plain "V2\r" code 13 message.
    */
   boolean inviteUsers(ContactNode contact) {
      synchronized(this.outgoing) {
         if (!this.isActive()) {
            if (!this.window.hasParticipant(contact.getUserId(), contact.getDisplayName())) {
               MessageDialogs.showMessage(this.window, contact.computeHandleText() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "isn't_currently_online"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, false);
               return false;
            }

            this.beginSession(contact);
            this.outgoing.add("UVCInviteUsersCommand");
            return true;
         }

         if (this.isBusy()) {
            this.queuedInvites.add(contact);
            this.outgoing.add("UVCInviteUsersCommand");
            return true;
         }
      }

      if (this.relayed && contact.getIconIndex() < 300) {
         MessageDialogs.showMessage(this.window, contact.computeHandleText() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "is_using_an_older_version_of_UVC._Invitation_failed!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, false);
         return false;
      } else if (this.relayed) {
         return this.contactList.sendSessionInfo(this.channel, contact.getUserId());
      } else {
         return this.sendRaw(contact.getUserId(), null, "V2\r", 13, false, false);
      }
   }

   /**
    * Sends the queued commands in order while holding the lock, ignoring individual failures, then
    * clears the list.
    */
   void flushOutgoing() {
      synchronized(this.outgoing) {
         if (this.outgoing.size() > 0) {
            Iterator iterator = this.outgoing.iterator();

            while(iterator.hasNext()) {
               String command = (String)iterator.next();
               this.sendQueued(command);
            }

            this.outgoing.clear();
         }
      }
   }

   /**
    * Interprets the markers: file sends the pending files, invite goes through queuedInvites, and
    * approve has the form "UVCApproveFileCommand <transferId>". Anything else is text sent
    * session-wide as code 90, encrypted when enabled.
    */
   private boolean sendQueued(String command) {
      if (command.equals("UVCSendFileCommand")) {
         if (this.window.pendingFiles != null) {
            this.window.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Send_file_request_sent._Waiting_for_reply..._---"), 1, this.contactList);
            this.window.sendFiles(this.contactList, null, this.window.pendingFiles);
            this.window.pendingFiles = null;
         }

         return true;
      } else if (command.equals("UVCInviteUsersCommand")) {
         Iterator iterator = this.queuedInvites.iterator();

         while(iterator.hasNext()) {
            ContactNode contact = (ContactNode)iterator.next();
            // Here relayed contacts below icon index 300 are skipped silently, unlike the warning
            // that inviteUsers shows.
            if (this.relayed && contact.getIconIndex() < 300) {
               continue;
            }
            if (this.relayed) {
               this.contactList.sendSessionInfo(this.channel, contact.getUserId());
            } else {
               this.sendRaw(contact.getUserId(), null, "V2\r", 13, false, false);
            }
         }

         this.queuedInvites.clear();
         return true;
      } else if (command.startsWith("UVCApproveFileCommand")) {
         String[] parts = StringUtils.split(command, ' ');
         // parts[1] is the transfer id after the marker. The record is bound to the current
         // session before the peer info goes to the file's owner.
         ContactRecord record = this.contactList.findTransfer(parts[1]);
         if (record != null) {
            record.setPage(this.peerId, this.sessionId);
            this.sendPeerInfo(record.getUserCode(), record.getTransferId());
         }

         return true;
      } else {
         return this.sendCommand(null, command, 90, true);
      }
   }

   /**
    * Builds a code 93 offer "V1\r<id>\r<name>\r<length>\r<p2p 1 or 0>\r", which handleReply on the
    * other side treats as a file offer. The transfer is then registered with the number of active
    * lines.
    */
   void sendFile(File file, String transferId) {
      StringBuilder builder = new StringBuilder("V1\r");
      builder.append(transferId).append('\r');
      builder.append(file.getName()).append('\r');
      builder.append(file.length()).append('\r');
      builder.append(this.appContext.isP2PModuleActive() ? 1 : 0).append('\r');
      this.sendCommand(null, builder.toString(), 93, true);
      this.contactList.addFileTransfer(this.peerId, this.sessionId, null, file, transferId, this.window.countActiveLines());
   }

   /**
    * The first entry is the local id, name and local display name plus this line's style.
    * includeLines appends each window line the same way. The result goes session-wide or only to
    * targetUser.
    */
   void sendStatus(BubbleStyle style, int targetUser, boolean includeLines, boolean toSession) {
      StringBuilder builder = new StringBuilder("V1\r");
      builder.append(this.localUser.getUserIDCode()).append('\t').append(this.preferences.myName).append('\t');
      builder.append(this.localUser.getLocalInfo().getName()).append('\r');
      builder.append(style.serialize(false));
      if (includeLines) {
         for (BubbleStyle other : this.window.getLines()) {
            builder.append(other.owner.getUserId()).append('\t').append(other.owner.getHandle()).append('\t');
            builder.append(other.owner.getDisplayName()).append('\r');
            builder.append(other.serialize(false));
         }
      }

      String text = builder.toString();
      if (toSession) {
         this.sendCommand(null, text, 16, true);
      } else {
         this.sendRaw(targetUser, null, text, 16, false, true);
      }

   }

   /**
    * Always targets the current peer session-wide, so the message gets flag 12 instead of 4.
    */
   boolean sendCommand(String prefix, String text, int cmd, boolean encrypt) {
      return this.sendRaw(this.peerId, prefix, text, cmd, true, encrypt);
   }

   /**
    * Flags start at 4, or 12 session-wide; 512 is added when encrypting and 1024 when a relayed
    * prefix was added. For example session-wide, encrypted and prefixed gives 12|512|1024 = 1548.
    * Relayed channels send a DirectPacket as op 201, others a ChannelRequest carrying peer and
    * session ids as op 200.
    */
   boolean sendRaw(int targetUser, String prefix, String text, int cmd, boolean sessionWide, boolean encrypt) {
      if (this.relayed && prefix != null) {
         text = prefix + '\r' + text;
      }

      if (this.goldSubscriber && encrypt) {
         text = MessageCipher.encrypt(text, this.localUser.getUserIDCode(), 0, 0);
      }

      int flags = 4;
      if (sessionWide) {
         flags = 12;
      }

      if (this.goldSubscriber && encrypt) {
         flags |= 512;
      }

      if (this.relayed && prefix != null) {
         flags |= 1024;
      }

      boolean sent;
      if (this.relayed) {
         DirectPacket packet = new DirectPacket(this.localUser.getUserIDCode(), targetUser, cmd, flags);
         sent = this.channel.sendPacket(201, text, false, packet, false);
      } else {
         ChannelRequest request = new ChannelRequest("", this.preferences.myName, this.localUser.getUserIDCode(), targetUser, cmd, 0L, this.peerId, this.sessionId, flags, 16);
         sent = this.channel.sendPacket(200, text, false, request, false);
      }

      // When sending fails, code 12 returns false quietly. Typing codes 91 and 92 skip the dialog
      // but still close the session, and every other code shows a warning and closes it.
      if (!sent) {
         if (cmd == 12) {
            return false;
         } else {
            if (cmd != 91 && cmd != 92) {
               MessageDialogs.showMessage(this.window, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Failed_to_receive_response_from_server"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2);
            }

            this.window.closeSession(false);
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Builds the code 94 acceptance read by handleFileAccept: "V3\r<own peer
    * address>\r<transferId>\r<socket type ordinal>\t0\t<proxy>\t<encryption>\r<p2p policy>\r". It
    * is sent encrypted straight to targetUser.
    */
   void sendPeerInfo(int targetUser, String transferId) {
      StringBuilder builder = new StringBuilder("V3\r");
      builder.append(this.appContext.getMyPeerAddress(null)).append('\r');
      builder.append(transferId).append('\r');
      builder.append((this.appContext.isP2PModuleActive() ? ApplicationInterface.SocketType.P2P : ApplicationInterface.SocketType.REGULAR).ordinal()).append("\t0\t").append(this.preferences.proxyEnabled ? 1 : 0).append('\t').append(this.preferences.encryptionEnabled ? 1 : 0).append('\r');
      builder.append(this.preferences.p2pPolicy).append('\r');
      this.sendRaw(targetUser, null, builder.toString(), 94, false, true);
   }
}
