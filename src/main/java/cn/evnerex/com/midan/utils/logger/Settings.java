/*
 * Holds fixed defaults: tag MiDan and level FULL, which Logger reads on each call.
 */
package cn.evnerex.com.midan.utils.logger;

/**
 * Desc:Logger的设置: 日志标签与日志级别(FULL打印, NONE不打印)
 */
public final class Settings {

    private String tag = "MiDan";

    private LogLevel logLevel = LogLevel.FULL;

    public String getTag() {
        return tag;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}
