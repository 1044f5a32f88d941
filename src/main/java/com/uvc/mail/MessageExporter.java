// Writes mail records as RFC 822 text (MIME, through MimeConverter): to a stream (e.g. one mail of an
// mbox file) or to a file of its own (.eml).
package com.uvc.mail;

import app.messenger.ui.MessageData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

public class MessageExporter {

    private final Session session = Session.getInstance(new Properties());

    /** Writes the mail's MIME text to the stream (the stream stays open). */
    public void writeMessage(OutputStream out, MessageData message) throws IOException, MessagingException {
        MimeConverter.toMimeMessage(session, message).writeTo(out);
    }

    /** Writes the mail to the file (replacing it). */
    public void exportMessage(File file, MessageData message) throws IOException, MessagingException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            writeMessage(out, message);
        }
    }
}
