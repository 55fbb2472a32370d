// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase): a request the app sends to
// WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** 请求标识，WeChat 在应答中原样带回 */
    public String transaction;
}
