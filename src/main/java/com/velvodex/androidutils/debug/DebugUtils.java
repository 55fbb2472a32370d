package com.velvodex.androidutils.debug;

import android.util.Log;

import com.velvodex.androidutils.string.StringUtils;

/**
 * 调试输出工具类
 */
public class DebugUtils {

	/** 最大调试消息长度 **/
	public final static int PRINT_MESSAGE_MAX_SIZE = 3700;
	/** 是否调试的标记 **/
	private static boolean isDebug = true;

	/**
	 * 设置调试模式
	 * 
	 * @param isDebug
	 *            调试模式标志
	 */
	public static void isDebug(boolean isDebug) {
		// The flag is static, so one call switches output for the whole process; every
		// printMessage and printException checks it.
		DebugUtils.isDebug = isDebug;
	}

	/**
	 * 打印调试信息(DEBUG)
	 * 
	 * @param tag
	 *            调试信息标签
	 * @param content
	 *            调试信息内容
	 */
	public static void printMessage(String tag, String content) {
		// Null or empty content prints nothing, even in debug mode.
		if (DebugUtils.isDebug && StringUtils.isNotEmpty(content)) {
			DebugUtils.printMessageByLength(tag, content, Log.DEBUG);
		}
	}

	/**
	 * 打印调试信息
	 * 
	 * @param tag
	 *            调试信息标签
	 * @param content
	 *            调试信息内容
	 * @param level
	 *            调试等级
	 */
	public static void printMessage(String tag, String content, int level) {
		if (DebugUtils.isDebug && StringUtils.isNotEmpty(content)) {
			DebugUtils.printMessageByLength(tag, content, level);
		}
	}

	/**
	 * 根据调试消息长度打印调试信息
	 * 
	 * @param tag
	 *            调试信息标签
	 * @param content
	 *            调试信息内容
	 * @param level
	 *            调试等级
	 */
	private static void printMessageByLength(String tag, String content,
			int level) {

		// 根据内容长度以及最大长度，计算调试消息的分段数量
		int length = content.length();
		// Content is split into chunks of PRINT_MESSAGE_MAX_SIZE characters. For example, 8000
		// characters gives size 3 and chunks of 3700, 3700 and 600.
		int size = (length / DebugUtils.PRINT_MESSAGE_MAX_SIZE) + 1;

		for (int i = 0; i < size; i++) {
			// 剩下的内容长度未超出最大长度
			if (content.length() < DebugUtils.PRINT_MESSAGE_MAX_SIZE) {
				DebugUtils.showLogByLevel(tag, content, level);
			}
			// 剪取最大长度内容进行打印，并且从原有调试信息中拆去已打印内容
			else {
				String message = content.substring(0,
						DebugUtils.PRINT_MESSAGE_MAX_SIZE);
				DebugUtils.showLogByLevel(tag, message, level);
				content = content.substring(DebugUtils.PRINT_MESSAGE_MAX_SIZE);
			}
		}
	}

	/**
	 * 按照调试消息等级进行调试信息打印
	 * 
	 * @param tag
	 *            调试信息标签
	 * @param message
	 *            调试信息内容
	 * @param level
	 *            调试等级
	 */
	private static void showLogByLevel(String tag, String message, int level) {
		// 按照调试等级进行调试信息打印
		switch (level) {
		case Log.DEBUG:
			Log.d(tag, message);
			break;
		case Log.ERROR:
			Log.e(tag, message);
			break;
		case Log.INFO:
			Log.i(tag, message);
			break;
		case Log.VERBOSE:
			Log.v(tag, message);
			break;
		case Log.WARN:
			Log.w(tag, message);
			break;
		// Levels other than the five handled here, such as Log.ASSERT, print nothing.
		default:
			break;
		}
	}

	/**
	 * 打印异常信息
	 * 
	 * @param e
	 *            异常信息
	 */
	public static void printException(Exception e) {
		// Stack traces are printed only while debugging is on; otherwise the exception is dropped
		// silently.
		if (DebugUtils.isDebug) {
			e.printStackTrace();
		}
	}

}
