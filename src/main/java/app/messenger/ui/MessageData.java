/*
 * Holds one messenger or e-mail message as the interface uses it: its folder, unread state,
 * follow-up mark, sender and recipients, with body and headers kept either as plain strings or
 * behind soft references. Messages are built from a database row (fromDbRow), from compose values,
 * or by copying another message. When a soft reference has been cleared, getMessageString and
 * getMessageHeaders queue a reload through MessageResultSet, and they read again only if the
 * content is no longer pending. Recipients load lazily: getRecipients calls refreshRecipients,
 * which either reads recipient rows into buildRecipients or falls back to the single primary
 * recipient. The outgoing paths (saveMessage, saveMessageRemote, sendInstantMessage) join the MIME
 * line back onto the body and encrypt subject and body when flag 0x200 is set; the static app
 * context must be assigned before any constructor or method that reads preferences or the global
 * pool runs.
 */
package app.messenger.ui;

import app.mail.ops.MessageResultSet;
import common.UserPreferences;
import core.attachments.MessageAttachment;
import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.text.HtmlEscaper;
import com.uvc.messaging.BaseMessageData;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.TimeZoneUtils;
import com.uvc.utils.UVCLogger;
import messenger.protocol.ChannelRequest;
import crypto.cipher.MessageCipher;
import client.session.ClientSession;
import fetch.FetchRequest;
import resources.BundleLoader;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

public final class MessageData extends BaseMessageData {
	/**
	 * Public bit values. Two of them share a value: FLAG_ONE_TWENTY_EIGHT and
	 * FLAG_ONE_TWENTY_EIGHT_ALT are both 128, so a test against one also matches the other.
	 */
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_ONE_TWENTY_EIGHT = 128;
	public static final int FLAG_FOUR = 4;
	public static final int FLAG_EIGHT = 8;

	public static final int FLAG_SIXTEEN = (1 << 4);
	public static final int FLAG_THIRTY_TWO = (1 << 5);
	public static final int FLAG_SIXTY_FOUR = (1 << 6);

	public static final int FLAG_ONE_TWENTY_EIGHT_ALT = (1 << 7);
	public static final int FLAG_TWO_FIFTY_SIX = (1 << 8);

	public static final int FLAG_FIVE_TWELVE = (1 << 9);
	public static final int FLAG_ONE_THOUSAND_TWENTY_FOUR = (1 << 10);

	public static final int FLAG_TWO_THOUSAND_FORTY_EIGHT = (1 << 11);
	public static final int FLAG_FOUR_THOUSAND_NINETY_SIX = (1 << 12);

	/**
	 * Messages created before this point that carry bit 1 are treated as read: fromDbRow marks
	 * them with 0x80, and applyRecipientFlags clears their unread state.
	 */
	private static final GregorianCalendar CUTOFF_CALENDAR = new GregorianCalendar(2011, Calendar.NOVEMBER, 1);

	/**
	 * The folder the message is shown in. The public constructor leaves it null until setFolder
	 * runs, and getMessageType, getFolderUserCode and buildRecipients read it directly, so a
	 * folder must be set before they are called.
	 */
	protected GroupFolderData folder;

	/**
	 * Attachment bytes. setMessageContent decrypts them when flag 0x200 is set, and the copy
	 * constructor gives the copy its own array instead of sharing this one.
	 */
	private byte[] messageBlob;

	/**
	 * True while the message counts as unread. fromDbRow derives it from the recipient flags (bit
	 * 0x80 clear) or from the stored message flags.
	 */
	private boolean unread;

	/**
	 * fromDbRow sets this when the row has an acknowledgement date and status bit 8 is clear.
	 */
	public boolean requiresAck = false;

	/** Set once the compose window stored and sent (or saved) this message. */
	public boolean committed;

	/** The message's UID on its mail server; -1 for a message that is on none (e.g. imported from a file). */
	public int uid;

	public int extraCode;

	/**
	 * The row's header column as fromDbRow read it. It is kept apart from the body headers that
	 * getMessageHeaders returns.
	 */
	String header;
	public String followUpNote;
	private Date followUpDate;

	/**
	 * The send-later date. saveMessageRemote passes it to the server as parameter 16.
	 */
	public Date scheduledDate;

	/**
	 * Fallback folder used by the stored-message constructor when it gets no folder. It is a
	 * single shared instance, so a change made to it through one message is seen by every other
	 * message that uses it.
	 */
	static GroupFolderData DEFAULT_FOLDER = new GroupFolderData(0, 0, 0, "", 0, GroupFolderData.RecordType.DEFAULT);

	/**
	 * The single destination user taken from the row's destination code. getDestUserIDCode prefers
	 * it over the recipient list, and buildRecipients puts it first when the sender is a program
	 * user.
	 */
	private MessageRecipientData primaryRecipient = null;

	/**
	 * Application context shared by all instances. It supplies preferences, the global pool and
	 * the messenger module, and it must be set before any code that uses them runs.
	 */
	static AppContext app;

	/**
	 * Time of the last recipient reload that getRecipients logged, shared by all messages. A
	 * reload within 1000 ms of the previous one logs at DEBUG instead of INFO, so a burst of
	 * reloads does not flood the log.
	 */
	private static long lastRecipientRetryMillis = 0L;

	/**
	 * Passes every value to the base class and leaves the folder null, so setFolder must be called
	 * before anything that reads the folder.
	 */
	public MessageData(String subject, int messageFlags, int priority, String iMessageTypeData, int messageCode,
			String userName, String userEmail, Date sentDate, Date receivedDate, String messageBody,
			MessageRecipientData[] toRecipients, MessageRecipientData[] ccRecipients, MessageRecipientData[] bccRecipients,
			MessageAttachment[] attachments) {
		super(subject, messageFlags, priority, iMessageTypeData, messageCode, userName, userEmail, sentDate,
				receivedDate, messageBody, toRecipients, ccRecipients, bccRecipients, attachments);

		folder = null;
	}

	/**
	 * Builds a new outgoing message whose sender is the signed-in user. With no folder given, it
	 * creates a folder of type 2 owned by the current user. The body is stored as plain text, not
	 * behind a cache.
	 */
	MessageData(String subject, Date eventDate, int cmd, int messageFlags, int priority, GroupFolderData folder,
			String messageBody, byte[] blob, MessageRecipientData[] recipients, int deliveryFlags) {
		this.subject = subject;
		this.messageFlags = messageFlags;
		this.priority = (byte) priority;
		this.cmd = cmd;

		// A missing event date means the message is dated now.
		if (eventDate == null)
			sentDateMillis = System.currentTimeMillis();
		else
			sentDateMillis = eventDate.getTime();

		// The user's own info becomes the only sender, entered as type 0, and the source code is
		// set to the user's code.
		UserInfoData myInfo = app.getUserPreferenceData().getMyUserInfoData();
		setSrcUserIDCode(myInfo.getUserCode());
		from = new MessageRecipientData[] { new MessageRecipientData(0, myInfo) };

		if (folder == null)
			folder = new GroupFolderData(0, app.getGlobalPool().getUserIDCode(), 2, "", 0,
					GroupFolderData.RecordType.DEFAULT);

		this.recipients = recipients;
		setBody(messageBody, false);
		this.deliveryFlags = deliveryFlags;

		setFolder(folder);
		setMessageBlob(blob);

		// An empty subject on a request gets the localized default for its command. subject must
		// not be null here.
		if (isRequestMessage() && subject.length() == 0) {
			setDefaultSubject();
		}
	}

	/**
	 * Builds a message from stored values, as fromDbRow does. When flag 0x200 is set, subject and
	 * body arrive encrypted and are decrypted here with the key chosen by resolveEncryptionKey.
	 * With a null body the content stays unloaded until loadContent fetches it.
	 */
	MessageData(String subject, int flags, int priority, int cmd, int dbCode, Date dateSent, int srcUserCode,
			MessageRecipientData[] sendFrom, GroupFolderData folder, String body, byte[] attachmentBytes,
			MessageRecipientData[] recipients, int deliveryFlags, boolean isReadMsg, int followUpFlags) {
		messageFlags = flags;
		this.priority = (byte) priority;
		this.cmd = cmd;
		this.dbCode = dbCode;

		this.setSrcUserIDCode(srcUserCode);
		this.from = sendFrom;
		this.recipients = recipients;

		this.deliveryFlags = deliveryFlags;
		unread = isReadMsg;
		this.followUpFlags = followUpFlags;

		// A null send date leaves sentDateMillis at its field default.
		if (dateSent != null)
			sentDateMillis = dateSent.getTime();

		if (folder == null)
			folder = DEFAULT_FOLDER;

		setFolder(folder);

		// Requests with an empty subject get the default subject. Otherwise, with flag 0x200 set,
		// a non-empty subject is decrypted. An empty subject, or one without the flag, is kept as
		// given.
		if (isRequestMessage() && subject.length() == 0) {
			setDefaultSubject();
		} else if ((messageFlags & 0x200) > 0 && subject.length() > 0)
			this.subject = MessageCipher.decrypt(subject, getSrcUserIDCode(), resolveEncryptionKey(), 128);
		else
			this.subject = subject;

		// setMessageContent strips the protocol prefix, decrypts, and splits off the MIME line, in
		// that order.
		if (body != null)
			setMessageContent(body, null, attachmentBytes, false);
	}

	/**
	 * Delegates with priority 0 and follow-up flags 0. It then sets primaryRecipient from
	 * destUserCode, treating both -1 and 0 as no destination.
	 */
	MessageData(String subject, int flags, int destUserCode, String destUserName, int cmd, int dbCode, Date dateSent,
			int srcUserID, MessageRecipientData[] recipients, GroupFolderData folder, String body,
			byte[] attachmentBytes, int deliveryFlags, boolean isReadMsg) {
		this(subject, flags, 0, cmd, dbCode, dateSent, srcUserID, recipients, folder, body, attachmentBytes, null,
				deliveryFlags, isReadMsg, 0);

		if (destUserCode != -1 && destUserCode != 0)
			primaryRecipient = new MessageRecipientData(0,
					app.getMessengerModule().getUserInfoDataFromCode(destUserCode, destUserName));
	}

	/**
	 * Picks the localized subject by command: 100 adds a contact, 101 adds an appointment, 102 and
	 * 105 change or move one, 103 cancels an instance, and 104 cancels the appointment. Every
	 * other command gets the generic request subject.
	 */
	private void setDefaultSubject() {
		switch (getCmd()) {

		case 100:
			subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Contact_Request");
			break;

		case 101:
			subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Appointment_Request");
			break;

		case 102:
		case 105:
			subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Change/Move_Appointment_Request");
			break;

		case 103:
			subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Instance_Request");
			break;

		case 104:
			subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Request");
			break;

		default:
			subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_Request");
			break;
		}
	}

	// clone
	MessageData(final MessageData msg) {
		// Copies field by field. The folder and the sender, recipient and attachment arrays are
		// shared with msg, while the blob gets a fresh array.
		subject = msg.subject;
		srcUserIDCode = msg.srcUserIDCode;
		sentDateMillis = msg.sentDateMillis;
		messageFlags = msg.messageFlags;
		cmd = msg.cmd;
		dbCode = msg.dbCode;
		priority = msg.priority;

		from = msg.from;
		deliveryFlags = msg.deliveryFlags;
		unread = msg.unread;

		messageSize = msg.messageSize;
		attachmentsSize = msg.attachmentsSize;

		referenceCode = msg.referenceCode;
		followUpFlags = msg.followUpFlags;
		followUpNote = msg.followUpNote;
		followUpDate = msg.followUpDate;

		folder = msg.folder;
		storedFolderCode = msg.storedFolderCode;

		// The body is read through getMessageString(0), so a cleared soft reference on msg starts
		// a reload first. The copy stores the body cached or plain, matching msg.
		setBody(msg.getMessageString(0), msg.isMessageCached());
		mimeString = msg.mimeString;

		if (msg.getMessageBlob() != null) {
			messageBlob = new byte[msg.messageBlob.length];

			System.arraycopy(msg.messageBlob, 0, messageBlob, 0, messageBlob.length);
		}

		recipients = msg.recipients;
		attachments = msg.attachments;

		replyTo = msg.replyTo;
		statusFlags = msg.statusFlags;
		linkedCode = msg.linkedCode;

		receivedDateMillis = msg.receivedDateMillis;

		primaryRecipient = msg.primaryRecipient;
	}

	// the folders' lists find a message by equality (FolderNode.removeItem, MailboxController.addMessages and
	// refreshMessage): the same message read anew is equal by its DB code; an unsaved one (code 0) only to itself
	@Override
	public boolean equals(Object other) {
		return other == this || other instanceof MessageData && dbCode != 0 && ((MessageData) other).dbCode == dbCode;
	}

	@Override
	public int hashCode() {
		// Matches equals, because equal messages share a DB code. Unsaved messages all hash to 0
		// and tell themselves apart only by identity in equals.
		return dbCode;
	}

	/**
	 * Refreshes this instance in place from a freshly loaded copy of the same message. Identity,
	 * folder, recipients, unread state and follow-up data are kept, so list entries that point at
	 * this object stay valid.
	 */
	final void updateContentFrom(final MessageData msg) {
		setMessageFlags(msg.getMessageFlags());

		if (msg.getMessageString(0) != null) {
			setBody(msg.getMessageString(0), true);
			// After the body is replaced, this message's current headers are stored again with
			// caching on, so body and headers are held the same way.
			setHeaders(getMessageHeaders(), true);
		}

		mimeString = msg.mimeString;
		attachments = msg.attachments;
		statusFlags = msg.statusFlags;
		receivedDateMillis = msg.receivedDateMillis;

		messageSize = msg.messageSize;
		attachmentsSize = msg.attachmentsSize;
	}

	@Override
	public String toString() {
		return getSubject();
	}

	/**
	 * Starts from the user's own key. When the first sender is a program user (code not -1) and
	 * the source user is not the signed-in user, the sender's private key is used instead. For
	 * example, a message received from another user decrypts with from[0]'s key, while one the
	 * user sent decrypts with the user's own key.
	 */
	private int resolveEncryptionKey() {
		int encryptionKey = ((UserPreferences) app.getUserPreferenceData()).getEncryptionKey();

		if (from != null && from.length > 0)
			if (from[0].getUserCode() != -1 && getSrcUserIDCode() != app.getGlobalPool().getUserIDCode())
				encryptionKey = from[0].getPrivateKey();
		return encryptionKey;
	}

	public void setMessageContent(String body, String headers, byte[] blob, boolean cache) {
		// The marker is removed before decrypting, so the ciphertext starts right after it.
		if (body != null && body.startsWith("UVC10 "))
			body = body.substring("UVC10 ".length());

		// Body and blob are decrypted only when a body is present; a blob that comes with a null
		// body is stored as it is.
		if ((getMessageFlags() & 0x200) > 0 && body != null) {
			body = MessageCipher.decrypt(body, getSrcUserIDCode(), resolveEncryptionKey(), 128);

			if (blob != null) {
				blob = MessageCipher.decrypt(blob, getSrcUserIDCode(), resolveEncryptionKey(), 128);
			}
		}

		// With flag 0x400, the text before the first carriage return becomes mimeString. Without a
		// carriage return the body is kept whole and mimeString is left unchanged. For example,
		// "x\rHello" gives mimeString "x" and the body "Hello".
		if ((getMessageFlags() & 0x400) > 0 && body != null) {
			// the MIME header line precedes the body, separated by a carriage return
			int crIndex = body.indexOf('\r');
			if (crIndex != -1) {
				mimeString = body.substring(0, crIndex) + "";

				body = body.substring(crIndex + 1);
			}
		}

		setBody(body, cache);
		setHeaders(headers, cache);
		setMessageBlob(blob);
	}

	void setSrcUserIDCode(int srcUserIDCode) {
		this.srcUserIDCode = srcUserIDCode;
	}

	/**
	 * storedFolderCode follows the folder unless the folder is type 5, so a message placed there
	 * keeps the code of the folder it was stored in; fromDbRow sets that code itself for type 5.
	 * folder must not be null.
	 */
	public void setFolder(GroupFolderData folder) {
		this.folder = folder;

		if (folder.getType() != 5)
			storedFolderCode = folder.getFolderCode();
	}

	public GroupFolderData getFolder() {
		return folder;
	}

	/**
	 * Packs the follow-up flags, date, note and subject into a fetch request tied to this
	 * message's DB code and folder owner.
	 */
	public FetchRequest toRecord() {
		FetchRequest record = new FetchRequest(0, getFolderUserCode(), 100, getDBCode(), followUpFlags,
				getFollowUpDate(), followUpNote, getSubject());

		return record;
	}

	/** A follow-up mark as HTML text: "Flag for Follow up", the due date (if any) and the note (if any); "" for no flag. */
	public static String formatFollowUp(int flag, Date date, String note) {
		if (flag <= 0)
			return "";
		StringBuilder text = new StringBuilder(com.uvc.gui.html.HtmlUtils.escape(
				com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Flag_for_Follow_up")));
		if (date != null)
			text.append(": ").append(com.uvc.gui.html.HtmlUtils.escape(com.uvc.utils.LocaleUtils.getDateFormat().format(date)));
		if (note != null && note.trim().length() > 0)
			text.append(" - ").append(com.uvc.gui.html.HtmlUtils.escape(note.trim()));
		return text.toString();
	}

	/** This message's follow-up mark as HTML text (see formatFollowUp). */
	public String getFollowUpText() {
		return formatFollowUp(getFollowUpFlags(), getFollowUpDate(), followUpNote);
	}

	public Date getFollowUpDate() {
		return followUpDate;
	}

	public void setFollowUpDate(Date followUpDate) {
		this.followUpDate = followUpDate;
	}

	/** The body is kept on a mail server (a message of an IMAP folder), not in the message table. */
	boolean hasRemoteContent() {
		return folder != null && folder.isIMAPFolder();
	}

	/** A request (commands 100-199): what a folder's pending-request count (FolderNode's rootCount) counts. */
	boolean isTopLevel() {
		return isRequestMessage();
	}

	/** The message lies in a folder of the signed-in user (not in a folder shared by someone else). */
	boolean isOwnedLocally() {
		return folder != null && app != null && folder.getUserCode() == app.getGlobalPool().getUserIDCode();
	}

	boolean isMessageCached() {
		if (messageBody != null) {
			// determine if body is stored as a string or in SoftCache
			return (messageBody instanceof SoftReference);
		}
		return false;
	}

	/** Set once the message was deleted (removed from its folders); see isDeleted. */
	private boolean removed;

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public boolean isRemoved() {
		return removed;
	}

	/** Whether the message was deleted: removed, or lying in a deleted-items folder (folder type 5). */
	public boolean isDeleted() {
		return removed || (folder != null && folder.getType() == 5);
	}

	/**
	 * The sender as text: the stored sender entry ("name <address>" for e-mail) or, without one, the
	 * handle of the user who sent it; null when neither is known.
	 */
	public String getHandle() {
		if (isFromUserInfoSet()) {
			return getFrom()[0].toString(true);
		}
		if (app != null && app.getMessengerModule() != null && getSrcUserIDCode() != 0) {
			com.uvc.data.UserInfoData sender = app.getMessengerModule().getUserInfoDataFromCode(getSrcUserIDCode(), "");
			return sender == null ? null : sender.getHandle();
		}
		return null;
	}

	/**
	 * An e-mail rather than an instant message: linked to a mail account, or from or to an address
	 * outside the program (user code -1; a message without recipients yet counts as one).
	 */
	public boolean isEmailMessage() {
		return hasAccountLink() || getSrcUserIDCode() == -1 || getDestUserIDCode() == -1;
	}

	/** Puts name in front of the sender's address (the sender shown for an e-mail sent from a mail account). */
	public void setSenderName(String name) {
		// Keeps only the bare address: "name <address>" is reduced to "address" before the new
		// name is attached, and an address without angle brackets is used whole. The sender array
		// is cloned so the old array, which copies of this message may share, is not changed.
		// Nothing happens when no sender entry is set.
		if (!isFromUserInfoSet())
			return;
		MessageRecipientData sender = getFrom()[0];
		String address = sender.getEmailAddress();
		int lt = address.indexOf('<');
		int gt = address.indexOf('>', lt + 1);
		if (lt >= 0 && gt > lt)
			address = address.substring(lt + 1, gt).trim();
		MessageRecipientData[] senders = getFrom().clone();
		senders[0] = new MessageRecipientData(sender.getRecipientType(), sender.getUserCode(), sender.getContactCode(),
				address, name);
		setFrom(senders);
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public boolean isUnread() {
		return unread;
	}

	public String getHeader() {
		return header;
	}

	@Override
	public int getDestUserIDCode() {
		// The primary recipient wins. Otherwise the base class answers from the recipient list,
		// and with neither the result is -1, which isEmailMessage and refreshRecipients treat as
		// having no single program user.
		if (primaryRecipient != null) {
			return primaryRecipient.getUserCode();
		} else if (recipients != null)
			return super.getDestUserIDCode();

		return -1;
	}

	/**
	 * For an external sender (-1) in an IMAP folder, the message is incoming when the folder is
	 * the IMAP inbox or the sender's address differs from the folder's URL. In every other case it
	 * is incoming when the sender is not the folder owner, or when it was sent to oneself. For
	 * example, a message from user 5 in user 9's folder is incoming, while user 9's message to
	 * user 4 is not.
	 */
	public boolean isIncomingMessage() {
		if (getSrcUserIDCode() == -1 && isFromUserInfoSet())
			if (folder != null && folder.isIMAPFolder()) {
				return (folder.isIMAPInboxFolder()
						|| !(getFrom()[0].getEmailAddress().equalsIgnoreCase(folder.getURL())));
			}

		return getSrcUserIDCode() != getFolderUserCode() || getSrcUserIDCode() == getDestUserIDCode();
	}

	/**
	 * A non-zero folder type is the answer. In a type 0 folder, an outgoing message maps its
	 * delivery bits 0x300: 0x100 gives 1, 0x200 gives 3, 0x300 gives 4, and none gives 2. An
	 * incoming message gives 0. saveMessage maps these types back into the same bits.
	 */
	public int getMessageType() {
		if (folder.getType() != 0)
			return folder.getType();

		if (!isIncomingMessage()) {
			switch (deliveryFlags & 0x300) {
			case 256:
				return 1;

			case 512:
				return 3;

			case 768:
				return 4;

			default:
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Messages from an external sender always count. Otherwise only type 0 messages count, and
	 * only when they have no source folder or are incoming. setDeliveryFlag and getDeliveryFlag
	 * use bit 4 for these and bit 2 for all others.
	 */
	public boolean isSystemMessage() {
		if (getSrcUserIDCode() == -1)
			return true;

		return (getMessageType() == 0 && (getSourceFolderCode() == 0 || isIncomingMessage()));
	}

	public int getFolderUserCode() {
		return folder.getUserCode();
	}

	/**
	 * Plain text (format 1) is offered only when the headers embed the plain-text marker that
	 * getMessageString(1) cuts out.
	 */
	public boolean isFormatAllowed(int format) {
		if (format == 1) {
			String headers = getMessageHeaders();

			return headers != null && headers.contains("UVC Plain-Text Message: ");
		} else {
			return true;
		}
	}

	/**
	 * Status bit 8 hides all content, returning null. Requests give "" for format 2. Format 1
	 * returns whatever follows the plain-text marker in the headers; otherwise, or without the
	 * marker, the body is returned.
	 */
	public String getMessageString(int format) {
		if ((statusFlags & 8) > 0)
			return null;

		if (isRequestMessage()) {
			if (format == 2)
				return "";
		}

		if (format == 1) {
			final String headers = getMessageHeaders();

			if (headers != null) {
				int index = headers.indexOf("UVC Plain-Text Message: ");

				if (index != -1)
					return headers.substring(index + "UVC Plain-Text Message: ".length());
			}
		}

		if (messageBody != null && !(messageBody instanceof String)) {
			String body = (String) ((SoftReference) messageBody).get();

			// A cleared soft reference queues a reload. The method reads again only if the load is
			// no longer pending; while it is still pending, the null value is returned and the
			// content arrives later.
			if (body == null) {
				System.out.println("getMessageString SoftReference is Null. Attempting to retreive value again...");

				loadContent(format, false, false);

				if (!isContentPending(format, false))
					return getMessageString(format);
			}

			return body;
		}

		return (String) messageBody;
	}

	/**
	 * With filter set, the headers are cut at the plain-text marker so the embedded plain-text
	 * copy is dropped. Without filter, or without the marker, they are returned whole.
	 */
	public String getHeaderWithoutBody(boolean filter) {
		String headers = getMessageHeaders();

		if (headers != null && filter) {
			int index = headers.indexOf("UVC Plain-Text Message: ");

			if (index != -1)
				return headers.substring(0, index);
		}

		return headers;
	}

	/**
	 * Works like getMessageString: status bit 8 gives null, and a cleared soft reference queues a
	 * header load and reads again only once the load is no longer pending.
	 */
	public String getMessageHeaders() {
		if ((statusFlags & 8) > 0)
			return null;

		if (messageHeaders != null && !(messageHeaders instanceof String)) {
			String headers = (String) ((SoftReference) messageHeaders).get();

			if (headers == null) {
				System.out.println("m_MessageHeaders SoftReference is Null. Attempting to retreive value again...");

				loadContent(0, true, false);

				if (!isContentPending(0, true))
					return getMessageHeaders();
			}

			return headers;
		}

		return (String) messageHeaders;
	}

	/**
	 * Reverses getRecipientsBlob. It decrypts in mode 4 keyed by the sender code, reads the lists
	 * for types 0, 1, 5 and 6, and turns each tab-separated entry into a recipient. Entries of
	 * types below 5 are program users ("code\tname"); entries of 5 and above are external
	 * ("userCode\tcontactCode\taddress"). Codes that cannot be parsed become 0, and a null blob
	 * leaves the recipients unchanged.
	 */
	void setRecipientsFromBlob(byte[] blob) {
		if (blob == null)
			return;

		blob = MessageCipher.decrypt(blob, getSrcUserIDCode(), 0, 4);

		ArrayList list = new ArrayList();
		// Indexed by recipient type. Only four slots are filled; the rest stay null and are
		// skipped.
		String[][] elements = new String[10][];

		elements[0] = ChannelRequest.readRecipients(0, blob);
		elements[1] = ChannelRequest.readRecipients(1, blob);
		elements[5] = ChannelRequest.readRecipients(5, blob);
		elements[6] = ChannelRequest.readRecipients(6, blob);

		for (int i = 0; i < elements.length; i++) {
			MessageRecipientData recipient;

			if (elements[i] == null)
				continue;

			for (String element : elements[i]) {
				String values[] = StringUtils.split(element, '\t');

				if (i < 5)
					recipient = new MessageRecipientData(i, app.getMessengerModule()
							.getUserInfoDataFromCode(NumberUtils.parseInt(values[0], 0), values[1]));
				else
					recipient = new MessageRecipientData(i, NumberUtils.parseInt(values[0], 0),
							NumberUtils.parseInt(values[1], 0), values[2]);

				list.add(recipient);
			}
		}
		setRecipients((MessageRecipientData[]) list.toArray(new MessageRecipientData[list.size()]));
	}

	/* package */ boolean needsRecipientRefresh() {
		return (this.isSaved() && ((getMessageFlags() & 0x40) > 0 || getDestUserIDCode() == -1));
	}

	/**
	 * Messages with flag 0x40, or with no single destination, read their recipients from the
	 * database. Others get just the primary recipient, and with no primary recipient the list is
	 * left as it is.
	 */
	public void refreshRecipients() {
		if ((getMessageFlags() & 0x40) > 0 || getDestUserIDCode() == -1) {
			loadRecipientsFromDb();
		} else {
			if (primaryRecipient != null)
				setRecipients(new MessageRecipientData[] { primaryRecipient });
		}
	}

	/**
	 * Loads recipients lazily, but only for saved messages (non-zero DB code). A null list is
	 * replaced by an empty array so callers can iterate it. When a flagged message did reload its
	 * list, the reload is logged.
	 */
	public MessageRecipientData[] getRecipients() {
		if (recipients == null) {
			if (getDBCode() != 0) {
				refreshRecipients();
			}

			if (recipients == null) {
				recipients = new MessageRecipientData[0];
			} else if ((getMessageFlags() & 0x40) > 0 || getDestUserIDCode() == -1) {
				final long now = System.currentTimeMillis();
				final boolean isRecent = ((now - lastRecipientRetryMillis) < 1000L);
				UVCLogger.log(isRecent ? UVCLogger.DEBUG : UVCLogger.INFO,
						"getRecipients was Null. retreived value again... " + getDBCode());

				lastRecipientRetryMillis = now;
			}
		}
		return recipients;
	}

	/**
	 * Queries recipient rows (query kind 1) for this message by type, source folder and folder
	 * owner, keeps the rows RecipientRow can read, and closes the result set. A failed query gives
	 * an empty list, so buildRecipients still runs and sets only the primary recipient.
	 */
	private void loadRecipientsFromDb() {
		ArrayList messageRecipients = new ArrayList();

		final MessageResultSet rs = new MessageResultSet(1, getMessageType(), getSourceFolderCode(),
				getFolderUserCode(), Integer.toString(getDBCode()), app);

		final ResultSetInterface resultSet = rs.getResultSet();

		if (resultSet != null) {
			while (resultSet.moveNext()) {
				final RecipientRow row = RecipientRow.readRecipient(resultSet);
				if (row != null)
					messageRecipients.add(row);
			}

			resultSet.close();
		}

		buildRecipients(messageRecipients);
	}

	public byte[] getMessageBlob() {
		return messageBlob;
	}

	void setMessageBlob(byte[] blob) {
		this.messageBlob = blob;
	}

	@Override
	public boolean isContentPending(int format, boolean headers) {
		// A follow-up mark whose note has not been read yet also counts as pending content, so
		// callers wait for the full load.
		if (followUpFlags != 0 && followUpNote == null)
			return true;

		return super.isContentPending(format, headers);
	}

	/**
	 * Queues the fetch through MessageResultSet with priority 1 for server-bound requests, 2 for
	 * header or plain-text reads of IMAP messages, and 0 otherwise. The content arrives later;
	 * this call does not wait for it.
	 */
	public void loadContent(final int format, final boolean headers, final boolean toServer) {
		int priority = 0;

		if (toServer)
			priority = 1;
		else if (hasRemoteContent() && (headers || format == 1))
			priority = 2;

		MessageResultSet.startQueuedUpdate(this, priority, getDBCode(), getFolderUserCode(), getSourceFolderCode(),
				hasRemoteContent(), app);
	}

	/**
	 * Only the low three bits hold the follow-up kind. Higher bits, such as 0x80 read by
	 * isFollowUpDue, carry other state.
	 */
	int getFollowUpFlags() {
		return (followUpFlags & 7);
	}

	/**
	 * Due when bit 0x80 is set, or when the raw flags are exactly 1 and the date has passed. A
	 * kind of 1 combined with any other bit is never judged by its date.
	 */
	boolean isFollowUpDue() {
		return (followUpFlags & 0x80) > 0
				|| (followUpFlags == 1 && followUpDate != null && followUpDate.before(Calendar.getInstance().getTime()));
	}

	String getFollowUpHtml() {
		return buildFollowUpHtml(followUpFlags, followUpNote, followUpDate);
	}

	/**
	 * Builds one paragraph aligned to the locale's direction. It holds the status text chosen by
	 * the low three bits (left out if the bundle array is too short), the escaped note, and the
	 * date. Flags of 0 or below give "".
	 */
	static String buildFollowUpHtml(final int followUpFlags, final String followUpNote, final Date followUpDate) {
		if (followUpFlags > 0) {
			StringBuilder result = new StringBuilder();

			if (LocaleUtils.getOrientation().isLeftToRight())
				result.append("<p>");
			else
				result.append("<p align=\"right\">");

			if ((followUpFlags & 7) < BundleLoader.getStringArray("FollowUpStatusText").length)
				result.append(BundleLoader.getStringArray("FollowUpStatusText")[followUpFlags & 7]);

			if (followUpNote != null && followUpNote.length() > 0)
				result.append(": ").append(HtmlEscaper.INSTANCE.escape(followUpNote));

			if (followUpDate != null) {
				// setTime replaces the initial fields. The midnight test then decides the format:
				// a date at exactly 00:00 is shown without a time.
				Calendar cal = new GregorianCalendar(1970, 1, 1);
				cal.setTime(followUpDate);

				DateFormat dateFormat;
				if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0)
					dateFormat = LocaleUtils.getDateFormat(0);
				else
					dateFormat = LocaleUtils.getDateTimeFormat(0);

				result.append("<br>").append(LocaleUtils.getString("Resources/LocaleInfo", "Follow_up_date:"))
						.append(" <b>").append(dateFormat.format(followUpDate)).append("</b>");
			}
			result.append("</p>");
			return result.toString();
		}

		return "";
	}

	/**
	 * Reads one message by DB code (query kind 4), fills its recipients, and queues the body when
	 * none is held and status bit 8 is clear. It then replaces the placeholder folder with the
	 * panel's folder node, so type and IMAP checks see the real folder. Returns null when the
	 * query fails, finds no row, or the row cannot be parsed.
	 */
	static MessageData loadMessage(final MailboxController panel, final int dbCode, final int folderUserCode) {
		MessageData message = null;

		final MessageResultSet rs = new MessageResultSet(4, 0, folderUserCode, Integer.toString(dbCode), app);

		ResultSetInterface resultSet = rs.getResultSet();

		if (resultSet != null) {
			if (resultSet.moveNext()) {
				message = MessageData.fromDbRow(resultSet, null, folderUserCode, 1, null);
				if (message != null) {
					message.refreshRecipients();

					if (message.messageBody == null && (message.statusFlags & 8) == 0)
						message.loadContent(0, false, false);
				}
			}

			resultSet.close();

			if (message != null && panel != null && message.getSourceFolderCode() != 0) {
				FolderNode folder = panel.findFolderByCodes(folderUserCode, message.getSourceFolderCode());

				if (folder != null)
					message.setFolder(folder.getData());
			}
		}

		return message;
	}

	/**
	 * Turns recipient rows into the standard list and a separate list for type 15. Rows of other
	 * messages are skipped, and so are rows of types 2, 7 and 12 on incoming messages. In a type 5
	 * folder, the owner's row sets the source folder code; elsewhere, the row for the owner's own
	 * folder supplies that user's read and status flags.
	 */
	void buildRecipients(final ArrayList messageRecipients) {
		ArrayList standardRecipients = new ArrayList();
		ArrayList bccRecipients = new ArrayList();

		if (getSrcUserIDCode() != -1 && primaryRecipient != null) {
			standardRecipients.add(primaryRecipient);
		}

		for (Iterator messageRecipientIterator = messageRecipients.iterator(); messageRecipientIterator.hasNext();) {
			RecipientRow row = (RecipientRow) messageRecipientIterator.next();

			if (row.messageCode != getDBCode())
				continue;

			if (isIncomingMessage()
					&& (row.recipientType == 2 || row.recipientType == 7 || row.recipientType == 12))
				continue;

			if (folder.getType() == 5) {
				if (row.recipientType < 5 && row.contactCode == folder.getUserCode()) {
					setSourceFolderCode(row.userCode);
				}
			} else if (row.contactCode == folder.getUserCode() && row.userCode == folder.getFolderCode())
				applyRecipientFlags(row.flags);

			// Program-user rows for the destination are skipped, because primaryRecipient already
			// stands for that user.
			if (row.recipientType < 5 && row.contactCode == getDestUserIDCode()) {
				continue;
			}

			// Each kept row marks the message with 0x10000, which saveMessage stores back as 0x40;
			// a duplicate row sets it too.
			messageFlags |= 0x10000;

			MessageRecipientData newRecipient;

			if (row.recipientType < 5) {
				UserInfoData userData = app.getMessengerModule().getUserInfoDataFromCode(row.contactCode, row.name);

				newRecipient = new MessageRecipientData(row.recipientType, userData);

				if (!standardRecipients.contains(newRecipient))
					standardRecipients.add(newRecipient);
			} else {
				newRecipient = new MessageRecipientData(row.recipientType, row.sortOrder, row.contactCode, row.name);

				if (row.recipientType == 15) {
					if (!bccRecipients.contains(newRecipient))
						bccRecipients.add(newRecipient);
				} else if (!standardRecipients.contains(newRecipient))
					standardRecipients.add(newRecipient);
			}
		}

		// The list is sorted by MessageRecipientData's natural order when it has more than one
		// entry, so the primary recipient may not stay first.
		if (standardRecipients.size() > 1)
			Collections.sort(standardRecipients);

		MessageRecipientData[] recipientArray = (MessageRecipientData[]) standardRecipients
				.toArray(new MessageRecipientData[standardRecipients.size()]);
		setRecipients(recipientArray);

		// Extra recipients are set only when some exist; otherwise any earlier extra list is left
		// unchanged.
		if (bccRecipients.size() > 0) {
			recipientArray = (MessageRecipientData[]) bccRecipients
					.toArray(new MessageRecipientData[bccRecipients.size()]);

			setExtraRecipients(recipientArray);
		}
	}

	/**
	 * Reads the columns strictly in query order through one shared index, so adding or removing a
	 * read shifts every later column. Any error is logged and the method returns null instead of
	 * throwing.
	 */
	static MessageData fromDbRow(final ResultSetInterface rs, GroupFolderData folder, int folderUserCode,
			final int messageType, final MessageRecipientData primaryRecipient) {
		try {
			final int[] colIdx = { 0 };

			final int dbCode = rs.getLong(colIdx[0]++);
			final int srcUserCode = rs.getLong(colIdx[0]++);
			final int destUserCode = rs.getLong(colIdx[0]++);
			final int cmd = rs.getLong(colIdx[0]++);
			Date dateCreated = rs.getDate(colIdx[0]++);
			final String subject = rs.getStringNoNull(colIdx[0]++);
			final String senderAddresses = rs.getStringNoNull(colIdx[0]++);
			final int storedFlags = rs.getShort(colIdx[0]++);
			final int deliveryFlags = rs.getShort(colIdx[0]++);
			final int folderCode = rs.getLong(colIdx[0]++);
			final int priority = rs.getShort(colIdx[0]++);
			final int referenceCode = rs.getLong(colIdx[0]++);
			final String messageLedgerInfo = rs.getString(colIdx[0]++);
			// the 14th column is the message's categories (CategoryLinks), the one the category edits write
			final String categoryName = rs.getStringNoNull(colIdx[0]++);
			final String header = rs.getStringNoNull(colIdx[0]++);
			final int messageSize = rs.getLong(colIdx[0]++);
			final int attachmentsSize = rs.getLong(colIdx[0]++);
			final int statusFlags = rs.getShort(colIdx[0]++);
			Date dateReceived = rs.getDate(colIdx[0]++);
			final int extraCode = rs.getLong(colIdx[0]++);
			final Date ackDate = rs.getDate(colIdx[0]++);
			final int followUpFlags = rs.getShort(colIdx[0]++);
			final String messageInfo = rs.getString(colIdx[0]++);
			final int recipientFlags = rs.getShort(colIdx[0]++);
			// This column is not used, but it is still read so the index stays aligned.
			rs.getString(colIdx[0]++);
			final Date serverDate = rs.getDate(colIdx[0]++);
			final String destUserName = rs.getStringNoNull(colIdx[0]++);

			// With no folder owner given, the owner is read from an extra column just before
			// linkedCode, so the number of columns depends on folderUserCode.
			if (folderUserCode == 0)
				folderUserCode = rs.getLong(colIdx[0]++);

			final int linkedCode = rs.getLong(colIdx[0]++);

			int messageFlags = 0;

			// The stored bit 0x40 becomes the in-memory bit 0x10000, and saveMessage maps it back.
			if ((storedFlags & 0x40) > 0)
				messageFlags |= 0x10000;

			if ((storedFlags & 1) > 0 && dateCreated.before(CUTOFF_CALENDAR.getTime()))
				messageFlags |= 0x80;

			messageFlags |= storedFlags;

			GregorianCalendar calendar = new GregorianCalendar();

			// With flag 0x2000, the created date is shifted by the offset between the default time
			// zone and GMT. The received date is always shifted when present. When it is missing
			// on a message from someone else, it is taken from the server date converted to local
			// time.
			if ((messageFlags & 0x2000) > 0) {
				calendar.setTime(dateCreated);
				calendar.add(Calendar.MINUTE,
						TimeZoneUtils.getOffsetMinutes(TimeZone.getDefault().getID(), "GMT", calendar));
				dateCreated = calendar.getTime();
			}

			if (dateReceived != null) {
				calendar.setTime(dateReceived);
				calendar.add(Calendar.MINUTE,
						TimeZoneUtils.getOffsetMinutes(TimeZone.getDefault().getID(), "GMT", calendar));
				dateReceived = calendar.getTime();
			} else if (srcUserCode != folderUserCode)
				dateReceived = app.getGlobalPool().convertServerTimeToLocalTime(serverDate).getTime();

			if (folder == null) {
				folder = new GroupFolderData(0, folderUserCode, 0, "", 0, GroupFolderData.RecordType.DEFAULT);
				folder.setFolderCode(folderCode);
			}

			MessageRecipientData[] senders;
			// Messages between two program users get one sender from the user table, reusing
			// primaryRecipient when it is the sender. Otherwise the sender column holds external
			// addresses separated by ';', each becoming a type 5 entry, with one empty entry when
			// nothing is split out.
			if (srcUserCode != -1 && destUserCode != -1) {
				MessageRecipientData sender;
				if (primaryRecipient != null && srcUserCode == primaryRecipient.getUserCode())
					sender = primaryRecipient;
				else
					sender = new MessageRecipientData(0,
							app.getMessengerModule().getUserInfoDataFromCode(srcUserCode, senderAddresses));

				senders = new MessageRecipientData[] { sender };
			} else {
				String[] elements = StringUtils.split(senderAddresses, ';');

				if (elements.length == 0)
					elements = new String[] { "" };

				senders = new MessageRecipientData[elements.length];

				for (int i = 0; i < elements.length; i++)
					senders[i] = new MessageRecipientData(5, 0, 0, elements[i]);
			}

			// Body and blob are passed as null, so the content is loaded later through
			// loadContent.
			MessageData message = new MessageData(subject, messageFlags, priority, cmd, dbCode, dateCreated,
					srcUserCode, senders, folder, null, null, null, deliveryFlags, false, followUpFlags);

			if (destUserCode != -1 && destUserCode != 0) {
				if (primaryRecipient != null && destUserCode == primaryRecipient.getUserCode())
					message.primaryRecipient = primaryRecipient;
				else
					message.primaryRecipient = new MessageRecipientData(0,
							app.getMessengerModule().getUserInfoDataFromCode(destUserCode, destUserName));
			}

			if (folder.getType() == 5) {
				message.storedFolderCode = folderCode;
			}

			message.messageInfo = messageInfo;
			message.header = header;

			message.referenceCode = referenceCode;
			message.ledgerInfo = messageLedgerInfo;

			message.messageSize = messageSize;
			message.attachmentsSize = attachmentsSize;

			message.statusFlags = statusFlags;
			message.linkedCode = linkedCode;
			message.extraCode = extraCode;

			message.categoryName = categoryName;

			message.requiresAck = (ackDate != null && (statusFlags & 8) == 0);

			if (dateReceived != null)
				message.receivedDateMillis = dateReceived.getTime();

			// A type 5 folder clears the follow-up flags. Otherwise recipient flags, when present,
			// decide unread. For a type 0 message in folder 0, or an incoming one, unread is bit
			// 0x80 clear, but only when it is addressed to this owner in this folder. Every other
			// message is unread when bit 0x100 is clear.
			if (folder.getType() == 5)
				message.followUpFlags = 0;
			else if (recipientFlags != 0)
				message.applyRecipientFlags(recipientFlags);
			else if (folder.getType() == 0 && (folder.getFolderCode() == 0 || message.isIncomingMessage())) {
				if (message.isIncomingMessage() && destUserCode == folderUserCode
						&& message.getSourceFolderCode() == folder.getFolderCode()) {
					message.unread = ((message.getMessageFlags() & 0x80) == 0);
				}
			} else
				message.unread = ((message.getMessageFlags() & 0x100) == 0);

			return message;
		} catch (final Throwable error) {
			UVCLogger.log(error, "MessageData.parseDbData: " + error, true);
			return null;
		}
	}

	/**
	 * Copies one recipient's state into this message. Bit 0x80 marks it read, and bit 1 before the
	 * cutoff also reads as read. Message bits 8 and 0x20, and status bits 0x10, 0x40, 0x200, 0x400
	 * and 0x800, are cleared and then set from the row; recipient bit 0x1000 becomes status bit
	 * 0x20. For example, recipient flags 0x1080 give a read message with status bit 0x20 set.
	 */
	private void applyRecipientFlags(final int recipientFlags) {
		unread = ((recipientFlags & 0x80) == 0);

		if (unread && (recipientFlags & 1) > 0 && getSentDate().before(CUTOFF_CALENDAR.getTime())) {
			unread = false;
		}

		messageFlags &= ~0x28;
		statusFlags &= ~0xe70;

		if ((recipientFlags & 8) > 0)
			messageFlags |= 8;

		if ((recipientFlags & 0x20) > 0)
			messageFlags |= 0x20;

		if ((recipientFlags & 0x200) > 0)
			statusFlags |= 0x200;

		if ((recipientFlags & 0x400) > 0)
			statusFlags |= 0x400;

		if ((recipientFlags & 0x800) > 0)
			statusFlags |= 0x800;

		if ((recipientFlags & 0x10) > 0)
			statusFlags |= 0x10;

		if ((recipientFlags & 0x40) > 0)
			statusFlags |= 0x40;

		if ((recipientFlags & 0x1000) > 0)
			statusFlags |= 0x20;
	}

	/** Flags the mail server reported for the message (bit 8: only its headers were fetched). */
	public int serverFlags;

	/** 0x800: added live by MailboxController.handleIncomingMessage, its flags written back after a rule acted on it. */
	int bitflags;
	/** Whether the message body is to be fetched with it (set by the mail sync when the session keeps no local cache). */
	public boolean downloadBody = true;
	/** State of the fetch of the message's details (FetchRequest.getState; 1 while a parse was asked). */
	public int fetchState;

	/**
	 * Saves a message read from a mail server under its server uid (syncId), with the user's key
	 * (saveMessage). The rules of the user run over the batch afterwards (MessageResultSet.processNewMessages);
	 * firstSave (the first message of a sync) first brings the local cache up to date.
	 */
	public boolean save(GlobalPoolInterface pool, String syncId, boolean notifyUser, boolean firstSave, filters.MessageFilter[] rules) {
		if (firstSave) {
			MessageResultSet.refreshIfNeeded(pool.getUserIDCode(), app, true);
		}
		// The saved copy uses the user's own key and is saved without a blob.
		int key = ((UserPreferences) app.getUserPreferenceData()).getEncryptionKey();
		return saveMessage(pool, syncId, notifyUser, false, key);
	}

	/** Runs the user's filter rules over this one new message (as MessageResultSet.processNewMessages does for several). */
	public void applyStatus(int limit, boolean unreadOnly, boolean recentOnly) {
		UserPreferences prefs = (UserPreferences) app.getUserPreferenceData();
		MessageResultSet.processNewMessages(getFolderUserCode(), prefs.getFilters(common.FilterType.FILTER), app,
				new MessageData[] { this }, null, true, unreadOnly, recentOnly, limit, null);
	}

	/**
	 * Reads the message's details (body, dates) again from the server into the local cache
	 * (MessageResultSet.refreshMessageDates); true when that FAILED, as the outbox checks it.
	 */
	public boolean refreshDetails(int limit, boolean refreshDeleted) {
		return !MessageResultSet.refreshMessageDates(app.getGlobalPool().getUserIDCode(), getFolderUserCode(), app,
				new MessageData[] { this }, null, refreshDeleted, false, false, limit, null);
	}

	/**
	 * Saves the message for the signed-in user while online (MessageResultSet.addUpdateMessage). No
	 * first-commit line names the server procedure that saves a message; it goes to the server as
	 * "GV_AddUpdateUserMessage" (the new message's code comes back; the delivery flags carry the folder
	 * type: 0x100 outbox, 0x200 drafts, 0x300 templates; a send-later date, the status flags, e.g. 2 receipt
	 * requested, the priority and the received date go with them) and, when the server does not
	 * take it, into the local cache only (MessageResultSet.storeMessageLocally). True when kept.
	 */
	public static boolean saveMessageRemote(GlobalPoolInterface gpi, MessageData packet, String uid, String subject,
			String body, int messageStatus, boolean isNew, int inReplyToCode, int deliveryFlags, int folderCode,
			int userCode, boolean notifyReceiver, boolean needsSending) {
		// The twenty parameters are bound by position, so their order must match the procedure's.
		com.uvc.database.RemoteProcedureInterface call = gpi.getRemoteProcedure("GV_AddUpdateUserMessage", 20, null);
		if (call != null) {
			call.setParamValue(0, isNew ? 0 : packet.getDBCode());
			call.setParamValue(1, folderCode);
			call.setParamValue(2, packet.getSrcUserIDCode());
			// For a message from an external sender, the given user code stands in as the
			// destination.
			call.setParamValue(3, packet.getSrcUserIDCode() == -1 ? userCode : packet.getDestUserIDCode());
			call.setParamValue(4, packet.getSentDate(), true);
			call.setParamValue(5, subject);
			call.setParamValue(6, packet.getHandle());
			call.setParamValue(7, messageStatus);
			call.setParamValue(8, packet.referenceCode);
			call.setParamValue(9, body);
			call.setParamValue(10, packet.getMessageHeaders());
			call.setParamValue(11, uid);
			call.setParamValue(12, packet.messageIdHeader);
			call.setParamValue(13, packet.messageSize);
			call.setParamValue(14, inReplyToCode);
			call.setParamValue(15, deliveryFlags);
			call.setParamValue(16, packet.scheduledDate, true);
			call.setParamValue(17, packet.statusFlags);
			call.setParamValue(18, packet.getPriority());
			call.setParamValue(19, packet.getReceivedDate(), true);
			// The save counts only when the call returns 0 and yields a row; that row's first
			// column becomes the new DB code of packet.
			boolean saved = call.executeQuery(false) == 0 && call.moveNext();
			if (saved) {
				packet.setDBCode(call.getLong(0));
			}
			call.close();
			if (saved) {
				return true;
			}
		}
		// Any failure, including a missing procedure handle, falls back to the local cache.
		return MessageResultSet.storeMessageLocally(gpi, packet, uid, subject, body, messageStatus, isNew, inReplyToCode,
				deliveryFlags, folderCode, userCode);
	}

	/**
	 * Rebuilds the stored form of the message. The MIME line and body are joined by a carriage
	 * return, the reverse of setMessageContent's split. Subject and body are encrypted with the
	 * given key when 0x200 is set, and 0x10000 is stored as 0x40. notifyUser adds 0x100 except for
	 * types 3 and 4. Any error is logged and gives false.
	 */
	public boolean saveMessage(GlobalPoolInterface gp, String uniqueID, boolean notifyUser, boolean blob, int encryptionKey) {
		boolean result = false;

		try {
			this.getMessageBlob();
			final String subject = this.getSubject();
			String headers = this.getMessageString(0);

			if ((this.getMessageFlags() & 0x400) > 0)
				headers = mimeString + '\r' + headers;

			String encryptedSubject = subject, encryptedHeaders = headers;

			if ((this.getMessageFlags() & 0x200) > 0) {
				encryptedSubject = MessageCipher.encrypt(subject, gp.getUserIDCode(), encryptionKey, 0);

				encryptedHeaders = MessageCipher.encrypt(headers, gp.getUserIDCode(), encryptionKey, 0);
			}

			int messageFlags = this.getMessageFlags();
			if ((messageFlags & 0x10000) > 0)
				messageFlags |= 0x40;

			// Only bits 0x30 survive, and the folder bits from getMessageType are added. This
			// changes deliveryFlags on the instance itself, not only on the saved copy.
			deliveryFlags &= 0x30;

			if (this.getMessageType() == 3)
				deliveryFlags |= 0x200;
			else if (this.getMessageType() == 4)
				deliveryFlags |= 0x300;
			else if (this.getMessageType() == 1)
				deliveryFlags |= 0x100;

			if (notifyUser && this.getMessageType() != 3 && this.getMessageType() != 4)
				messageFlags |= 0x100;

			// A DB code of 0 selects an insert instead of an update.
			result = MessageResultSet.addUpdateMessage(gp, this, uniqueID, encryptedSubject, encryptedHeaders,
					messageFlags, getDBCode() == 0, blob, false);
		} catch (final Throwable error) {
			UVCLogger.log(error, "UserMessage failed: " + error, false);
		}

		return result;
	}

	/**
	 * Gives the saved message the flags it arrived with: the flags it lacks are added and those it
	 * has beyond them taken off, on the server and in the local cache (MessageResultSet.updateFlags).
	 */
	public void applyFlags(GlobalPoolInterface pool, UserPreferences prefs, int flags) {
		// For example, with current flags 0x0A and wanted flags 0x0C, added is 0x04 and removed is
		// 0x02; each is sent in its own update.
		int added = flags & ~getMessageFlags();
		int removed = getMessageFlags() & ~flags;
		if (added != 0)
			MessageResultSet.updateFlags(app, new MessageData[] { this }, false, true, added, false);
		if (removed != 0)
			MessageResultSet.updateFlags(app, new MessageData[] { this }, false, false, removed, false);
	}

	/**
	 * System messages use bit 4 and all others use bit 2, so the bit chosen depends on
	 * isSystemMessage at the time of the call; getDeliveryFlag reads the same bit.
	 */
	public void setDeliveryFlag(boolean confirmDelivery) {
		if (confirmDelivery) {
			if (!isSystemMessage())
				deliveryFlags |= 2;
			else
				deliveryFlags |= 4;
		} else {
			if (!isSystemMessage())
				deliveryFlags &= ~2;
			else
				deliveryFlags &= ~4;
		}
	}

	boolean getDeliveryFlag() {
		if (!isSystemMessage())
			return ((deliveryFlags & 2) > 0);
		else
			return ((deliveryFlags & 4) > 0);
	}

	/**
	 * The user codes (comma separated) of the valid recipients of the type (0 To, 1 Cc, 2 Bcc); with
	 * usersOnly just users of the program. null when there is none.
	 */
	public static String buildRecipientString(MessageRecipientData[] recipients, int type, boolean usersOnly) {
		if (recipients == null)
			return null;
		// For example, To recipients 4 and 9 plus a Cc recipient 6, with type 0, give "4,9".
		StringBuilder sb = new StringBuilder();
		for (MessageRecipientData r : recipients) {
			if (r == null || r.getRecipientType() != type || !r.isValidRecipient() || (usersOnly && !r.isUVCRecipient()))
				continue;
			if (sb.length() > 0)
				sb.append(',');
			sb.append(r.getUserCode());
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * The e-mail recipients from index first on (at most max of them, 0 for all) as parallel lists:
	 * types, user codes and contact codes comma separated, full addresses separated by ';'.
	 */
	public static void buildRecipientLists(MessageRecipientData[] recipients, StringBuilder types, StringBuilder userCodes,
			StringBuilder codes, StringBuilder names, int first, int max) {
		if (recipients == null)
			return;
		int added = 0;
		// A negative first counts as 0.
		for (int i = Math.max(0, first); i < recipients.length && (max == 0 || added < max); i++) {
			MessageRecipientData r = recipients[i];
			if (r == null || r.isUVCRecipient() || r.getEmailAddress() == null)
				continue;
			if (added > 0) {
				types.append(',');
				userCodes.append(',');
				codes.append(',');
				names.append(';');
			}
			types.append(r.getRecipientType());
			userCodes.append(r.getUserCode());
			codes.append(r.getContactCode());
			// A ';' inside an address is replaced by ',' so it cannot split the names list.
			names.append(r.toString(true).replace(';', ','));
			added++;
		}
	}

	/**
	 * The recipients packed as a recipients blob and encrypted keyed by the sender's code, as
	 * sendInstantMessage sends them; setRecipientsFromBlob reads it back.
	 */
	byte[] getRecipientsBlob() {
		ChannelRequest packet = new ChannelRequest();
		packet.setRecipients(buildRecipientBlob());
		// Mode 4 with key 0, keyed by the sender code, matches the decrypt in
		// setRecipientsFromBlob.
		return MessageCipher.encrypt(packet.recipientsBlob.getBytes(java.nio.charset.StandardCharsets.UTF_8),
				getSrcUserIDCode(), 0, 4);
	}

	/**
	 * Works in two passes: it first counts valid recipients per type, then sizes each of the 15
	 * slots exactly and fills them in order. Program users are written as "code\tname" and others
	 * as "code\tcontact\taddress", the layout setRecipientsFromBlob splits. recipients must be
	 * non-null with types from 0 to 14; every slot becomes an array, possibly empty.
	 */
	String[][] buildRecipientBlob() {
		int[] recipientCounts = new int[15];

		for (MessageRecipientData recipient : recipients) {
			if (recipient.isValidRecipient())
				recipientCounts[recipient.getRecipientType()]++;
		}

		String[][] recipientsBlob = new String[15][];

		for (int j = 0; j < recipientsBlob.length; j++) {
			recipientsBlob[j] = new String[recipientCounts[j]];
		}

		int[] addedRecipientCounts = new int[15];

		for (MessageRecipientData recipient : recipients) {
			if (recipient.isValidRecipient()) {
				final int recipientType = recipient.getRecipientType();

				if (recipient.isUVCRecipient())
					recipientsBlob[recipientType][addedRecipientCounts[recipientType]] = Integer.toString(recipient
							.getUserCode())
							+ '\t' + recipient.getName();
				else
					recipientsBlob[recipientType][addedRecipientCounts[recipientType]] = Integer.toString(recipient.getUserCode())
							+ '\t'
							+ Integer.toString(recipient.getContactCode())
							+ '\t'
							+ recipient.toString(true);

				addedRecipientCounts[recipientType]++;
			}
		}

		return recipientsBlob;
	}

	/**
	 * For a message with 0x10000, it returns false as soon as any program user among the
	 * recipients is offline, and true otherwise. For any other message, it returns false only when
	 * the destination user is offline.
	 */
	private boolean isAnyRecipientOnline() {
		if ((getMessageFlags() & 0x10000) > 0) {
			for (MessageRecipientData recipient : recipients) {
				if (recipient.isUVCRecipient()
						&& app.getMessengerModule().getUserAvailability(recipient.getUserCode(), 0, null)
								.getOnlineStatus() == UserAvailabilityData.OnlineStatus.USEROFFLINE)
					return false;
			}
		} else if (app.getMessengerModule().getUserAvailability(getDestUserIDCode(), 0, null)
				.getOnlineStatus() == UserAvailabilityData.OnlineStatus.USEROFFLINE)
			return false;

		return true;
	}

	/**
	 * Sends the message over the session connection as command 200, together with the blob when
	 * there is one. Requests go out with an empty subject. Subject, body and blob are encrypted
	 * with the user's own key when 0x200 is set, the blob in mode 2. Messages with 0x10000 attach
	 * the recipient blob, encrypted in mode 4. The result is the connection's send result.
	 */
	public boolean sendInstantMessage(final ClientSession session, final UserPreferences pref,
			final int startFlags) {
		byte[] messageBlob = this.getMessageBlob();
		String subject = this.getSubject();

		if (isRequestMessage()) {
			subject = "";
		}

		String body = this.getMessageString(0);

		if ((getMessageFlags() & 0x400) > 0)
			body = mimeString + '\r' + body;

		String encryptedSubject = subject, encryptedBody = body;

		if ((getMessageFlags() & 0x200) > 0) {
			encryptedSubject = MessageCipher.encrypt(subject, session.getUserIDCode(), pref.getEncryptionKey(), 0);

			encryptedBody = MessageCipher.encrypt(body, session.getUserIDCode(), pref.getEncryptionKey(), 0);

			if (messageBlob != null) {
				messageBlob = MessageCipher.encrypt(messageBlob, session.getUserIDCode(), pref.getEncryptionKey(), 2);
			}
		}

		// The low nine bits are replaced by startFlags: 0x10203 with startFlags 0x10 becomes
		// 0x10210. Bit 0x80000 is then added when a recipient is offline, unless it is already set
		// or the destination is a system user, and 0x40000 is added when status bit 2 is set.
		int messageFlags = (getMessageFlags() & ~0x1ff) | startFlags;

		if ((messageFlags & 0x80000) == 0 && !ChannelRequest.isSystemUser(this.getDestUserIDCode())) {

			if (!isAnyRecipientOnline()) {
				messageFlags |= 0x80000;
			}
		}

		if ((statusFlags & 2) > 0)
			messageFlags |= 0x40000;

		// Delivery flags are cut to bits 0x30 here, the same bits saveMessage keeps.
		final ChannelRequest packet = new ChannelRequest(encryptedSubject, pref.myName, session.getUserIDCode(),
				this.getDestUserIDCode(), this.getCmd(), attachmentsSize, (byte) this.getPriority(),
				(byte) (deliveryFlags & 0x30), messageFlags, 16, this.getDBCode());

		if ((this.getMessageFlags() & 0x10000) > 0) {
			packet.setRecipients(buildRecipientBlob());
			if (packet.recipientsBlob != null)
				packet.recipientsBlob = MessageCipher.encrypt(packet.recipientsBlob, this.getSrcUserIDCode(), 0, 4);
			else
				UVCLogger.log("MessagePacket.RecipientsBlob = null in sendInstantMessage!");
		}

		boolean emailSent = false;

		if (messageBlob != null) {
			emailSent = session.getConnection().sendData(200, encryptedBody, false, messageBlob,
					messageBlob.length, packet, true);
		} else {
			emailSent = session.getConnection().send(200, encryptedBody, false, packet, true);
		}

		return emailSent;
	}
}
