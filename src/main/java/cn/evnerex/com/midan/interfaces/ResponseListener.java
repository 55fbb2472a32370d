/*
 * Single-method callback that delivers one result of type T.
 */
package cn.evnerex.com.midan.interfaces;

/**
 * 结果回调
 */
public interface ResponseListener<T> {

    void response(T data);
}
