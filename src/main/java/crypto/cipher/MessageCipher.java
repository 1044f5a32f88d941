package crypto.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of message texts, subjects, stored passwords and server command payloads. Client and
 * server stand-in share it: AES-128 in CTR mode with a key made from the user code and the extra key
 * (SHA-256 of both), a random 16-byte counter block in front, Base64 text outside. The last argument
 * (0 encrypt, 128 decrypt, 2 passwords, 4 server commands) names the use; it is not part of the key,
 * so text encrypted with mode 0 decrypts with mode 128.
 */
public class MessageCipher {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text, int userCode, int key, int mode) {
        if (text == null) {
            return null;
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] data = run(Cipher.ENCRYPT_MODE, userCode, key, iv, text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String text, int userCode, int key, int mode) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        byte[] in = Base64.getDecoder().decode(text);
        if (in.length < 16) {
            throw new IllegalArgumentException("not an encrypted text");
        }
        byte[] data = run(Cipher.DECRYPT_MODE, userCode, key, Arrays.copyOf(in, 16), Arrays.copyOfRange(in, 16, in.length));
        return new String(data, StandardCharsets.UTF_8);
    }

    /** As encrypt, for bytes: the result is the Base64 text (ASCII bytes) of the counter block and the cipher bytes. */
    public static byte[] encrypt(byte[] data, int userCode, int key, int mode) {
        if (data == null) {
            return null;
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, userCode, key, iv, data);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encode(out);
    }

    /** As decrypt, for bytes holding the Base64 text that encrypt made (of bytes, or of a text: its UTF-8 bytes come back). */
    public static byte[] decrypt(byte[] data, int userCode, int key, int mode) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] in = Base64.getMimeDecoder().decode(data);
        if (in.length < 16) {
            throw new IllegalArgumentException("not encrypted data");
        }
        return run(Cipher.DECRYPT_MODE, userCode, key, Arrays.copyOf(in, 16), Arrays.copyOfRange(in, 16, in.length));
    }

    public static String encode(String text, int userCode, int key, int mode) {
        return encrypt(text, userCode, key, mode);
    }

    public static String decode(String text, int userCode, int key, int mode) {
        return decrypt(text, userCode, key, mode);
    }

    private static byte[] run(int direction, int userCode, int key, byte[] iv, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("MessageCipher\r" + userCode + "\r" + key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(direction, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
