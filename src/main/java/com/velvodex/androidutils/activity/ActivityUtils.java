package com.velvodex.androidutils.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity跳转工具类
 */
public class ActivityUtils {

	/**
	 * 启动Activity
	 * 
	 * @param context
	 *            当前上下文(一般为Activity)
	 * @param cls
	 *            目标Activity
	 */
	public static void startActivity(Context context, Class<?> cls) {
		startActivity(context, cls, 0, null);
	}

	/**
	 * 启动Activity
	 * 
	 * @param flags
	 *            Intent标志, 如 Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
	 */
	public static void startActivity(Context context, Class<?> cls, int flags) {
		startActivity(context, cls, flags, null);
	}

	/**
	 * 启动Activity
	 * 
	 * @param extras
	 *            作为Intent附加数据的参数
	 */
	public static void startActivity(Context context, Class<?> cls, Bundle extras) {
		startActivity(context, cls, 0, extras);
	}

	/**
	 * 启动Activity
	 * 
	 * @param flags
	 *            Intent标志
	 * @param extras
	 *            作为Intent附加数据的参数
	 */
	public static void startActivity(Context context, Class<?> cls, int flags, Bundle extras) {
		Intent intent = new Intent(context, cls);
		if (flags != 0) {
			intent.addFlags(flags);
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
}
