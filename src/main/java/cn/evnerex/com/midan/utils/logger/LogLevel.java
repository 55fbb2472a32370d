package cn.evnerex.com.midan.utils.logger;

/**
 * Desc:Logger日志的级别，名称有FULL和NONE两者
 */
public enum LogLevel {

    /** Prints all logs. */
    FULL,

    /** No log will be printed. */
    NONE
}
