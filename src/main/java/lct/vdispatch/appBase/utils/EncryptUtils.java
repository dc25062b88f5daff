package lct.vdispatch.appBase.utils;

/**
 * The type Encrypt utils.
 */
public class EncryptUtils {

    /**
     * Decrypt string.
     *
     * @param aes the aes
     * @return the string
     */
    public static String decrypt(String aes) {
        // Returns the argument as is, so null comes back as null.
        return aes;
    }

    /**
     * Encrypt string.
     *
     * @param text the text
     * @return the string
     */
    public static String encrypt(String text) {
        // Returns the argument as is, so null comes back as null.
        return text;
    }
}
