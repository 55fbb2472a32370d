/*
 * Adapts BaseHttpListener so that both outcomes fill the shared resp object and then call
 * onApiResp, letting subclasses read the result from resp in one place.
 */
package com.belnelia.sdk.openapi;

import java.util.Map;

import org.json.JSONObject;

/**
 * 把应答解析进 resp 后调用 onApiResp()；失败时 resp 按空应答解析。
 */
public abstract class HttpApiListener<Q extends BaseHttpReq, R extends BaseHttpResp> extends BaseHttpListener {

    protected final Q req;
    protected final R resp;

    public HttpApiListener(Q req, R resp) {
        this.req = req;
        this.resp = resp;
    }

    public abstract void onApiResp();

    @Override
    public void onSuccess(int statusCode, Map<String, String> headers, JSONObject response) {
        resp.parseJSON(response);
        onApiResp();
    }

    @Override
    public void onFailure(int statusCode, Map<String, String> headers, String responseData, Throwable error) {
        // Passing null lets each response type set its own failed state; SendAppAuthorize.Resp
        // then ends with code -1 and no groups.
        resp.parseJSON(null);
        onApiResp();
    }
}
