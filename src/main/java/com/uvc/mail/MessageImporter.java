// Reads mails from files (an .eml file, or one mail of an mbox file) into mail records: the text is
// parsed as a MIME message (JavaMail) and converted by MimeConverter; the attached files are put into
// the given directory.
package com.uvc.mail;

import app.messenger.ui.MessageData;
import com.uvc.utils.UVCLogger;

import core.attachments.MessageAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MessageImporter {

    private final Session session = Session.getInstance(new Properties());

    /**
     * Reads one mail from the stream.
     *
     * @param in the mail's text (a SharedInputStream keeps large mails out of memory)
     * @param memoryLimit the largest mail (in bytes) whose raw text is kept in the result
     * @param attachmentDir the directory the attached files are put into (null: they stay in the temp directory)
     * @param context the importer of the whole run, whose mail session is used (null: this one's)
     * @return the mail, or null when the text is no mail (it has neither headers nor a body)
     */
    public ImportResult importMessage(InputStream in, int memoryLimit, String attachmentDir, MessageImporter context) {
        Session mailSession = context != null ? context.session : session;
        try {
            MimeMessage mime = new MimeMessage(mailSession, in);
            if (!mime.getAllHeaders().hasMoreElements() && mime.getSize() <= 0) {
                return null;
            }
            MessageData message = MimeConverter.toMessageData(mime, new MessageContent(0, 0, "", 1, 0));
            if (attachmentDir != null && message.getFileAttachments() != null) {
                for (MessageAttachment attachment : message.getFileAttachments()) {
                    moveInto(attachment, new File(attachmentDir));
                }
            }
            String raw = null;
            if (mime.getSize() <= memoryLimit) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(mime.getSize(), 256));
                mime.writeTo(out);
                raw = out.toString(StandardCharsets.ISO_8859_1.name());
            }
            return new ImportResult(message, raw);
        } catch (Exception e) {
            UVCLogger.log(e, "Import: ", false);
            return null;
        }
    }

    /** Moves the attachment's file into dir (under a free name) and points the attachment at it. */
    private static void moveInto(MessageAttachment attachment, File dir) throws java.io.IOException {
        if (attachment.getFilePath() == null) {
            return;
        }
        File source = new File(attachment.getFilePath());
        if (!source.isFile()) {
            return;
        }
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File target = new File(dir, name);
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, base + " (" + i + ")" + ext);
        }
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        source.getParentFile().delete();
        attachment.setLocalPath(target.getAbsolutePath());
    }
}
