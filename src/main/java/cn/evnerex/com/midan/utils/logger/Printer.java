package cn.evnerex.com.midan.utils.logger;

/**
 * Desc:一个接口，打印Log的方式有json\xml\t()
 */
public interface Printer {

    /**
     * Sets the tag and returns Settings for further configuration.
     */
    Settings init(String tag);

    Settings getSettings();

    /**
     * Returns a Printer so the next log call can be chained with this tag and method count.
     */
    Printer t(String tag, int methodCount);

    void d(String message, Object... args);

    void e(String message, Object... args);

    void e(Throwable throwable, String message, Object... args);

    void w(String message, Object... args);

    void i(String message, Object... args);

    void v(String message, Object... args);

    void wtf(String message, Object... args);

    /**
     * Formats the json content and print it
     *
     * @param json the json content
     */
    void json(String json);

    /**
     * Formats the xml content and print it
     *
     * @param xml the xml content
     */
    void xml(String xml);

    void clear();
}
