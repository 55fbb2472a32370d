/*
 * Parses one JSON reply and keeps ret, msg and data; isSuccess is true only when ret is 1.
 */
package cn.evnerex.com.midan.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回的统一格式 {"ret":1,"msg":"...","data":{...}}; ret 为1表示成功
 */
public class UserData {

    /**
     * Overwritten by the constructor, which also falls back to -1 when "ret" is missing or not
     * numeric, so such replies count as failures.
     */
    private int ret = -1;

    private String msg;

    private JSONObject data;

    /**
     * @param json 返回内容
     * @throws JSONException 返回内容不是JSON对象时
     */
    public UserData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ret = object.optInt("ret", -1);
        msg = object.optString("msg", "");
        data = object.optJSONObject("data");
        // A missing or non-object data field becomes an empty object, so getJSONObject never
        // returns null and callers can use opt reads without a null check.
        if (data == null) {
            data = new JSONObject();
        }
    }

    public boolean isSuccess() {
        return ret == 1;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * @return data 对象(没有时为空对象)
     */
    public JSONObject getJSONObject() {
        return data;
    }
}
