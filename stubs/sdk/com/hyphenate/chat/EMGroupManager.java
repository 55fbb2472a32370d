// Stand-in for the Hyphenate (Easemob) IM SDK's EMGroupManager (com.hyphenate.chat): the signed-in
// user's IM groups, read from the stand-in server's im/groups.
package com.hyphenate.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.hyphenate.exceptions.HyphenateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
    private final EMClient client;

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /** 从服务器取当前用户加入的群（阻塞，勿在主线程调用） */
    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        String user = client.getCurrentUser();
        if (user == null) {
            throw new HyphenateException("not signed in");
        }
        JsonElement data;
        try {
            data = ImApi.post("groups", "user", user);
        } catch (IOException e) {
            // Only the message is kept here; the Hyphenate SDK's HyphenateException also carries
            // an error code, which this stub never sets.
            throw new HyphenateException(e.getMessage());
        }
        List<EMGroup> list = new ArrayList<EMGroup>();
        JsonArray array = data != null && data.isJsonObject() && data.getAsJsonObject().has("dataList")
                ? data.getAsJsonObject().getAsJsonArray("dataList") : new JsonArray();
        for (JsonElement element : array) {
            list.add(EMGroup.fromServer(element.getAsJsonObject()));
        }
        return list;
    }
}
