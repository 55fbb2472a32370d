package com.velvodex.androidutils.string;

import com.velvodex.androidutils.debug.DebugUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	/**
	 * 日期字符串转为毫秒数
	 * 
	 * @param date
	 *            日期字符串, 如 "2016-05-01 20:30"
	 * @param pattern
	 *            日期格式, 如 "yyyy-MM-dd HH:mm"
	 * @return 毫秒数, 无法解析时为0
	 */
	public static long dateStrToMillis(String date, String pattern) {
		if (StringUtils.isEmpty(date)) {
			return 0;
		}
		try {
			return new SimpleDateFormat(pattern).parse(date).getTime();
		} catch (ParseException e) {
			DebugUtils.printException(e);
			return 0;
		}
	}

	/**
	 * 毫秒数转为日期字符串
	 * 
	 * @param millis
	 *            毫秒数
	 * @param pattern
	 *            日期格式, 如 "yyyy-MM-dd HH:mm"
	 * @return 日期字符串
	 */
	public static String millisToDateStr(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
