// Stand-in for the Hyphenate (Easemob) IM SDK's EMChatManager (com.hyphenate.chat): conversations of
// the signed-in user, kept in memory per peer id or group id, filled from the stand-in server's
// im/fetch (seq watermark) and sent through im/send. Query methods sync first (blocking, short
// timeout); while signed in EMClient polls every second and new messages reach the listeners on the
// main thread. Like the SDK's store on the phone, each user's conversations (with their read marks and
// the watermark) stay while the app runs, across sign-out and sign-in.
package com.hyphenate.chat;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMMessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each public query first calls client.syncNow and then reads the current Store under this
 * object's lock. Only sync fills conversations from the server, raising store.lastSeq message by
 * message and skipping any seq at or below it. use swaps the Store on sign-in and sign-out, so
 * sync checks the session again inside the lock before it writes.
 */
public class EMChatManager {
    private static final String TAG = "EMChatManager";

    private final EMClient client;
    /** 每个用户的本地存储，key: 用户 id（小写） */
    private final Map<String, Store> stores = new HashMap<String, Store>();
    /** 当前用户的；未登录时为空的 */
    private Store store = new Store();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /** 所有会话的未读消息数 */
    public int getUnreadMsgsCount() {
        // Unlike the SDK, which counts from its local store, this stub can block the caller for up
        // to three seconds on a server fetch before counting; the other two queries below do the
        // same.
        client.syncNow();
        int count = 0;
        synchronized (this) {
            for (EMConversation conversation : store.conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    /** 有消息的会话，key 为会话 id */
    public Map<String, EMConversation> getAllConversations() {
        client.syncNow();
        Map<String, EMConversation> result = new LinkedHashMap<String, EMConversation>();
        synchronized (this) {
            for (EMConversation conversation : store.conversations.values()) {
                if (!conversation.isEmpty()) {
                    result.put(conversation.conversationId(), conversation);
                }
            }
        }
        return result;
    }

    /** 与用户 id 或群 id 的会话；还没有时建一个空会话（不会返回 null） */
    public EMConversation getConversation(String id) {
        client.syncNow();
        synchronized (this) {
            // For an unknown id this stub creates and keeps an empty conversation, whereas the
            // SDK's getConversation(id) returns null.
            return conversation(id, false);
        }
    }

    /** 发送消息（异步）。文本消息立即加入本地会话。 */
    public void sendMessage(final EMMessage message) {
        final String user = client.getCurrentUser();
        message.prepareSend(user);
        if (message.getType() == EMMessage.Type.TXT) {
            synchronized (this) {
                conversation(message.getTo(), message.getChatType() == EMMessage.ChatType.GroupChat).append(message);
            }
        }
        if (user == null) {
            Log.w(TAG, "sendMessage: not signed in");
            return;
        }
        client.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    ImApi.post("send",
                            "from", user,
                            "to", message.getTo(),
                            "chatType", message.chatTypeName(),
                            "type", message.typeName(),
                            "text", message.bodyText(),
                            "attrs", message.attributesJson(),
                            "msgId", message.getMsgId(),
                            "time", String.valueOf(message.getMsgTime()));
                } catch (IOException e) {
                    Log.w(TAG, "send failed: " + e.getMessage());
                }
            }
        });
    }

    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        // deleteMessages is ignored, and the conversation with its messages is always dropped; a
        // later fetch does not bring them back, because the watermark is already past them.
        return store.conversations.remove(key(id)) != null;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    // ---- 同步（在 EMClient 的后台线程执行） ----

    /** im/fetch since the watermark; keeps the results only if the sign-in session is still `session`. */
    void sync(String user, int session) throws IOException {
        long since;
        synchronized (this) {
            since = store.lastSeq;
        }
        JsonElement data = ImApi.post("fetch", "user", user, "since", String.valueOf(since));
        JsonArray list = data != null && data.isJsonObject() && data.getAsJsonObject().has("dataList")
                ? data.getAsJsonObject().getAsJsonArray("dataList") : new JsonArray();
        final List<EMMessage> received = new ArrayList<EMMessage>();
        final List<EMMessage> commands = new ArrayList<EMMessage>();
        synchronized (this) {
            if (!client.isSession(session)) {
                return;
            }
            for (JsonElement element : list) {
                JsonObject json = element.getAsJsonObject();
                long seq = json.get("seq").getAsLong();
                if (seq <= store.lastSeq) {
                    continue;
                }
                store.lastSeq = seq;
                EMMessage message = EMMessage.fromServer(json);
                boolean mine = user.equalsIgnoreCase(message.getFrom());
                if (message.getType() == EMMessage.Type.CMD) {
                    // 命令消息不进会话
                    if (!mine) {
                        commands.add(message);
                    }
                    continue;
                }
                boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
                String peer = group || mine ? message.getTo() : message.getFrom();
                message.unread = !mine;
                if (conversation(peer, group).append(message) && !mine) {
                    received.add(message);
                }
            }
        }
        if (received.isEmpty() && commands.isEmpty()) {
            return;
        }
        client.postToMain(new Runnable() {
            @Override
            public void run() {
                for (EMMessageListener listener : listeners) {
                    if (!received.isEmpty()) {
                        listener.onMessageReceived(received);
                    }
                    if (!commands.isEmpty()) {
                        listener.onCmdMessageReceived(commands);
                    }
                }
            }
        });
    }

    /** 换成 user 的存储（null：未登录，空的） */
    synchronized void use(String user) {
        store = user == null ? new Store() : stores.get(user);
        if (store == null) {
            store = new Store();
            stores.put(user, store);
        }
    }

    private EMConversation conversation(String id, boolean group) {
        EMConversation conversation = store.conversations.get(key(id));
        if (conversation == null) {
            conversation = new EMConversation(id, group);
            store.conversations.put(key(id), conversation);
        }
        return conversation;
    }

    private static String key(String id) {
        return id == null ? "" : id.toLowerCase(Locale.ROOT);
    }

    /** 一个用户的会话与同步位置 */
    private static class Store {
        /** key: 会话 id 的小写形式 */
        final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
        long lastSeq;
    }
}
