/*
 * Turns strings into Base64 ciphertext and back, with both directions building their cipher
 * through one private helper, so a value only decrypts under the same key string it was encrypted
 * with. Crypto failures surface as unchecked exceptions: IllegalStateException from encrypt and
 * IllegalArgumentException from decrypt.
 */
package com.dranozo.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存数据（密码、到期日）的加解密：AES/CBC/PKCS5Padding，密钥取 key 的 SHA-256 前 16 字节，
 * 密文为 Base64(IV + 加密数据)。
 */
public class Crypter {

    private static final String KEY = "com.dranozo.things.local";

    public static String getKey() {
        return KEY;
    }

    public String encrypt(String value, String key) {
        try {
            byte[] iv = new byte[16];
            // A fresh random IV on each call means encrypting the same value twice yields
            // different outputs, and decrypt reads the IV back from the data instead.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The 16-byte IV comes first. For example, a 5-byte UTF-8 value pads to one 16-byte
            // block, giving 32 bytes before Base64.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 密文不是本类用同一 key 加密的结果时抛出异常。
     */
    public String decrypt(String value, String key) {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        try {
            // The first 16 bytes are the IV written by encrypt, and the rest is the ciphertext.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // Only the first 16 of the 32 digest bytes form the key, so this is AES-128.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Base64 编码（非加密）。
     */
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
