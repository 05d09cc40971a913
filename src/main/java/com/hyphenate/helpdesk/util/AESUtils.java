package com.hyphenate.helpdesk.util;

import android.util.Base64;

import com.hyphenate.chat.ChatClient;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the key of ChatClient's settings (16, 24 or 32 bytes).
 */
public class AESUtils {

    /** Encrypts the UTF-8 text and returns it in Base64. */
    public static String aesEncrypt(String text) throws Exception {
        byte[] key = ChatClient.getInstance().aesKey().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
