/*
 * Computes MD5 digests of strings (encoded as UTF-8) and of files, and formats digests as
 * lowercase hexadecimal.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    public static String md5OfString(String string) {
        if (string != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(MD5Utils.toUtf8Bytes(string));
                // Signum 1 makes BigInteger read the bytes as a positive number, and %032X pads to
                // 32 digits so leading zero bytes survive; a digest starting with 0x00 still gives
                // 32 characters.
                return String.format("%1$032X", new BigInteger(1, digest.digest())).toLowerCase();
            } catch (NoSuchAlgorithmException algorithmException) {
            }
        }
        // Null input returns null; if MD5 is unavailable, the input comes back unchanged.
        return string;
    }

    public static byte[] digestFile(File file) throws IOException, NoSuchAlgorithmException {
        if (file == null) {
            return null;
        }

        MessageDigest md5Digest = MessageDigest.getInstance("MD5");

        FileInputStream inputStream = new FileInputStream(file);
        try {
            // Reads in 4 KB chunks, so files of any size are hashed without loading them whole.
            byte[] buffer = new byte[1024 * 4];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                md5Digest.update(buffer, 0, length);
            }
        } finally {
            IOUtil.closeQuietly(inputStream);
        }

        return md5Digest.digest();
    }

    public static byte[] toUtf8Bytes(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            // Falls back to the platform default charset.
            bytes = value.getBytes();
        }
        return bytes;
    }

    public static String bytesToHex(byte[] digest) {
        if (digest != null) {
            // Pads to at least 32 digits; an array longer than 16 bytes yields more.
            return String.format("%1$032X", new BigInteger(1, digest)).toLowerCase();
        }
        return null;
    }

}
