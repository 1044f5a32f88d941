/*
 * Plugs the messenger's MessageData into the generic message factory, so message details built
 * through this factory are MessageData objects.
 */
package app.messenger;

import com.uvc.messaging.BaseMessageData;
import com.uvc.messages.MessageFactory;
import com.uvc.data.MessageRecipientData;

import core.attachments.MessageAttachment;

import app.messenger.ui.MessageData;

import java.util.Date;

public class MessageDetailFactory
extends MessageFactory {
    public MessageDetailFactory(Class objectConstructor) {
        super(objectConstructor);
    }

    /**
     * Every argument goes straight to the MessageData constructor in the same order; nothing is
     * checked or converted.
     */
    public BaseMessageData createMessageDetail(String userName, int code, int irCode, String irName, int sequence, String depiction, String essenceData, Date beginDate, Date finishDate, String processStatus, MessageRecipientData[] originator, MessageRecipientData[] recipients, MessageRecipientData[] associationData, MessageAttachment[] attachmentFile) {
        return new MessageData(userName, code, irCode, irName, sequence, depiction, essenceData, beginDate, finishDate, processStatus, originator, recipients, associationData, attachmentFile);
    }
}
