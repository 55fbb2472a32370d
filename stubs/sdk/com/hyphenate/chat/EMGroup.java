// Stand-in for the Hyphenate (Easemob) IM SDK's EMGroup (com.hyphenate.chat): an IM group as the
// stand-in server's im/groups lists it ({groupId, name, owner, members}).
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * fromServer maps one JSON entry; a missing or null groupId or name becomes "", and an absent
 * members array gives zero members.
 */
public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final List<String> members;

    private EMGroup(String groupId, String groupName, List<String> members) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.members = members;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getMemberCount() {
        return members.size();
    }

    static EMGroup fromServer(JsonObject json) {
        List<String> members = new ArrayList<String>();
        if (json.has("members") && json.get("members").isJsonArray()) {
            for (JsonElement member : json.getAsJsonArray("members")) {
                members.add(member.getAsString());
            }
        }
        return new EMGroup(string(json, "groupId"), string(json, "name"), members);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
