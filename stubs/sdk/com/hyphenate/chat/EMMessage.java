// Stand-in for the Hyphenate (Easemob) IM SDK's EMMessage (com.hyphenate.chat): one chat message
// (text or command, single or group chat) with string/int attributes. Sent and fetched
// through the stand-in server's IM service (see EMChatManager).
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    /**
     * Only text and command messages exist in this stub, unlike the Hyphenate SDK, whose Type also
     * has image, voice, video, location and file messages, among others.
     */
    public enum Type {
        TXT, CMD
    }

    /**
     * There is no ChatRoom value here, unlike the Hyphenate SDK's ChatType, so chat-room messages
     * cannot be made or told apart.
     */
    public enum ChatType {
        Chat, GroupChat
    }

    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private String msgId;
    private long msgTime;
    private EMMessageBody body;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    /** 收到后尚未标记已读 */
    boolean unread;

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type);
        message.from = EMClient.getInstance().getCurrentUser();
        message.msgId = UUID.randomUUID().toString();
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public static EMMessage createTxtSendMessage(String text, String to) {
        EMMessage message = createSendMessage(Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        message.setReceipt(to);
        return message;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    /** 接收方：用户 id 或群 id */
    public void setReceipt(String to) {
        this.to = to;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Only String and int attributes can be set in this stub; the Hyphenate SDK also has
     * setAttribute overloads for boolean, long and JSON values.
     */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String def) {
        Object value = attributes.get(name);
        return value != null ? value.toString() : def;
    }

    public int getIntAttribute(String name, int def) {
        Object value = attributes.get(name);
        return value instanceof Integer ? (Integer) value : def;
    }

    // ---- 与 IM 服务之间的转换 ----

    void prepareSend(String from) {
        this.from = from;
        if (msgId == null) {
            msgId = UUID.randomUUID().toString();
        }
        if (msgTime == 0) {
            msgTime = System.currentTimeMillis();
        }
    }

    String chatTypeName() {
        return chatType == ChatType.GroupChat ? "group" : "single";
    }

    String typeName() {
        return type == Type.CMD ? "cmd" : "txt";
    }

    /** 文本内容，或命令消息的 action */
    String bodyText() {
        if (body instanceof EMTextMessageBody) {
            return ((EMTextMessageBody) body).getMessage();
        }
        if (body instanceof EMCmdMessageBody) {
            return ((EMCmdMessageBody) body).action();
        }
        return "";
    }

    String attributesJson() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Integer) {
                json.addProperty(e.getKey(), (Integer) value);
            } else {
                json.addProperty(e.getKey(), String.valueOf(value));
            }
        }
        return json.toString();
    }

    /** An entry of im/fetch's dataList: {seq, msgId, from, to, chatType, type, text, attrs, time}. */
    static EMMessage fromServer(JsonObject json) {
        EMMessage message = new EMMessage("cmd".equals(string(json, "type")) ? Type.CMD : Type.TXT);
        message.chatType = "group".equals(string(json, "chatType")) ? ChatType.GroupChat : ChatType.Chat;
        message.from = string(json, "from");
        message.to = string(json, "to");
        message.msgId = string(json, "msgId");
        message.msgTime = json.has("time") && !json.get("time").isJsonNull() ? json.get("time").getAsLong() : 0;
        String text = string(json, "text");
        message.body = message.type == Type.CMD ? new EMCmdMessageBody(text) : new EMTextMessageBody(text);
        JsonElement attrs = json.get("attrs");
        // attrs 可能是 JSON 对象，也可能是 JSON 对象的文本
        if (attrs != null && attrs.isJsonPrimitive()) {
            String attrsText = attrs.getAsString();
            attrs = attrsText.isEmpty() ? null : JsonParser.parseString(attrsText);
        }
        if (attrs != null && attrs.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : attrs.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonPrimitive()) {
                    continue;
                }
                JsonPrimitive value = e.getValue().getAsJsonPrimitive();
                if (value.isNumber()) {
                    message.attributes.put(e.getKey(), value.getAsInt());
                } else {
                    message.attributes.put(e.getKey(), value.getAsString());
                }
            }
        }
        return message;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
