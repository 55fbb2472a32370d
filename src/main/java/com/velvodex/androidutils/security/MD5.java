/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hexadecimal, two characters per
 * byte.
 */
package com.velvodex.androidutils.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具类
 */
public class MD5 {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 计算字符串(UTF-8字节)的MD5摘要
	 * 
	 * @param val
	 *            原字符串
	 * @return 32位小写十六进制摘要
	 */
	public static String getMessageDigest(String val) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(val.getBytes(Charset.forName("UTF-8")));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Masking after the shift drops the sign extension: byte 0xAB is -85, >> 4 gives
				// -6, & 0x0f gives 10, i.e. 'a'; the low nibble 0x0b gives 'b'.
				out[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this is not expected to happen
			// and is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
