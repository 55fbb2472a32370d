/*
 * Null-safe emptiness checks that test only the length, so a string of spaces counts as not empty.
 */
package com.velvodex.androidutils.string;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * 字符串是否为空(null或"")
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 字符串是否不为空(非null且非"")
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
