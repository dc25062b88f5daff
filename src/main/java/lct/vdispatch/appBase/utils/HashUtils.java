package lct.vdispatch.appBase.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The type Hash utils.
 */
public class HashUtils {

    /**
     * The SHA-256 digest of the UTF-8 text, as lower-case hex. The PIN is stored and compared only
     * in this form.
     */
    public static String sha256(String text) {
        try {
            // A null text throws NullPointerException. UTF-8 is fixed so the same PIN hashes the
            // same on every device.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // "%02x" pads to two digits and prints a negative byte unsigned, so -1 gives "ff",
                // not "-1". 32 bytes give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
