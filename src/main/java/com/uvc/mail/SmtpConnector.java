// Sends the mail of an account straight to its SMTP server over JavaMail: opens and closes the
// connection and builds and sends a message (text or HTML, with file attachments).
package com.uvc.mail;

import com.uvc.data.MessageRecipientData;

import core.attachments.MessageAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpConnector {

    /** Connects to the account's outgoing server ("smtp"); retry tries once more on a failure. */
    public SmtpConnection openConnection(String protocol, MessageContent account, boolean retry)
            throws MessagingException {
        Transport transport = MailSession.connectTransport(account, retry);
        return new SmtpConnection(account, MailSession.sessionFor(protocol, account), transport);
    }

    public void closeConnection(SmtpConnection c) {
        if (c == null) {
            return;
        }
        try {
            c.transport.close();
        } catch (MessagingException e) {
            com.uvc.utils.UVCLogger.log(e, null, false);
        }
    }

    /**
     * Sends a message from the account to its e-mail recipients (types 0/5/10 To, 1/6/11 Cc, 2/7/12
     * and 15 Bcc; users of the program are not mailed). priority 0 low, 2 high; receipt asks for a
     * read receipt; extraHeaders are "Name: value" lines. The sent message's lines go to lines.
     * dbCode, sendOptions and encrypted are not used in mail sent this way.
     */
    public void sendMail(SmtpConnection c, MessageRecipientData[] recipients, String subject, String text,
            boolean html, MessageAttachment[] attachments, int dbCode, int sendOptions, byte priority,
            boolean receipt, boolean encrypted, String[] extraHeaders, List lines, MessageContent account)
            throws MessagingException, IOException {
        MimeMessage msg = new MimeMessage(c.session);
        InternetAddress from = new InternetAddress(account.emailAddress, account.displayName, "UTF-8");
        msg.setFrom(from);
        if (account.replyAddress != null && account.replyAddress.length() > 0) {
            msg.setReplyTo(InternetAddress.parse(account.replyAddress));
        }
        List<Address> all = new ArrayList<>();
        if (recipients != null) {
            for (MessageRecipientData r : recipients) {
                if (r == null || r.isUVCRecipient()) {
                    continue;
                }
                int type = r.getRecipientType();
                Message.RecipientType rt = type == 15 || type % 5 == 2 ? Message.RecipientType.BCC
                        : type % 5 == 1 ? Message.RecipientType.CC : Message.RecipientType.TO;
                InternetAddress address = new InternetAddress(r.getEmailAddress());
                msg.addRecipient(rt, address);
                all.add(address);
            }
        }
        if (all.isEmpty()) {
            throw new MessagingException("no e-mail recipients");
        }
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());
        if (priority == 2) {
            msg.setHeader("X-Priority", "1 (Highest)");
        } else if (priority == 0) {
            msg.setHeader("X-Priority", "5 (Lowest)");
        }
        if (receipt) {
            msg.setHeader("Disposition-Notification-To", from.toString());
        }
        if (extraHeaders != null) {
            for (String header : extraHeaders) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    msg.addHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
        }
        String subtype = html ? "html" : "plain";
        if (attachments == null || attachments.length == 0) {
            msg.setText(text, "UTF-8", subtype);
        } else {
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text, "UTF-8", subtype);
            mp.addBodyPart(body);
            for (MessageAttachment a : attachments) {
                if (a.getLocalPath() == null) {
                    throw new MessagingException("attachment has no local copy: " + a);
                }
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(new File(a.getLocalPath()));
                part.setFileName(a.toString());
                mp.addBodyPart(part);
            }
            msg.setContent(mp);
        }
        msg.saveChanges();
        c.transport.sendMessage(msg, all.toArray(new Address[0]));
        if (lines != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            msg.writeTo(out);
            for (String line : out.toString(StandardCharsets.ISO_8859_1.name()).split("\r\n", -1)) {
                lines.add(line);
            }
        }
    }
}
