/*
 * Each session draws a random 16-byte AES key and IV; encrypt applies them to the data. The pair
 * itself is sent AES-encrypted under a key and IV taken from the session id's MD5 text.
 */
package cn.m4399.operate;

import android.util.Base64;

import cn.m4399.operate.support.security.Sign;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES session for one server session id: a fresh key and iv encrypt the data, and travel
 * encrypted under a key derived from the session id.
 */
public class CryptoSession {
    public final String encryptedKey;
    public final String encryptedIv;
    private final byte[] key = new byte[16];
    private final byte[] iv = new byte[16];

    public CryptoSession(String sid) throws Exception {
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
        // The MD5 text is split: characters 0 to 15 give the key bytes, the rest the IV bytes;
        // each half must be 16 bytes for AES-128 to accept it.
        byte[] sessionKey = Sign.md5(sid).substring(0, 16).getBytes("UTF-8");
        byte[] sessionIv = Sign.md5(sid).substring(16).getBytes("UTF-8");
        encryptedKey = aes(sessionKey, sessionIv, key);
        encryptedIv = aes(sessionKey, sessionIv, iv);
    }

    /**
     * Output is Base64 without line breaks; every call reuses the same key and IV.
     */
    public String encrypt(String data) throws GeneralSecurityException {
        return aes(key, iv, data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String aes(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // CBC with PKCS5 padding: 5 bytes of data fill one 16-byte block, which is 24 Base64
        // characters.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
