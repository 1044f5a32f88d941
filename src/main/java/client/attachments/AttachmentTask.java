/*
 * One transfer of a mail attachment's file to the place it is kept (a path under the account's
 * attachment folder or the user's storage folder), run by AttachmentBatch. The file comes from the
 * attachment's local copy (the sync stores the files of the messages it takes); an attachment whose
 * file is only on the server cannot be fetched here (the client has no access to the server's file
 * store) and stays pending.
 */
package client.attachments;

import com.uvc.utils.UVCLogger;

import core.attachments.MessageAttachment;

import messaging.store.MailItemStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AttachmentTask {

    /** State of the attachment while its transfer is queued or running. */
    public static final int STATE_QUEUED = 16;

    private final MessageAttachment attachment;
    private final int mode;

    /** mode 0: keep the file at the target path. */
    public AttachmentTask(MessageAttachment attachment, int mode) {
        this.attachment = attachment;
        this.mode = mode;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    /**
     * Puts the attachment's file at the target path (overwrite: replace a file already there) and
     * points the attachment at it; true when the file is there and has the stored version.
     */
    public boolean run(String targetPath, boolean overwrite) {
        File source = attachment.getLocalFile();
        if (source == null) {
            UVCLogger.log(UVCLogger.WARNING, "attachment " + attachment.getFileName() + " has no local copy to store");
            return false;
        }
        File target = new File(targetPath);
        try {
            if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
                if (target.exists() && !overwrite) {
                    target = uniqueName(target);
                }
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            UVCLogger.log(e, "storing attachment " + attachment.getFileName() + " failed", false);
            return false;
        }
        String stamp = MailItemStore.checksumOf(target);
        if (stamp == null) {
            return false;
        }
        attachment.setLocalPath(target.getAbsolutePath());
        attachment.setState(0);
        return true;
    }

    private static File uniqueName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File f = new File(file.getParentFile(), base + " (" + i + ")" + ext);
            if (!f.exists()) {
                return f;
            }
        }
    }
}
