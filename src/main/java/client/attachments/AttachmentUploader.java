/*
 * Puts an attachment of an outgoing message up for the server's file store. No first-commit line
 * names the server's file transfer, so this does the local part: the attachment is queued (the
 * preferences' upload state says it waits) and the local rows of its message are marked to upload
 * (MailItemStore.uploadLocalCopy). Its upload ends with MailItemStore.completeUpload.
 */
package client.attachments;

import com.uvc.AppContext;

import common.UserPreferences;

import core.attachments.MessageAttachment;

import messaging.store.MailItemStore;

import java.util.Map;

public class AttachmentUploader {

    private final AppContext application;
    private final UserPreferences preferences;
    private final String folder;

    /** folder: the folder of the file store the files go to ("" for the user's own). */
    public AttachmentUploader(AppContext application, UserPreferences preferences, String folder) {
        this.application = application;
        this.preferences = preferences;
        this.folder = folder;
    }

    /** Queues the attachment's local file for upload; false when it has no local file to send. */
    public boolean upload(MessageAttachment attachment) {
        if (attachment.getLocalFile() == null) {
            return false;
        }
        preferences.setAttachmentFlag(attachment, true);
        MailItemStore.uploadLocalCopy(attachment, application, preferences.getUserLocalMachineCode(),
                attachment.getLocalFile().getPath(), MailItemStore.checksum(attachment.getLocalFile()), 0, 4, true, true);
        return true;
    }

    /** Whether the attachment's upload still waits or runs, as the upload state says. */
    public static boolean isStillPending(MessageAttachment attachment, Map<MessageAttachment, Boolean> uploadStatus) {
        return Boolean.TRUE.equals(uploadStatus.get(attachment));
    }
}
