/*
 * Writes error-level messages to the Android log using the tag and level of one shared Settings
 * instance; level NONE silences every call.
 */
package cn.evnerex.com.midan.utils.logger;

import android.util.Log;

/**
 * Desc:日志输出入口, 按 {@link Settings} 的标签与级别打印
 */
public final class Logger {

    private static final Settings settings = new Settings();

    private Logger() {
    }

    /**
     * 输出错误级别日志; 有参数时按 String.format 格式化
     */
    public static void e(String message, Object... args) {
        if (settings.getLogLevel() == LogLevel.NONE) {
            return;
        }
        String msg = message;
        // Formatting runs only when arguments are given, so a message containing % but no
        // arguments is printed as is.
        if (msg != null && args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        Log.e(settings.getTag(), msg == null ? "null" : msg);
    }
}
