package com.evtezo.beijingpems.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding encryption of the station key. The same input always gives the same text,
 * so the server can compare ciphertexts.
 */
public class AESBaseUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private AESBaseUtil() {
    }

    /**
     * Base64 (no line breaks) of src encrypted with key and iv. Their UTF-8 bytes are zero-padded,
     * or cut, to 16 bytes.
     */
    public static String encryptSrc(String src, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(to16Bytes(key), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(to16Bytes(iv));
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(src.getBytes(UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private static byte[] to16Bytes(String text) {
        byte[] out = new byte[16];
        byte[] bytes = text.getBytes(UTF_8);
        System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, out.length));
        return out;
    }
}
