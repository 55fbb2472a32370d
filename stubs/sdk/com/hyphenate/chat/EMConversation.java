// Stand-in for the Hyphenate (Easemob) IM SDK's EMConversation (com.hyphenate.chat): the messages
// exchanged with one user or in one group, kept in memory by the client, with the unread count
// (received messages not yet marked read).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String id;
    private boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String id, boolean group) {
        this.id = id;
        this.group = group;
    }

    public String conversationId() {
        return id;
    }

    /** 对方用户 id 或群 id（与 conversationId 相同） */
    public String getUserName() {
        return id;
    }

    public synchronized boolean isGroup() {
        return group;
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }

    /** 全部消息，按时间先后 */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    synchronized boolean isEmpty() {
        return messages.isEmpty();
    }

    /** 加入一条消息；已有同 msgId 的消息时返回 false */
    synchronized boolean append(EMMessage message) {
        for (EMMessage m : messages) {
            if (m.getMsgId().equals(message.getMsgId())) {
                return false;
            }
        }
        if (messages.isEmpty()) {
            group = message.getChatType() == EMMessage.ChatType.GroupChat;
        }
        messages.add(message);
        return true;
    }
}
