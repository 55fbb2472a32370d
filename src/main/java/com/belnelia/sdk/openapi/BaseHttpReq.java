/*
 * Base for platform requests; subclasses override its defaults of a GET with no argument check, a
 * 10000 ms timeout and no signing, and YKAPI reads all of these when sending.
 */
package com.belnelia.sdk.openapi;

import java.util.Map;

/**
 * 一个开放平台请求：地址、方法、参数；isSign() 为 true 时发送前用 BelneLiaSign 签名（action 参与签名）。
 */
public abstract class BaseHttpReq {

    /** 接口名 */
    public String action;

    public abstract String getUrl();

    /** 请求参数（只含非空字段） */
    public abstract Map toMap();

    public boolean isPost() {
        return false;
    }

    public boolean checkArgs() {
        return true;
    }

    /** 连接、读取超时（毫秒） */
    public int getTimeOut() {
        return 10000;
    }

    public boolean isSign() {
        return false;
    }
}
