/*
 * Provides AES-CBC encryption and MD5 hex digests. encryptAes returns the encrypted bytes, or the
 * input unchanged when one of the listed crypto exceptions occurs. md5Hex hashes the bytes and
 * renders them as lowercase hex through toHex, returning null on null or empty input or on any
 * error.
 */
package com.kwai.kanas.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密相关的辅助类
 */
public class CryptoUtils {

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static byte[] encryptAes(byte[] input, byte[] key, String iv) {
        // Seeded with the input, so a failed init or doFinal returns the plaintext; only the
        // listed checked exceptions are caught.
        byte[] output = input;
        SecretKeySpec kSpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the UTF-8 bytes of iv, and AES in CBC mode needs exactly 16 of them; any
            // other length makes init throw InvalidAlgorithmParameterException, and the input
            // comes back.
            cipher.init(Cipher.ENCRYPT_MODE, kSpec, new IvParameterSpec(iv.getBytes("utf-8")));
            output = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String md5Hex(byte[] input) {
        try {
            // Null or empty input yields null, not the digest of zero bytes.
            if (input == null || input.length == 0) {
                return null;
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest == null) {
                return null;
            }

            digest.update(input);
            byte[] md5 = digest.digest();
            // An MD5 digest is 16 bytes, so the result is 32 hex characters.
            return md5 == null || md5.length < 1 ? null : toHex(md5, 0, md5.length);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Throws on null or on an out-of-range slice. Each byte becomes two characters, high nibble
     * first: 0xAB gives bi 171, then 'a' from 171>>4=10 and 'b' from 171&15=11.
     */
    private static String toHex(byte[] bytes, int start, int length) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else if (start < 0 || start + length > bytes.length) {
            throw new IndexOutOfBoundsException();
        } else {
            int bi = 0;
            char[] out = new char[length * 2];

            for (int i = 0; i < length; ++i) {
                // Masking with 255 turns a negative byte such as -1 into 255, which keeps both
                // table indexes within 0..15.
                bi = bytes[i + start] & 255;
                out[2 * i] = HEX_DIGITS[bi >> 4];
                out[2 * i + 1] = HEX_DIGITS[bi & 15];
            }

            return new String(out, 0, out.length);
        }
    }
}
