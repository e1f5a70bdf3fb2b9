/*
 * Checks AES encryption by decrypting with a standard AES/CBC/PKCS5Padding cipher, and checks the
 * MD5 hex helper, including its empty-input case.
 */
package com.kwai.kanas.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtilsTest {

    @Test
    public void encryptsWithAesAndHashesWithMd5() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        String iv = "fedcba9876543210";
        byte[] plain = "device stat".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = CryptoUtils.encryptAes(plain, key, iv);
        // The 11 plain bytes are padded to one 16-byte block.
        assertEquals(16, sealed.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(plain, cipher.doFinal(sealed));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.md5Hex("abc".getBytes(StandardCharsets.UTF_8)));
        // Empty input gives null, not the digest of an empty array.
        assertNull(CryptoUtils.md5Hex(new byte[0]));
    }
}
