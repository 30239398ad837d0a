package com.torbenia.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts text with DES under a key made from a passphrase (PBE with MD5), and gives the result
 * as Base64 so that it can be stored as text.
 */
public class DesEncrypter {
    private static final byte[] SALT = {
            (byte) 0x3c, (byte) 0x91, (byte) 0x5e, (byte) 0x07,
            (byte) 0xd4, (byte) 0x28, (byte) 0xa6, (byte) 0x73
    };
    private static final int ITERATIONS = 19;
    private static final String ALGORITHM = "PBEWithMD5AndDES";

    private final Cipher mEncrypt;
    private final Cipher mDecrypt;

    public DesEncrypter(String passPhrase) {
        try {
            KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS);
            SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
            AlgorithmParameterSpec params = new PBEParameterSpec(SALT, ITERATIONS);
            mEncrypt = Cipher.getInstance(ALGORITHM);
            mDecrypt = Cipher.getInstance(ALGORITHM);
            mEncrypt.init(Cipher.ENCRYPT_MODE, key, params);
            mDecrypt.init(Cipher.DECRYPT_MODE, key, params);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES is not available", e);
        }
    }

    /**
     * The Base64 text of the encrypted string, or null when it cannot be encrypted.
     */
    public synchronized String encrypt(String str) {
        try {
            byte[] enc = mEncrypt.doFinal(str.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The string that encrypt() turned into the given text, or null when the text is not such.
     */
    public synchronized String decrypt(String str) {
        try {
            byte[] dec = mDecrypt.doFinal(Base64.decode(str, Base64.DEFAULT));
            return new String(dec, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
