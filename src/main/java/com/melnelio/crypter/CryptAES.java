package com.melnelio.crypter;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5Padding; key bytes = MD5 of the key string (UTF-8); a random 16-byte IV goes in
 * front of the cipher text; the result is URL-safe Base64 without padding or line breaks.
 */
public class CryptAES {

    public static String encodeString(String key, String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the text cannot be decoded with this key.
     */
    public static String decodeString(String key, String text) {
        try {
            byte[] in = Base64.decode(text.trim(), Base64.URL_SAFE);
            byte[] iv = new byte[16];
            System.arraycopy(in, 0, iv, 0, iv.length);
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"),
                new IvParameterSpec(iv));
        return cipher;
    }
}
