// Tests the version-stamp rules of MessageAttachment: a local copy counts as saved until its bytes change.
package core.attachments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import messaging.store.MailItemStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageAttachmentTest {

    @TempDir
    File dir;

    @Test
    void localCopyIsModifiedWhenItsChecksumNoLongerMatchesTheStamp() throws Exception {
        File file = new File(dir, "plan.txt");
        Files.write(file.toPath(), "first".getBytes("UTF-8"));
        String stamp = MailItemStore.checksumOf(file);
        MessageAttachment attachment = new MessageAttachment(7, 100, 1, "text/plain", file.getName(), file.length(),
                stamp, 16, 0, null, file.getAbsolutePath(), 1, stamp, 0, 16);
        assertTrue(attachment.isSaved());
        assertTrue(attachment.isUploaded());
        assertFalse(attachment.isStale());

        Files.write(file.toPath(), "second".getBytes("UTF-8"));
        assertTrue(attachment.isLocallyModified());
        assertFalse(attachment.isSaved());
    }

    @Test
    void differentServerStampMakesTheLocalCopyStale() {
        MessageAttachment attachment = new MessageAttachment(7, 100, 1, null, "a.txt", 1, "11", 0x20, 0, null,
                null, 1, "12", 0, 16);
        assertTrue(attachment.isStale());
        assertTrue(attachment.isPendingUpload());
        assertFalse(attachment.isLocal());
    }
}
