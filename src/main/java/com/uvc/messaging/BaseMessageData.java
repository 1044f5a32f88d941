// Base of a stored mail/instant message (the mail module's MessageData extends it): the header
// values kept in the message table (codes, flags, dates, sender and recipients) and the body and
// header text, each held either as a String or, when cached, behind a SoftReference.
package com.uvc.messaging;

import com.uvc.data.MessageRecipientData;
import core.attachments.MessageAttachment;

import java.lang.ref.SoftReference;
import java.util.Date;

public class BaseMessageData {

    public String subject;
    public int messageFlags;
    public byte priority;
    public int cmd;
    public int dbCode;
    public int srcUserIDCode;
    public long sentDateMillis;
    public long receivedDateMillis;
    public MessageRecipientData[] from;
    public MessageRecipientData[] recipients;
    public MessageRecipientData[] extraRecipients;
    public MessageRecipientData[] replyTo;
    public MessageAttachment[] attachments;
    public int deliveryFlags;
    public int statusFlags;
    public int followUpFlags;
    public int messageSize;
    public int attachmentsSize;
    public int referenceCode;
    public int linkedCode;
    public int storedFolderCode;
    public String mimeString;
    public String messageInfo;
    public String ledgerInfo;
    public String categoryName;
    /** The Message-ID header of an e-mail (User_MessageEmailDetails.MessageID). */
    public String messageIdHeader;
    /** The In-Reply-To header of an e-mail (User_MessageEmailDetails.InReplyTo). */
    public String inReplyTo;
    /** The body text: a String, or a SoftReference to it when cached. */
    public Object messageBody;
    /** The header text: a String, or a SoftReference to it when cached. */
    public Object messageHeaders;

    protected BaseMessageData() {
    }

    /**
     * A message from its parts: the sender is userName/userEmail, To and Cc go to the recipients,
     * Bcc to the extra recipients.
     */
    public BaseMessageData(String subject, int messageFlags, int priority, String messageInfo, int messageCode,
            String userName, String userEmail, Date sentDate, Date receivedDate, String messageBody,
            MessageRecipientData[] toRecipients, MessageRecipientData[] ccRecipients,
            MessageRecipientData[] bccRecipients, MessageAttachment[] attachments) {
        this.subject = subject;
        this.messageFlags = messageFlags;
        this.priority = (byte) priority;
        this.messageInfo = messageInfo;
        this.dbCode = messageCode;
        if (userEmail != null) {
            String sender = userName == null || userName.length() == 0 ? userEmail : userName + " <" + userEmail + ">";
            this.from = new MessageRecipientData[] { new MessageRecipientData(5, 0, 0, sender) };
        }
        this.sentDateMillis = sentDate == null ? System.currentTimeMillis() : sentDate.getTime();
        this.receivedDateMillis = receivedDate == null ? 0L : receivedDate.getTime();
        setBody(messageBody, false);
        int to = toRecipients == null ? 0 : toRecipients.length;
        int cc = ccRecipients == null ? 0 : ccRecipients.length;
        this.recipients = new MessageRecipientData[to + cc];
        if (to > 0) {
            System.arraycopy(toRecipients, 0, this.recipients, 0, to);
        }
        if (cc > 0) {
            System.arraycopy(ccRecipients, 0, this.recipients, to, cc);
        }
        this.extraRecipients = bccRecipients;
        this.attachments = attachments;
    }

    public String getSubject() {
        return subject;
    }

    public int getMessageFlags() {
        return messageFlags;
    }

    public void setMessageFlags(int messageFlags) {
        this.messageFlags = messageFlags;
    }

    public int getPriority() {
        return priority;
    }

    public int getCmd() {
        return cmd;
    }

    /** The message's row code in the message table; 0 while it was never saved. */
    public int getDBCode() {
        return dbCode;
    }

    public void setDBCode(int dbCode) {
        this.dbCode = dbCode;
    }

    public boolean isSaved() {
        return dbCode != 0;
    }

    public int getSrcUserIDCode() {
        return srcUserIDCode;
    }

    public MessageRecipientData[] getFrom() {
        return from;
    }

    public boolean isFromUserInfoSet() {
        return from != null && from.length > 0 && from[0] != null;
    }

    /** The user code of the first recipient, or -1 without recipients. */
    public int getDestUserIDCode() {
        return recipients != null && recipients.length > 0 ? recipients[0].getUserCode() : -1;
    }

    public void setRecipients(MessageRecipientData[] recipients) {
        this.recipients = recipients;
    }

    /** True while the recipients of a saved message are not loaded yet (they come from the database). */
    public boolean needsRecipientLoad() {
        return recipients == null && dbCode != 0;
    }

    /** Recipients kept apart from the listed ones (Bcc). */
    public void setExtraRecipients(MessageRecipientData[] extraRecipients) {
        this.extraRecipients = extraRecipients;
    }

    public MessageRecipientData[] getReplyTo() {
        return replyTo;
    }

    public MessageAttachment[] getFileAttachments() {
        return attachments;
    }

    public void setFileAttachments(MessageAttachment[] attachments) {
        this.attachments = attachments;
    }

    public String getMimeString() {
        return mimeString;
    }

    public Date getSentDate() {
        return new Date(sentDateMillis);
    }

    /** When the message came in; a message that did not come in (one being written) gives its sent date. */
    public Date getReceivedDate() {
        return receivedDateMillis == 0L ? getSentDate() : new Date(receivedDateMillis);
    }

    /** The code of the folder the message is stored in. */
    public int getSourceFolderCode() {
        return storedFolderCode;
    }

    public void setSourceFolderCode(int folderCode) {
        this.storedFolderCode = folderCode;
    }

    /** The code of the folder the message is stored in (the message row's folder column). */
    public int getFolderCode() {
        return storedFolderCode;
    }

    public void setFolderCode(int folderCode) {
        this.storedFolderCode = folderCode;
    }

    /** The e-mail account the message belongs to (the AccountCode column); 0 for instant messages. */
    public int getAccountCode() {
        return referenceCode;
    }

    /** True when the message is linked to an e-mail account. */
    public boolean hasAccountLink() {
        return referenceCode != 0;
    }

    /** The comma separated category links (the CategoryLinks column). */
    public String getCategoryLinks() {
        return messageInfo;
    }

    /** Status bit 0x2000 flags the message as junk (the StatusSpam column mirrors it). */
    public boolean isFlagged() {
        return (statusFlags & 0x2000) > 0;
    }

    /** True when the message came in to the user, that is it has a received date. */
    public boolean isReceived() {
        return receivedDateMillis != 0L;
    }

    /** The date shown for the message: when it came in, or else when it was sent. */
    public Date getDate() {
        return receivedDateMillis != 0L ? new Date(receivedDateMillis) : new Date(sentDateMillis);
    }

    /** Request messages (add contact, appointment requests...) carry commands 100 to 199. */
    public boolean isRequestMessage() {
        return cmd >= 100 && cmd < 200;
    }

    public void setMimeString(String mimeString) {
        this.mimeString = mimeString;
    }

    public void setFrom(MessageRecipientData[] from) {
        this.from = from;
    }

    /** Sets the body text; cached bodies are held by a SoftReference, so memory may drop them. */
    public void setBody(String body, boolean cache) {
        messageBody = cache && body != null ? new SoftReference<String>(body) : body;
    }

    /** Sets the header text; cached headers are held by a SoftReference, so memory may drop them. */
    public void setHeaders(String headers, boolean cache) {
        messageHeaders = cache && headers != null ? new SoftReference<String>(headers) : headers;
    }

    /**
     * Lets go of the text held in memory (e.g. after the message was written out): the body (body, when
     * not null, replaces it) and, unless keepHeaders is set, the header text are then held only by
     * SoftReferences, so memory may drop them and they are read again when next needed.
     */
    public void releaseContent(String body, boolean keepHeaders) {
        Object text = body != null ? body : messageBody;
        if (text instanceof String) {
            setBody((String) text, true);
        }
        if (!keepHeaders && messageHeaders instanceof String) {
            setHeaders((String) messageHeaders, true);
        }
    }

    /** True while the body (or, with headers, the header text) is not in memory. */
    public boolean isContentPending(int format, boolean headers) {
        Object content = headers ? messageHeaders : messageBody;
        if (content instanceof SoftReference) {
            content = ((SoftReference<?>) content).get();
        }
        return content == null;
    }
}
