// Makes message objects of one class (a subclass of BaseMessageData) from their parts: the sender,
// the dates, the body, the To/Cc/Bcc recipients and the attachments. Subclasses may build them directly.
package com.uvc.messages;

import com.uvc.data.MessageRecipientData;
import com.uvc.messaging.BaseMessageData;

import core.attachments.MessageAttachment;

import java.lang.reflect.Constructor;
import java.util.Date;

public class MessageFactory {

    private final Class objectConstructor;

    /** objectConstructor: the message class; it has the public constructor of BaseMessageData's parts. */
    public MessageFactory(Class objectConstructor) {
        this.objectConstructor = objectConstructor;
    }

    /** The class of the messages made. */
    public Class getMessageClass() {
        return objectConstructor;
    }

    /**
     * A message of the factory's class from its parts, in the order of BaseMessageData's constructor
     * (subject, flags, priority, info, code, sender name and address, sent and received dates, body,
     * To, Cc and Bcc recipients, attachments).
     */
    public BaseMessageData createMessageDetail(String subject, int messageFlags, int priority, String info,
            int messageCode, String userName, String userEmail, Date sentDate, Date receivedDate, String body,
            MessageRecipientData[] to, MessageRecipientData[] cc, MessageRecipientData[] bcc,
            MessageAttachment[] attachments) {
        try {
            Constructor c = objectConstructor.getConstructor(String.class, int.class, int.class, String.class,
                    int.class, String.class, String.class, Date.class, Date.class, String.class,
                    MessageRecipientData[].class, MessageRecipientData[].class, MessageRecipientData[].class,
                    MessageAttachment[].class);
            return (BaseMessageData) c.newInstance(subject, messageFlags, priority, info, messageCode, userName,
                    userEmail, sentDate, receivedDate, body, to, cc, bcc, attachments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a " + objectConstructor.getName(), e);
        }
    }
}
