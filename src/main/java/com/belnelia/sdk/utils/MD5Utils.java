/*
 * Produces hex MD5 digests: md5Low32 hashes the UTF-8 bytes of a string and toHex renders each
 * byte as two lowercase hex digits, high nibble first.
 */
package com.belnelia.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /** 字符串 UTF-8 字节的 MD5，32位小写十六进制 */
    public static String md5Low32(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Both checked exceptions are rethrown unchecked because MD5 and UTF-8 are required on
            // every Java platform; a null str throws NullPointerException.
            return toHex(md.digest(str.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign extension of negative bytes: b = -1 gives (b >> 4) & 0xf =
            // 15 and b & 0xf = 15, so "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
