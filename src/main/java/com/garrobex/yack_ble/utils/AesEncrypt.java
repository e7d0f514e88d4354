package com.garrobex.yack_ble.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 of the data sent to a device when encrypt_aes is on (AES/ECB/PKCS5Padding). The key is
 * 64 hex characters (32 bytes), from the preference encrypt_key_value.
 */
public class AesEncrypt {

    public static final String ENCRYPT_DEFAULT_KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static AesEncrypt instance;
    private SecretKeySpec keySpec;

    public static synchronized AesEncrypt getInstance() {
        if (instance == null) {
            instance = new AesEncrypt();
            instance.setEncryptKey(ENCRYPT_DEFAULT_KEY);
        }
        return instance;
    }

    /** Sets the key from its hex text (64 characters give AES-256). */
    public synchronized void setEncryptKey(String sKeyHex) {
        byte[] key = new byte[sKeyHex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) ((Character.digit(sKeyHex.charAt(2 * i), 16) << 4) | Character.digit(sKeyHex.charAt(2 * i + 1), 16));
        }
        keySpec = new SecretKeySpec(key, "AES");
    }

    /** Encrypted data, or null when the cipher fails (e.g. a key of a wrong length). */
    public synchronized byte[] encrypt(byte[] data) {
        return doCipher(Cipher.ENCRYPT_MODE, data);
    }

    /** Decrypted data, or null when the data are not valid for this key. */
    public synchronized byte[] decrypt(byte[] data) {
        return doCipher(Cipher.DECRYPT_MODE, data);
    }

    private byte[] doCipher(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, keySpec);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
