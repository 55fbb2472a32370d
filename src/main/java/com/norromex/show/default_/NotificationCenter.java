/*
 * Process-wide named broadcast built on java.util.Observable: each name lazily gets its own
 * Channel, observers subscribe per name, and post delivers data synchronously to that channel's
 * observers on the posting thread.
 */
package com.norromex.show.default_;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 按名字分发的通知：post(name, data) 把 data 交给 addObserver(name, ..) 登记、尚未 removeObserver 的每个 Observer。
 */
class NotificationCenter {

    private static final NotificationCenter instance = new NotificationCenter();

    /**
     * Channels are created on first use by any method and never removed, so posting to a name
     * without observers still creates an empty channel.
     */
    private final Map<String, Channel> channels = new HashMap<String, Channel>();

    static NotificationCenter getInstance() {
        return instance;
    }

    void addObserver(String name, Observer observer) {
        channel(name).addObserver(observer);
    }

    void removeObserver(String name, Observer observer) {
        channel(name).deleteObserver(observer);
    }

    void post(String name, Object data) {
        Channel channel = channel(name);
        // notifyObservers delivers only while the changed flag is set and clears it, so setChanged
        // must come first on every post.
        channel.setChanged();
        channel.notifyObservers(data);
    }

    /**
     * Synchronized so two threads asking for the same new name get one Channel instead of two.
     */
    private synchronized Channel channel(String name) {
        Channel channel = channels.get(name);
        if (channel == null) {
            channel = new Channel();
            channels.put(name, channel);
        }
        return channel;
    }

    /**
     * Observable.setChanged is protected; overriding it as public lets post call it from outside
     * the subclass.
     */
    private static class Channel extends Observable {
        @Override
        public synchronized void setChanged() {
            super.setChanged();
        }
    }
}
