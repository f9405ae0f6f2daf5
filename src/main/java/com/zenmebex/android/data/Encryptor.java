package com.zenmebex.android.data;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings, such as stored preferences, with AES. The AES key is the SHA-256 digest
 * of the given key text. Each value gets a random IV, which is stored in front of the cipher
 * text, and the result is Base64 encoded.
 */
public class Encryptor {
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    static final int IV_LENGTH = 16;
    static final Charset UTF_8 = Charset.forName("UTF-8");

    public static class EncryptionException extends Exception {
        public EncryptionException(String message) {
            super(message);
        }

        public EncryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static String encrypt(String value, String key) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));

            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage(), e);
        }
    }

    public static String decrypt(String value, String key) throws EncryptionException {
        try {
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                throw new EncryptionException("The value is too short to hold an IV and data");
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, UTF_8);
        } catch (IllegalArgumentException e) {
            // Base64.decode throws this for text that is not Base64.
            throw new EncryptionException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage(), e);
        }
    }

    static SecretKeySpec getKey(String key) throws GeneralSecurityException, EncryptionException {
        if (key == null) {
            throw new EncryptionException("No encryption key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
