/*
 * Turns a server message (JavaMail) into the program's mail record (MessageData) and back: subject,
 * sender, To/Cc/Bcc (e-mail recipient types 5, 6, 7), dates, the text body (plain text preferred over
 * HTML), the header text, the Message-ID and In-Reply-To headers, the flags (0x80 read, 8 answered)
 * and the attached files, which are saved to files under the temp directory.
 */
package com.uvc.mail;

import app.messenger.ui.MessageData;

import com.uvc.data.MessageRecipientData;

import core.attachments.MessageAttachment;

import messaging.store.MailItemStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

final class MimeConverter {

    private MimeConverter() {
    }

    /** The message as a mail record of the account (not saved yet: code 0). */
    static MessageData toMessageData(Message m, MessageContent account) throws MessagingException, IOException {
        String fromName = null;
        String fromEmail = null;
        Address[] from = m.getFrom();
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
            fromName = ((InternetAddress) from[0]).getPersonal();
            fromEmail = ((InternetAddress) from[0]).getAddress();
        }
        StringBuilder plain = new StringBuilder();
        StringBuilder html = new StringBuilder();
        List<MessageAttachment> files = new ArrayList<>();
        collect(m, plain, html, files, account);
        // an HTML part is the body (flag 0x400, its MIME type the message's); a plain part beside it is the plain view
        String body = html.length() > 0 ? html.toString() : plain.toString();
        // files attached: 0x1000 (the reading pane shows its attachment bar for it)
        int flags = (m.isSet(Flags.Flag.SEEN) ? 0x80 : 0) | (m.isSet(Flags.Flag.ANSWERED) ? 8 : 0) | (html.length() > 0 ? 0x400 : 0)
                | (files.isEmpty() ? 0 : 0x1000);
        Date received = m.getReceivedDate() != null ? m.getReceivedDate() : new Date();
        MessageData md = new MessageData(m.getSubject() == null ? "" : m.getSubject(), flags, priorityOf(m), null, 0,
                fromName, fromEmail, m.getSentDate(), received, body,
                recipients(m.getRecipients(Message.RecipientType.TO), 5),
                recipients(m.getRecipients(Message.RecipientType.CC), 6),
                recipients(m.getRecipients(Message.RecipientType.BCC), 7),
                files.toArray(new MessageAttachment[0]));
        StringBuilder headers = new StringBuilder();
        for (Enumeration<?> e = m.getAllHeaders(); e.hasMoreElements(); ) {
            Header h = (Header) e.nextElement();
            headers.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (html.length() > 0) {
            md.setMimeString("text/html");
            if (plain.length() > 0) {
                headers.append("UVC Plain-Text Message: ").append(plain);
            }
        }
        md.setHeaders(headers.toString(), false);
        String[] id = m.getHeader("Message-ID");
        md.messageIdHeader = id == null || id.length == 0 ? null : id[0];
        String[] inReplyTo = m.getHeader("In-Reply-To");
        md.inReplyTo = inReplyTo == null || inReplyTo.length == 0 ? null : inReplyTo[0];
        // the sender asks for a read receipt (status flag 2, answered by MailboxController.respondToReceiptRequest)
        md.statusFlags |= m.getHeader("Disposition-Notification-To") != null ? 2 : 0;
        md.messageSize = Math.max(0, m.getSize());
        // an e-mail's sender is an address outside the program: user code -1 (MessageData.isEmailMessage)
        md.srcUserIDCode = -1;
        long attachmentsSize = 0;
        for (MessageAttachment a : files) {
            attachmentsSize += a.getSize();
        }
        // AttachmentsSize column of the message row
        md.attachmentsSize = (int) Math.min(Integer.MAX_VALUE, attachmentsSize);
        return md;
    }

    private static int priorityOf(Message m) throws MessagingException {
        String[] p = m.getHeader("X-Priority");
        if (p == null || p.length == 0 || p[0].trim().isEmpty()) {
            return 1;
        }
        char c = p[0].trim().charAt(0);
        return c == '1' || c == '2' ? 2 : c == '4' || c == '5' ? 0 : 1;
    }

    private static MessageRecipientData[] recipients(Address[] addresses, int type) {
        if (addresses == null) {
            return new MessageRecipientData[0];
        }
        List<MessageRecipientData> out = new ArrayList<>();
        for (Address a : addresses) {
            if (a instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) a;
                out.add(new MessageRecipientData(type, 0, 0, ia.getAddress(), ia.getPersonal()));
            }
        }
        return out.toArray(new MessageRecipientData[0]);
    }

    /** Walks the parts: the first text parts become the body, files go to the temp directory. */
    private static void collect(Part p, StringBuilder plain, StringBuilder html, List<MessageAttachment> files,
                                MessageContent account) throws MessagingException, IOException {
        String disposition = p.getDisposition();
        String fileName = p.getFileName();
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                collect(mp.getBodyPart(i), plain, html, files, account);
            }
        } else if (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && p.isMimeType("text/plain")
                && plain.length() == 0) {
            plain.append(String.valueOf(p.getContent()));
        } else if (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && p.isMimeType("text/html")
                && html.length() == 0) {
            html.append(String.valueOf(p.getContent()));
        } else if (fileName != null || Part.ATTACHMENT.equalsIgnoreCase(disposition)
                || p instanceof MimeBodyPart && ((MimeBodyPart) p).getContentID() != null) {
            String name = fileName == null ? "attachment" : MimeUtility.decodeText(fileName);
            File dir = Files.createTempDirectory("mail").toFile();
            File file = new File(dir, new File(name).getName());
            if (p instanceof MimeBodyPart) {
                ((MimeBodyPart) p).saveFile(file);
            } else {
                try (InputStream in = p.getInputStream()) {
                    Files.copy(in, file.toPath());
                }
            }
            String contentId = p instanceof MimeBodyPart ? ((MimeBodyPart) p).getContentID() : null;
            // kept without its angle brackets, as a body's "cid:" reference names it (MessageHtmlEditorKit)
            contentId = contentId == null ? null : contentId.replaceAll("^<|>$", "");
            boolean inline = Part.INLINE.equalsIgnoreCase(disposition) && contentId != null;
            String type = p.getContentType() == null ? null : p.getContentType().split(";")[0].trim();
            files.add(new MessageAttachment(0, 100, 0, type, file.getName(), file.length(),
                    MailItemStore.checksumOf(file), MessageAttachment.FLAG_STORED_LOCALLY, account.accountCode,
                    contentId, file.getAbsolutePath(), account.ownerCode, null, 0,
                    inline ? MessageAttachment.TYPE_INLINE : MessageAttachment.TYPE_FILE));
        }
    }

    /** The mail record as a MIME message of the session (sender, recipients, subject, body, files, flags). */
    static MimeMessage toMimeMessage(Session session, MessageData md) throws MessagingException, IOException {
        MimeMessage msg = new MimeMessage(session);
        MessageRecipientData[] from = md.getFrom();
        if (from != null && from.length > 0 && from[0] != null && from[0].getEmailAddress() != null) {
            msg.setFrom(new InternetAddress(from[0].getEmailAddress()));
        }
        addRecipients(msg, md.recipients);
        addRecipients(msg, md.extraRecipients);
        msg.setSubject(md.getSubject() == null ? "" : md.getSubject(), "UTF-8");
        msg.setSentDate(md.getSentDate());
        if (md.messageIdHeader != null) {
            msg.setHeader("Message-ID", md.messageIdHeader);
        }
        if (md.inReplyTo != null) {
            msg.setHeader("In-Reply-To", md.inReplyTo);
        }
        String text = md.getMessageString(0);
        if (text == null) {
            text = "";
        }
        String subtype = md.getMimeString() != null && md.getMimeString().startsWith("text/html")
                || text.regionMatches(true, 0, "<html", 0, 5) ? "html" : "plain";
        MessageAttachment[] attachments = md.getFileAttachments();
        List<File> files = new ArrayList<>();
        if (attachments != null) {
            for (MessageAttachment a : attachments) {
                if (a != null && a.getLocalFile() != null) {
                    files.add(a.getLocalFile());
                }
            }
        }
        if (files.isEmpty()) {
            msg.setText(text, "UTF-8", subtype);
        } else {
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text, "UTF-8", subtype);
            mp.addBodyPart(body);
            for (File f : files) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(f);
                mp.addBodyPart(part);
            }
            msg.setContent(mp);
        }
        int flags = md.getMessageFlags();
        if ((flags & 0x80) != 0) {
            msg.setFlag(Flags.Flag.SEEN, true);
        }
        if ((flags & 8) != 0) {
            msg.setFlag(Flags.Flag.ANSWERED, true);
        }
        msg.saveChanges();
        if (md.messageIdHeader != null) {
            msg.setHeader("Message-ID", md.messageIdHeader);
        }
        return msg;
    }

    private static void addRecipients(MimeMessage msg, MessageRecipientData[] list) throws MessagingException {
        if (list == null) {
            return;
        }
        for (MessageRecipientData r : list) {
            if (r == null || r.getEmailAddress() == null || r.getEmailAddress().isEmpty()) {
                continue;
            }
            int type = r.getRecipientType();
            Message.RecipientType rt = type == 15 || type % 5 == 2 ? Message.RecipientType.BCC
                    : type % 5 == 1 ? Message.RecipientType.CC : Message.RecipientType.TO;
            msg.addRecipients(rt, InternetAddress.parse(r.getEmailAddress()));
        }
    }
}
