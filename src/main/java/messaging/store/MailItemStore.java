// Stores and checks the files attached to mail messages; here: the version stamp (checksum) of a local file.
package messaging.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public final class MailItemStore {

    private MailItemStore() {
    }

    /**
     * The version stamp of a file: the CRC-32 of its bytes as a signed decimal int, so that it also reads
     * back with Integer.valueOf; null when the file cannot be read.
     */
    public static String checksumOf(File file) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return Integer.toString((int) crc.getValue());
    }

    /** The version stamp of a file (see checksumOf). */
    public static String checksum(File file) {
        return checksumOf(file);
    }

    /** The version stamp of a file (see checksumOf), as the importer records it. */
    public static String getMimeCode(File file) {
        return checksumOf(file);
    }
}
