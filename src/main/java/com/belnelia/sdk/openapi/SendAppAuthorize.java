/*
 * Defines the signed request that asks the open platform which SDK ability groups the app has, and
 * the response that turns the reply into a list of gid/status pairs.
 */
package com.belnelia.sdk.openapi;

import com.belnelia.sdk.net.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取应用的 SDK 能力分组列表：data.groups = [{gid, status}]，status 1 为已开通。
 */
public class SendAppAuthorize {

    static final String OPENAPI_V3 = "https://openapi.youku.com/router/rest.json";

    public static class Req extends BaseHttpReq {
        public String clientid;

        public Req() {
            // The action is set at construction because signing uses it.
            this.action = "youku.api.sdk.ability.list";
        }

        @Override
        public String getUrl() {
            return OPENAPI_V3;
        }

        @Override
        public Map toMap() {
            Map<String, String> m = new HashMap<>();
            // A null clientid is left out of the parameters rather than sent empty.
            if (clientid != null)
                m.put("clientid", clientid);
            return m;
        }

        @Override
        public boolean isSign() {
            return true;
        }
    }

    public static class Resp extends BaseHttpResp {

        public static class Group {
            public String gid;
            public int status;

            @Override
            public String toString() {
                return gid + ":" + status;
            }
        }

        public JsonResponse jsonResponse;
        public List<Group> groups = new ArrayList<>();

        @Override
        public Resp parseJSON(JSONObject json) {
            jsonResponse = new JsonResponse(json);
            // Cleared first, so parsing into a reused Resp, or parsing a failed reply, never keeps
            // groups from an earlier reply.
            groups.clear();
            JSONArray list = jsonResponse.data == null ? null : jsonResponse.data.optJSONArray("groups");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    // Non-object entries are skipped, and a missing gid or status becomes an empty
                    // string or 0; e.g. [{"gid":"upload","status":1}] gives one group that prints
                    // as upload:1.
                    if (o == null) continue;
                    Group g = new Group();
                    g.gid = o.optString("gid", "");
                    g.status = o.optInt("status", 0);
                    groups.add(g);
                }
            }
            return this;
        }
    }
}
