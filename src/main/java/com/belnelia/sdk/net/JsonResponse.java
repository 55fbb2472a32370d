/*
 * Parses a platform reply into code, desc and data.
 */
package com.belnelia.sdk.net;

import org.json.JSONObject;

/**
 * 开放平台的应答：{"e":{"code":0,"desc":""},"data":{...}}，code 为 0 表示成功
 * （也接受 code/desc 直接在顶层的写法）。
 */
public class JsonResponse {

    /**
     * The value -1 stays when the reply is null or has no code, so isSuccess is false; e.g.
     * {"code":0} is a success with null data.
     */
    public int code = -1;
    public String desc = "";
    public JSONObject data;

    public JsonResponse(JSONObject json) {
        if (json == null) {
            desc = "no response";
            return;
        }
        JSONObject e = json.optJSONObject("e");
        JSONObject head = e != null ? e : json;
        code = head.optInt("code", -1);
        desc = head.optString("desc", "");
        data = json.optJSONObject("data");
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
