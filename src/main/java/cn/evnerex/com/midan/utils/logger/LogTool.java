/*
 * Declares a logging back end with one method per severity, verbose through wtf, each taking a tag
 * and a message.
 */
package cn.evnerex.com.midan.utils.logger;

/**
 * Desc:日志的输出的接口：v,d,i,w,e五个级别之外，又自定义了 wtf(输出信息级别最高)
 */
public interface LogTool {

    void v(String tag, String message);

    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);

    void wtf(String tag, String message);
}
