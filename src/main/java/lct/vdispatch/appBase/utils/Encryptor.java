/*
 * Wraps AESCrypt with a password fixed at construction; both methods pass it along and propagate
 * GeneralSecurityException.
 */
package lct.vdispatch.appBase.utils;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;

public class Encryptor {

    private String mKey;

    public Encryptor(String key) {
        mKey = key;
    }

    public String encrypt(String input) throws GeneralSecurityException {
        return AESCrypt.encrypt(mKey, input);
    }

    public String decrypt(String input) throws GeneralSecurityException {
        return AESCrypt.decrypt(mKey, input);
    }
}
