/*
 * Builds the request material DfpClient and the network layer use. Short strings for an AES key,
 * an IV and a SHA-1 salt are made by mapping index tables through a fixed character table and
 * bumping one character. encrypt and signSha1 try every rotated key or salt and keep the result
 * whose key or salt has a given CRC32. The static candidate lists keep every candidate from the
 * most recent call. buildRequest copies keys "k1" to "k86" into a DeviceParams builder.
 * collectDeviceInfo encrypts a small feature map into the string DfpClient compares against its
 * cache.
 */
package com.velraria.fingerprint;

import android.util.Base64;

import com.velraria.fingerprint.common.Logger;
import com.velraria.fingerprint.common.StringEncryptor;
import com.velraria.fingerprint.common.SysInfoProvider;
import com.velraria.fingerprint.common.data.encode.ValueEncoder;
import com.velraria.fingerprint.common.data.system.SystemInfo;
import com.velraria.protocol.data.model.request.params.DeviceParams;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data Mobilization Utilities
 * All in the local for network request data processing
 */
public class DfpUtils {
    //  Candidate cipher and hash blocks
    private static ArrayList<byte[]> cipherBlocks = new ArrayList<byte[]>();
    /**
     * Both candidate lists are cleared and refilled on every encrypt or signSha1 call; the getters
     * hand out the live lists, not copies.
     */
    private static ArrayList<String> hashBlocks = new ArrayList<String>();

    public static ArrayList<byte[]> getCipherBlocks() {
        return cipherBlocks;
    }

    public static ArrayList<String> getHashBlocks() {
        return hashBlocks;
    }

    // Character table for the index arrays
    private static final String SUB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=:#@!";

    /**
     * Indices of the AES iv characters
     */
    private static final int[] ivIndices = {51, 34, 48, 13, 39, 22, 21, 51,
            47, 11, 31, 39, 28, 17, 11, 9};

    /**
     * Indices of the AES key characters
     */
    private static final int[] aesKeyOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};

    /**
     * Indices of the SHA-1 salt characters
     */
    private static final int[] shaKeyOffsets = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Spare index table
     */
    private static final int[] spareIndices = {0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};

    /**
     * Spare String
     */
    private static final String placeholder = null;

    /**
     * byte shift for a encryption
     *
     * @param srcStr srcString to shift
     * @param offset value to shift
     * @return shifted value
     */
    public static String shiftChar(String srcStr, int offset) {
        // Changes only the character at offset, which must be less than the string length or
        // indexing throws.
        char[] curArray = srcStr.toCharArray();
        // The character code is written out in decimal and parsed back as a byte, so codes above
        // 127 throw NumberFormatException.
        byte first = Byte.parseByte("" + ((int) curArray[offset]));
        // Worked example: for "ABC" with offset 1, 'B' is 66, 66 + 1 = 67, and the result is
        // "ACC"; % 128 keeps the new code within 0..127.
        first = (byte) ((first + offset) % 128);
        curArray[offset] = (char) first;
        return String.valueOf(curArray);

    }

    /**
     * convert indices iv array to the special string
     *
     * @param indices indices array indices array
     * @return the string representation
     */
    public static String indicesToString(int[] indices) {
        String result = "";

        int start = 0;

        for (int i = start, length = indices.length; i < length; i++) {
            // SUB has 69 characters, so every index must lie in 0..68; for example {0, 26, 52}
            // gives "Aa0".
            result += SUB.charAt(indices[i]);
        }
        return result;
    }

    /**
     * Get the aes key
     *
     * @param baseIndex the base index to produce aes key
     * @return the aes key
     */
    public static String getAesKey(int baseIndex) {
        // The 16-entry table gives 16 ASCII characters, and the shifted character stays below 128,
        // so getBytes yields the 16 bytes AES-128 needs; baseIndex must be 0..15.
        String tmpStr = indicesToString(aesKeyOffsets);
        return shiftChar(tmpStr, baseIndex);

    }

    /**
     * get the iv
     *
     * @return the iv
     */
    public static String getIv() {
        // Not shifted, so every call returns the same 16-character string, which is also the CBC
        // block size.
        String tmpStr = indicesToString(ivIndices);
        return tmpStr;
    }

    /**
     * get the sha salt
     *
     * @param baseIndex the base index to produce sha salt
     * @return the sha salt
     */
    public static String getShaSalt(int baseIndex) {
        String tmpStr = indicesToString(shaKeyOffsets);
        // Same scheme as getAesKey but with the salt table; baseIndex must be 0..15.
        return shiftChar(tmpStr, baseIndex);

    }

    /**
     * @param srcParams Device Info params
     * @return the device params builder
     */
    public static DeviceParams.DeviceParamsBuilder buildRequest(
            Map<String, String> srcParams) {
        // Each value N is ValueEncoder.encode of srcParams entry "kN", for N = 1 to 86; keys not
        // in the map are looked up as null.
        DeviceParams.DeviceParamsBuilder deviceParams = new DeviceParams.DeviceParamsBuilder();
        deviceParams.value1 = ValueEncoder
                .encode(srcParams.get("k1"));
        deviceParams.value2 = ValueEncoder
                .encode(srcParams.get("k2"));
        deviceParams.value3 = ValueEncoder
                .encode(srcParams.get("k3"));
        deviceParams.value4 = ValueEncoder
                .encode(srcParams.get("k4"));
        deviceParams.value5 = ValueEncoder
                .encode(srcParams.get("k5"));
        deviceParams.value6 = ValueEncoder
                .encode(srcParams.get("k6"));
        deviceParams.value7 = ValueEncoder
                .encode(srcParams.get("k7"));
        deviceParams.value8 = ValueEncoder
                .encode(srcParams.get("k8"));
        deviceParams.value9 = ValueEncoder
                .encode(srcParams.get("k9"));
        deviceParams.value10 = ValueEncoder
                .encode(srcParams.get("k10"));
        deviceParams.value11 = ValueEncoder
                .encode(srcParams.get("k11"));
        deviceParams.value12 = ValueEncoder
                .encode(srcParams.get("k12"));
        deviceParams.value13 = ValueEncoder
                .encode(srcParams.get("k13"));
        deviceParams.value14 = ValueEncoder
                .encode(srcParams.get("k14"));
        deviceParams.value15 = ValueEncoder
                .encode(srcParams.get("k15"));
        deviceParams.value16 = ValueEncoder
                .encode(srcParams.get("k16"));
        deviceParams.value17 = ValueEncoder
                .encode(srcParams.get("k17"));
        deviceParams.value18 = ValueEncoder
                .encode(srcParams.get("k18"));
        deviceParams.value19 = ValueEncoder
                .encode(srcParams.get("k19"));
        deviceParams.value20 = ValueEncoder
                .encode(srcParams.get("k20"));
        deviceParams.value21 = ValueEncoder
                .encode(srcParams.get("k21"));
        deviceParams.value22 = ValueEncoder
                .encode(srcParams.get("k22"));
        deviceParams.value23 = ValueEncoder
                .encode(srcParams.get("k23"));
        deviceParams.value24 = ValueEncoder
                .encode(srcParams.get("k24"));
        deviceParams.value25 = ValueEncoder
                .encode(srcParams.get("k25"));
        deviceParams.value26 = ValueEncoder
                .encode(srcParams.get("k26"));
        deviceParams.value27 = ValueEncoder
                .encode(srcParams.get("k27"));
        deviceParams.value28 = ValueEncoder
                .encode(srcParams.get("k28"));
        deviceParams.value29 = ValueEncoder
                .encode(srcParams.get("k29"));
        deviceParams.value30 = ValueEncoder
                .encode(srcParams.get("k30"));
        deviceParams.value31 = ValueEncoder
                .encode(srcParams.get("k31"));
        deviceParams.value32 = ValueEncoder
                .encode(srcParams.get("k32"));
        deviceParams.value33 = ValueEncoder
                .encode(srcParams.get("k33"));
        deviceParams.value34 = ValueEncoder
                .encode(srcParams.get("k34"));
        deviceParams.value35 = ValueEncoder
                .encode(srcParams.get("k35"));
        deviceParams.value36 = ValueEncoder
                .encode(srcParams.get("k36"));
        deviceParams.value37 = ValueEncoder
                .encode(srcParams.get("k37"));
        deviceParams.value38 = ValueEncoder
                .encode(srcParams.get("k38"));
        deviceParams.value39 = ValueEncoder
                .encode(srcParams.get("k39"));
        deviceParams.value40 = ValueEncoder
                .encode(srcParams.get("k40"));
        deviceParams.value41 = ValueEncoder
                .encode(srcParams.get("k41"));
        deviceParams.value42 = ValueEncoder
                .encode(srcParams.get("k42"));
        deviceParams.value43 = ValueEncoder
                .encode(srcParams.get("k43"));
        deviceParams.value44 = ValueEncoder
                .encode(srcParams.get("k44"));
        deviceParams.value45 = ValueEncoder
                .encode(srcParams.get("k45"));
        deviceParams.value46 = ValueEncoder
                .encode(srcParams.get("k46"));
        deviceParams.value47 = ValueEncoder
                .encode(srcParams.get("k47"));
        deviceParams.value48 = ValueEncoder
                .encode(srcParams.get("k48"));
        deviceParams.value49 = ValueEncoder
                .encode(srcParams.get("k49"));
        deviceParams.value50 = ValueEncoder
                .encode(srcParams.get("k50"));
        deviceParams.value51 = ValueEncoder
                .encode(srcParams.get("k51"));
        deviceParams.value52 = ValueEncoder
                .encode(srcParams.get("k52"));
        deviceParams.value53 = ValueEncoder
                .encode(srcParams.get("k53"));
        deviceParams.value54 = ValueEncoder
                .encode(srcParams.get("k54"));
        deviceParams.value55 = ValueEncoder
                .encode(srcParams.get("k55"));
        deviceParams.value56 = ValueEncoder
                .encode(srcParams.get("k56"));
        deviceParams.value57 = ValueEncoder
                .encode(srcParams.get("k57"));
        deviceParams.value58 = ValueEncoder
                .encode(srcParams.get("k58"));
        deviceParams.value59 = ValueEncoder
                .encode(srcParams.get("k59"));
        deviceParams.value60 = ValueEncoder
                .encode(srcParams.get("k60"));
        deviceParams.value61 = ValueEncoder
                .encode(srcParams.get("k61"));
        deviceParams.value62 = ValueEncoder
                .encode(srcParams.get("k62"));
        deviceParams.value63 = ValueEncoder
                .encode(srcParams.get("k63"));
        deviceParams.value64 = ValueEncoder
                .encode(srcParams.get("k64"));
        deviceParams.value65 = ValueEncoder
                .encode(srcParams.get("k65"));
        deviceParams.value66 = ValueEncoder
                .encode(srcParams.get("k66"));
        deviceParams.value67 = ValueEncoder
                .encode(srcParams.get("k67"));
        deviceParams.value68 = ValueEncoder
                .encode(srcParams.get("k68"));
        deviceParams.value69 = ValueEncoder
                .encode(srcParams.get("k69"));
        deviceParams.value70 = ValueEncoder
                .encode(srcParams.get("k70"));
        deviceParams.value71 = ValueEncoder
                .encode(srcParams.get("k71"));
        deviceParams.value72 = ValueEncoder
                .encode(srcParams.get("k72"));
        deviceParams.value73 = ValueEncoder
                .encode(srcParams.get("k73"));
        deviceParams.value74 = ValueEncoder
                .encode(srcParams.get("k74"));
        deviceParams.value75 = ValueEncoder
                .encode(srcParams.get("k75"));
        deviceParams.value76 = ValueEncoder
                .encode(srcParams.get("k76"));
        deviceParams.value77 = ValueEncoder
                .encode(srcParams.get("k77"));
        deviceParams.value78 = ValueEncoder
                .encode(srcParams.get("k78"));
        deviceParams.value79 = ValueEncoder
                .encode(srcParams.get("k79"));
        deviceParams.value80 = ValueEncoder
                .encode(srcParams.get("k80"));
        deviceParams.value81 = ValueEncoder
                .encode(srcParams.get("k81"));
        deviceParams.value82 = ValueEncoder
                .encode(srcParams.get("k82"));
        deviceParams.value83 = ValueEncoder
                .encode(srcParams.get("k83"));
        deviceParams.value84 = ValueEncoder
                .encode(srcParams.get("k84"));
        deviceParams.value85 = ValueEncoder
                .encode(srcParams.get("k85"));
        deviceParams.value86 = ValueEncoder
                .encode(srcParams.get("k86"));
        return deviceParams;
    }

    /**
     * DfpEvent encryption
     *
     * @param event the origin event
     * @return the encrypted content
     */
    public static byte[] encrypt(byte[] event)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        //  get iv
        byte[] iv = DfpUtils.getIv().getBytes();

        //  get start index
        long milliSec = System.currentTimeMillis();
        // Start rotation taken from the clock; for example, a time ending in 1234567 ms gives
        // 1234567 % 16 = 7, so pass i = 0 uses key 7 and pass i = 9 uses key 0.
        int curIndex = (int) (milliSec % aesKeyOffsets.length);

        //  the selected cipher block
        byte[] resultCipher = null;

        //  position of the block whose key passes the checksum
        int cipherPos = 0;

        //  encrypt with every rotated key
        getCipherBlocks().clear();
        // All 16 keys are used every call, and each block is stored at its loop position.
        for (int i = 0, len = aesKeyOffsets.length; i < len; i++) {
            //  shift offset index
            byte[] keyInfo = getAesKey((i + curIndex) % aesKeyOffsets.length).getBytes();
            //  init cipher for AES
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A new Cipher is created for each key, and the same IV is used for all of them.
            IvParameterSpec ivSetting = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyInfo, "AES"),
                    ivSetting);
            byte[] dstByte = cipher.doFinal(event);
            getCipherBlocks().add(dstByte);

            CRC32 crc = new CRC32();
            crc.update(keyInfo);
            long key = 1507794469;
            long valueInfo = crc.getValue();
            // The key's CRC32 is compared with a fixed constant, and cipherPos records the loop
            // position; when several keys match, the last one wins.
            if (key == valueInfo) {
                cipherPos = i;
            }
        }
        //  pick the block encrypted with the matching key
        resultCipher = getCipherBlocks().get(cipherPos);
        // When a key matches, the same key is chosen whatever the start rotation. When none
        // matches, cipherPos stays 0 and the block made with key curIndex is returned. Cipher
        // exceptions reach the caller.
        return resultCipher;
    }

    /**
     * Sign with sha1-signature.
     *
     * @param content content to sign
     * @return String with sha1-signature in base64
     */
    public static String signSha1(String content) {

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            //  get start index
            long milliSec = System.currentTimeMillis();
            // Same clock-based start rotation as encrypt, over the 16 salts.
            int curIndex = (int) (milliSec % shaKeyOffsets.length);

            // the selected hash
            String resultHash = null;

            //  position of the hash whose salt passes the checksum
            int hashPos = 0;

            //  hash with every rotated salt
            getHashBlocks().clear();
            for (int i = 0, len = shaKeyOffsets.length; i < len; i++) {
                //  shift offset index
                String keyInfo = getShaSalt((i + curIndex)
                        % shaKeyOffsets.length);
                // digest() resets the MessageDigest, so each pass hashes only content followed by
                // its own salt.
                sha.update((content + keyInfo).getBytes());
                byte[] hashByte = sha.digest();
                // A SHA-1 digest is 20 bytes, which is 28 Base64 characters; Base64.DEFAULT also
                // adds a trailing newline.
                String resultInfo = DfpUtils.base64Encode(hashByte);
                getHashBlocks().add(resultInfo);

                CRC32 crc = new CRC32();
                crc.update(keyInfo.getBytes());
                long key = 1516776213;
                long value = crc.getValue();
                // The salt's CRC32 is compared with a fixed constant; if none matches, position 0
                // is used, which is the hash for salt curIndex.
                if (key == value) {
                    hashPos = i;
                }
            }
            //  pick the hash made with the matching salt
            resultHash = getHashBlocks().get(hashPos);
            return resultHash;
        } catch (Throwable t) {
            Logger.log("error in sha1 sign message " + t.toString());
            Logger.logError(t);
        }
        // Every exception is logged and ends as null, so callers must handle a null signature.
        return null;
    }

    /**
     * collect device info within app
     *
     * @return the encoded device info
     */
    public static String collectDeviceInfo() {
        // Nine features, stored under their own "k" keys. If one getter throws, the entries
        // already added are kept and the rest are skipped, so the result covers fewer features.
        Map<String, String> cacheBuff = new HashMap<String, String>();
        try {
            cacheBuff.put("k6",
                    ValueEncoder.encode(DeviceInfo.getK6Feature()));
            cacheBuff.put("k8",
                    ValueEncoder.encode(SystemInfo.getK8Feature()));
            cacheBuff.put("k16",
                    ValueEncoder.encode(SystemInfo.getK16Feature()));
            cacheBuff.put("k19",
                    ValueEncoder.encode(SystemInfo.getK19Feature()));
            cacheBuff.put("k23",
                    ValueEncoder.encode(SystemInfo.getK23Feature()));
            cacheBuff.put("k27",
                    ValueEncoder.encode(SystemInfo.getK27Feature()));
            cacheBuff.put("k29",
                    ValueEncoder.encode(DeviceInfo.getK29Feature()));
            cacheBuff.put("k40",
                    ValueEncoder.encode(SystemInfo
                            .getK40Feature()));
            cacheBuff.put("k36", ValueEncoder
                    .encode(SysInfoProvider
                            .getK36Feature()));
        } catch (Throwable tt) {
            Logger.log("FeatureCollection Collect Error");
        }

        // The string form of the map is encrypted. DfpClient compares this result with the cached
        // one, so adding, removing or re-encoding a feature changes it and makes every stored
        // entry miss.
        String deviceSecret = StringEncryptor.encrypt(cacheBuff.toString());
        return deviceSecret;
    }

    /**
     * base64 convert
     *
     * @param rawByte the bytes before convert
     * @return base64 result
     */
    public static String base64Encode(byte[] rawByte)
            throws UnsupportedEncodingException {
        // The charset name is fixed, so the declared UnsupportedEncodingException is not expected
        // to occur.
        return new String(Base64.encode(rawByte, Base64.DEFAULT), "utf-8");
    }


}
