/*
 * Pairs a network call's return code with its payload text.
 */
package com.velvodex.androidutils.network;

public class RetInfo {
    public int code;            //返回码
    public String data;         //无错时JSON数据,有错时错误信息
}
