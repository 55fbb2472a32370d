/*
 * Base response whose parseJSON ignores its input and returns itself, so calls can be chained.
 */
package com.belnelia.sdk.openapi;

import org.json.JSONObject;

/**
 * 应答对象，子类从 JSON 填充自己的字段。
 */
public class BaseHttpResp {

    public BaseHttpResp parseJSON(JSONObject json) {
        return this;
    }
}
