package com.velvodex.androidutils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 键值对的存取工具类
 */
public class SharedPrefsUtils {

	/**
	 * 设置存取(字符串)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param value
	 *            存储的值
	 */
	public static void setSharePrefsValue(Context context,
			String prefsFileName, String key, String value) {
		// Each call looks the preferences up by name, and MODE_PRIVATE limits access to this app.
		// commit writes synchronously on the calling thread, and its boolean result is ignored, so
		// a failed write goes unreported.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		Editor edit = settings.edit();// 获得编辑器
		edit.putString(key, value);
		edit.commit();// 提交更改
	}

	/**
	 * 读取存取(字符串)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @return 对应的值，若没有则返回空字符串("")
	 */
	public static String getSharePrefsStringValue(Context context,
			String prefsFileName, String key) {
		// A missing key yields "", so an absent key and a stored empty string cannot be told
		// apart. If the key holds a value of another type, getString throws ClassCastException.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回空字符串 **/
		String ret = settings.getString(key, "");
		return ret;
	}

	/**
	 * 读取存取(字符串)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param defaultRet
	 *            默认值
	 * @return 对应的值，若没有则返回defaultRet
	 */
	public static String getSharePrefsStringValue(Context context,
			String prefsFileName, String key, String defaultRet) {
		// defaultRet is returned only when the key is absent; a stored value, even "", wins over
		// it.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回defaultRet **/
		String ret = settings.getString(key, defaultRet);
		return ret;
	}

	/**
	 * 设置存取(整形)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param value
	 *            存储的值
	 */
	public static void setSharePrefsValue(Context context,
			String prefsFileName, String key, int value) {
		// Storing an int replaces any earlier value under this key, whatever its type. Reading it
		// later with a getter of another type throws ClassCastException.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		Editor edit = settings.edit();// 获得编辑器
		edit.putInt(key, value);
		edit.commit();// 提交更改
	}

	/**
	 * 读取存取(整形)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @return 对应的值，若没有则返回0
	 */
	public static int getSharePrefsIntValue(Context context,
			String prefsFileName, String key) {
		// A missing key yields 0, which cannot be told apart from a stored 0. Use the overload
		// with a default that cannot occur to tell them apart.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回0 **/
		int ret = settings.getInt(key, 0);
		return ret;
	}

	/**
	 * 读取存取(整形)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param defaultRet
	 *            默认值
	 * @return 对应的值，若没有则返回defaultRet
	 */
	public static int getSharePrefsIntValue(Context context,
			String prefsFileName, String key, int defaultRet) {
		// The default applies only to an absent key; a value stored under another type still
		// throws ClassCastException.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回defaultRet **/
		int ret = settings.getInt(key, defaultRet);
		return ret;
	}

	/**
	 * 设置存取(长整形)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param value
	 *            存储的值
	 */
	public static void setSharePrefsValue(Context context,
			String prefsFileName, String key, long value) {
		// A long is stored as a different type from an int, so values written here must be read
		// with getSharePrefsLongValue, not getSharePrefsIntValue.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		Editor edit = settings.edit();// 获得编辑器
		edit.putLong(key, value);
		edit.commit();// 提交更改
	}

	/**
	 * 读取存取(长整形)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @return 对应的值，若没有则返回0
	 */
	public static long getSharePrefsLongValue(Context context,
			String prefsFileName, String key) {
		// A missing key yields 0L, the same as a stored zero.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回0 **/
		long ret = settings.getLong(key, 0);
		return ret;
	}

	/**
	 * 读取存取(长整形)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param defaultRet
	 *            默认值
	 * @return 对应的值，若没有则返回defaultRet
	 */
	public static long getSharePrefsLongValue(Context context,
			String prefsFileName, String key, long defaultRet) {
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回defaultRet **/
		long ret = settings.getLong(key, defaultRet);
		return ret;
	}

	/**
	 * 设置存取(浮点型)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param value
	 *            存储的值
	 */
	public static void setSharePrefsValue(Context context,
			String prefsFileName, String key, float value) {
		// Values keep single precision; a double passed by a caller is narrowed first, so 0.1 is
		// stored as about 0.100000001.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		Editor edit = settings.edit();// 获得编辑器
		edit.putFloat(key, value);
		edit.commit();// 提交更改
	}

	/**
	 * 读取存取(浮点型)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @return 对应的值，若没有则返回0
	 */
	public static float getSharePrefsFloatValue(Context context,
			String prefsFileName, String key) {
		// A missing key yields 0.0f, the same as a stored zero.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回0 **/
		float ret = settings.getFloat(key, 0);
		return ret;
	}

	/**
	 * 读取存取(浮点型)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param defaultRet
	 *            默认值
	 * @return 对应的值，若没有则返回defaultRet
	 */
	public static float getSharePrefsFloatValue(Context context,
			String prefsFileName, String key, float defaultRet) {
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回defaultRet **/
		float ret = settings.getFloat(key, defaultRet);
		return ret;
	}

	/**
	 * 设置存取(布尔型)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param value
	 *            存储的值
	 */
	public static void setSharePrefsValue(Context context,
			String prefsFileName, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		Editor edit = settings.edit();// 获得编辑器
		edit.putBoolean(key, value);
		edit.commit();// 提交更改
	}

	/**
	 * 读取存取(布尔型)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @return 对应的值，若没有则返回false
	 */
	public static boolean getSharePrefsBooleanValue(Context context,
			String prefsFileName, String key) {
		// A missing key yields false, so a stored false and an absent key read the same.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回false **/
		boolean ret = settings.getBoolean(key, false);
		return ret;
	}

	/**
	 * 读取存取(布尔型)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 * @param defaultRet
	 *            默认对象
	 * @return 对应的值，若没有则返回defaultRet
	 */
	public static boolean getSharePrefsBooleanValue(Context context,
			String prefsFileName, String key, boolean defaultRet) {
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		/** 默认返回defaultRet **/
		boolean ret = settings.getBoolean(key, defaultRet);
		return ret;
	}

	/**
	 * 移除存取
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param prefsFileName
	 *            存储配置文件名称
	 * @param key
	 *            对值的索引关键字
	 */
	public static void removeSharePrefsValue(Context context,
			String prefsFileName, String key) {
		// Removing a key that is not present changes nothing; the commit still runs synchronously.
		SharedPreferences settings = context.getSharedPreferences(
				prefsFileName, Context.MODE_PRIVATE);// SharedPreferences文件是键值保存的XML文档
		Editor edit = settings.edit();// 获得编辑器
		edit.remove(key);
		edit.commit();// 提交更改
	}
}
