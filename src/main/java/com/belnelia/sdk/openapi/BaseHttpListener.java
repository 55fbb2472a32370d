package com.belnelia.sdk.openapi;

import java.util.Map;

import org.json.JSONObject;

/**
 * 请求结果：应答体是 JSON 对象时 onSuccess（任何 HTTP 状态码，由调用者判断），
 * 连接失败或应答不是 JSON 时 onFailure。在 IYKAPI.setCallBackHander 给的线程上回调。
 */
public abstract class BaseHttpListener {

    public abstract void onSuccess(int statusCode, Map<String, String> headers, JSONObject response);

    public abstract void onFailure(int statusCode, Map<String, String> headers, String responseData, Throwable error);
}
