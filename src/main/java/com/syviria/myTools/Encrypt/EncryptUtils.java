/*
 * Encrypts or decrypts a whole byte array with AES in one pass, with the cipher mode and padding
 * named by the caller's transformation string.
 */
package com.syviria.myTools.Encrypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    public static byte[] encryptAES(byte[] data, byte[] key, String transformation, byte[] iv)
            throws GeneralSecurityException {
        return aes(data, key, transformation, iv, Cipher.ENCRYPT_MODE);
    }

    public static byte[] decryptAES(byte[] data, byte[] key, String transformation, byte[] iv)
            throws GeneralSecurityException {
        return aes(data, key, transformation, iv, Cipher.DECRYPT_MODE);
    }

    private static byte[] aes(byte[] data, byte[] key, String transformation, byte[] iv, int mode)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // A null iv initialises the cipher without one, as for ECB; otherwise the bytes become the
        // IV. A key that is not 16, 24 or 32 bytes long throws InvalidKeyException, which is a
        // GeneralSecurityException.
        if (iv == null) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }
}
