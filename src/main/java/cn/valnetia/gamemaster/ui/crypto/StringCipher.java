/*
 * Encrypts and decrypts strings under a key string. secretKey hashes the key into an AES-128 key.
 * encrypt puts a fresh random IV in front of the ciphertext and Base64-encodes both, and decrypt
 * splits the IV back off before decrypting the rest. Both sides must use the same key string.
 */
package cn.valnetia.gamemaster.ui.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字符串加解密：AES/CBC/PKCS5Padding，密钥为给定密钥字符串的 SHA-256 摘要的前 16 字节。
 * 密文为 Base64（无换行）的 "随机 IV + 密文"，可以直接写入 JSON。
 */
public class StringCipher {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES works on 16-byte blocks, so the CBC IV is one block long.
     */
    private static final int IV_LENGTH = 16;

    private StringCipher() {
    }

    /**
     * Encrypts plain with key; each call uses a new random IV, so equal inputs give different
     * output. Fails with IllegalStateException only if the platform has no AES.
     */
    public static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes: a 3-byte input gives 16 ciphertext bytes,
            // 32 bytes with the IV, and 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Reverses encrypt with the same key. Text not made by encrypt with this key fails with
     * IllegalArgumentException.
     */
    public static String decrypt(String key, String cipherText) {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        // Input no longer than the IV holds no ciphertext block; any output of encrypt is at least
        // 32 bytes.
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("cipher text too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key),
                    new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            // Decryption starts right after the IV; a wrong key or altered bytes usually fail the
            // padding check and surface as IllegalArgumentException.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        // Keeping 16 of the 32 digest bytes selects AES-128, and the same key string always yields
        // the same key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
