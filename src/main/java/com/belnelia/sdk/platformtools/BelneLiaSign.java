/*
 * Computes an MD5 request signature from a parameter map and a client secret, and writes the
 * result back into the caller's map, which must therefore be mutable. Both methods copy the
 * parameters into a TreeMap so keys join in ascending order. Each key is followed directly by its
 * value, with "sign" skipped, and the secret is appended before hashing the UTF-8 bytes. For
 * example, {b=2, a=1} with secret k hashes "a1b2k".
 */
package com.belnelia.sdk.platformtools;

import com.belnelia.sdk.utils.MD5Utils;
import com.belnelia.sdk.utils.StringUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BelneLiaSign {
    public final static String TAG = "Sign";
    public final static String CLIENT_ID = "client_id";
    public final static String VERSION = "version";
    public final static String TIMESTAMP = "timestamp";
    public final static String ACTION = "action";
    public final static String SIGN_NAME = "sign";
    public final static String VERSION_DEFALUT = "3.0";
    public final static String OPENSYSPARAMS= "opensysparams";



    public static void sign(String action,Map<String,String> param, String client_id, String clientSecretKey){
        Map<String,String> map = new TreeMap<String,String>();
        JSONObject jsonObject = new JSONObject();
        // System keys are put after the caller's entries, so they override any same-named entries
        // in param.
        map.putAll(param);
        map.put(ACTION,action);
        // Unix time in seconds; the same string goes into both the signed text and the JSON, so a
        // receiver can recompute the signature.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        map.put(TIMESTAMP,timestamp);
        map.put(CLIENT_ID,client_id);
        map.put(VERSION,VERSION_DEFALUT);

        try {
            jsonObject.put(ACTION,action);
            jsonObject.put(TIMESTAMP,timestamp);
            jsonObject.put(TIMESTAMP,timestamp);
            jsonObject.put(CLIENT_ID,client_id);
            jsonObject.put(VERSION,VERSION_DEFALUT);
            jsonObject.put("ip","203.0.113.12");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuffer buffer = new StringBuffer();
        // For sign with param {page=1} and action list, the order is action, client_id, page,
        // timestamp, version, giving "actionlist" + "client_id" + id + "page1" + "timestamp" + t +
        // "version3.0", then the secret.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!entry.getKey().equals(SIGN_NAME)) {
                buffer.append(entry.getKey()).append(entry.getValue());
            }
        }
        String conStr = buffer.toString() + clientSecretKey;

        String sign = MD5Utils.md5Low32(StringUtils.utf8Encode(conStr));
        try {
            jsonObject.put(SIGN_NAME,sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The caller's map gains only this one JSON entry; the system parameters themselves are
        // never added to it as separate keys.
        param.put(OPENSYSPARAMS,jsonObject.toString());

    }

    /**
     * Signs only the caller's own entries with no system keys added, and stores the digest under
     * "sign"; because that key is skipped, re-signing the same map gives the same result.
     */
    public static void sign2(String action,Map<String,String> param, String client_id, String clientSecretKey){
        Map<String,String> map = new TreeMap<String,String>();
      map.putAll(param);
      StringBuffer buffer = new StringBuffer();
      for (Map.Entry<String, String> entry : map.entrySet()) {
          if (!entry.getKey().equals(SIGN_NAME)) {
              buffer.append(entry.getKey()).append(entry.getValue());
          }
      }
      String conStr = buffer.toString() + clientSecretKey;

      String sign = MD5Utils.md5Low32(StringUtils.utf8Encode(conStr));
      param.put("sign",sign);
    }


}
