package crypto.cipher;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of ids that the server hands out as text: Base64 of the id's bytes encrypted with
 * AES-128 in CTR mode (key: SHA-256 of the key bytes; counter block 0), like MessageCipher. The
 * plain bytes are written into a buffer and end at the first zero byte.
 */
public class IdCipher {

    private SecretKeySpec key;

    public void setKey(byte[] keyBytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyBytes);
            key = new SecretKeySpec(hash, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts the Base64 text in input into output, followed by a zero byte when it fits. The
     * flag is a text-mode option of the original cipher; Base64 text is the only form here.
     */
    public void decrypt(byte[] input, byte[] output, boolean option) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(input));
            Arrays.fill(output, (byte) 0);
            System.arraycopy(plain, 0, output, 0, Math.min(plain.length, output.length));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Length of the data in a buffer that decrypt filled: the bytes before the first zero. */
    public static int dataLength(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 0) {
                return i;
            }
        }
        return buffer.length;
    }
}
