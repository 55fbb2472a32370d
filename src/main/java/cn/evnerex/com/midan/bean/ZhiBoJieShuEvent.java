/*
 * An empty class whose instances differ only by their type.
 */
package cn.evnerex.com.midan.bean;

public class ZhiBoJieShuEvent {
}
